/*
 * Video subgroup distributor for proxied streams: it keeps the parent's behaviour, reports itself
 * as a proxy, and names itself from the group id only, with no codec.
 */
package com.norvanix.media.distributor2;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.sdk.client.MediaClient;

public class ProxyVideoSubgroupDistributor extends VideoDistributor {

    public ProxyVideoSubgroupDistributor(VideoPacketStreamEncoder sourcePacketizer, MediaClient mediaClient, Codec incomingCodec2,
            String name) {
        super(sourcePacketizer, mediaClient, incomingCodec2, name);
    }

    @Override
    public boolean isProxy() {
        return true;
    }

    @Override
    public String getName2() {
        return "VideoDistributor-PROXY-" + groupId;
    }
}
