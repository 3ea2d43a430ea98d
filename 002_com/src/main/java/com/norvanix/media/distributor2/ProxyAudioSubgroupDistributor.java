/*
 * Audio subgroup distributor for proxied streams: it keeps the parent's subgroup handling, reports
 * itself as a proxy, and builds its name from the group name only, so no codec is needed.
 */
package com.norvanix.media.distributor2;

import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.client.MediaClient;

public class ProxyAudioSubgroupDistributor extends AudioSubgroupDistributor {

    public ProxyAudioSubgroupDistributor(AudioEncoder sourceDecoder, MediaClient mediaClient, Codec incomingCodec2,
            String name) {
        super(sourceDecoder, mediaClient, incomingCodec2, name);
    }

    @Override
    public boolean isProxy() {
        return true;
    }

    @Override
    public String getName2() {
        return "AudioDistributor-PROXY-" + name;
    }
}
