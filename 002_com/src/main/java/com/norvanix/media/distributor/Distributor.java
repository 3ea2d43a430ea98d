/*
 * Adds audio delivery operations to the SessionGroupBase membership contract and provides a
 * factory. create chooses among four implementations using two inputs: a null codec selects a
 * proxy variant, and the subgroup setting selects between the subgroup and the plain distributor.
 */
package com.norvanix.media.distributor;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.distributor2.AudioSubgroupDistributor;
import com.norvanix.media.distributor2.ProxyAudioSubgroupDistributor;
import com.norvanix.media.session.AudioSession;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.Collection;

public interface Distributor extends SessionGroupBase {

	void onAudioFrame(Codec codec, byte[] frame, long timecode, long timestamp);
	
	void onAudioPacket(Codec codec, RtpPacket packet);
	
	void addSession(AudioSession session);
	
	Collection<AudioSession> getSessions();

	Collection<String> getSessionIds();
	
	Codec getCodec();

    static Distributor create(MediaClient mediaClient, Codec codec, String name) {
        // The setting is read again on every call, so a change to it affects only distributors
        // created afterwards.
        boolean subgroupEnabled = Settings.STREAMING_DISTRIBUTOR_SUBGROUP_ENABLED.getValue();
        if (codec == null) {
            if (subgroupEnabled) {
                return new ProxyAudioSubgroupDistributor(null, mediaClient, codec, name);
            } else {
                return new ProxyAudioDistributor(mediaClient, name);
            }
        }
        // When a codec is given, each new distributor gets a fresh encoder from
        // AudioEncoderFactory. The null-codec branches create no encoder.
        if (subgroupEnabled) {
            return new AudioSubgroupDistributor(AudioEncoderFactory.createEncoder(mediaClient, codec),
                mediaClient, codec, name);
        } else {
            return new AudioSessionGroup(AudioEncoderFactory.createEncoder(mediaClient, codec), mediaClient, codec, name);
        }
    }
}
