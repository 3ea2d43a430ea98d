/*
 * Empty subclass of Netty's DefaultChannelPipeline that adds no behavior of its own.
 */
package com.norvanix.ice.mux;

import org.jboss.netty.channel.DefaultChannelPipeline;

public class BackupPipeline extends DefaultChannelPipeline {
}
