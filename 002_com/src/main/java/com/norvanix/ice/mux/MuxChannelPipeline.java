/*
 * Empty DefaultChannelPipeline subclass; it is the pipeline type that MuxPipelineFactory builds
 * for each channel.
 */
package com.norvanix.ice.mux;

import org.jboss.netty.channel.DefaultChannelPipeline;

public class MuxChannelPipeline extends DefaultChannelPipeline {
}
