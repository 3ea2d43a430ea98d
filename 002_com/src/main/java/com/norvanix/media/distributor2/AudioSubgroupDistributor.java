/*
 * Spreads one audio stream over subgroups of sessions, with each subgroup holding up to a
 * configured number of sessions and started as soon as it is created. Raw frames are encoded once
 * through the source encoder, and the resulting packet list is enqueued to every subgroup; ready
 * RTP packets skip encoding and are enqueued as they are. addSession fills an existing subgroup
 * that has room or creates a new one. Removing a session stops and drops its subgroup, and once no
 * subgroups remain the source encoder is closed.
 */
package com.norvanix.media.distributor2;

import com.norvanix.rtp.packet.MediaType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.SampleRateResolver;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.distributor.Distributor;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.utils.CodecLabels;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioSubgroupDistributor implements Distributor {

    /**
     * Maximum number of sessions per subgroup, read from settings once per instance.
     */
    private final int subgroupSize = Settings.STREAMING_DISTRIBUTOR_AUDIO_SUBGROUP_SIZE.getValue();
    protected final Set<AudioSubgroup> subgroups = ConcurrentHashMap.newKeySet();

    protected final String name;
    private static final String GROUP_NAME = "AudioSessionGroup";
    private static final Logger logger = LoggerFactory.getLogger(GROUP_NAME);

    protected Logger log;

    private final MediaClient mediaClient;

    private AudioEncoder sourceDecoder;
    /**
     * Suffix for subgroup names; it only grows, so subgroup names from one distributor do not
     * repeat.
     */
    private int subgroupCounter = 0;

    public AudioSubgroupDistributor(AudioEncoder sourceDecoder, MediaClient mediaClient, Codec incomingCodec2,
            String groupId) {
        this.sourceDecoder = sourceDecoder;
        String codecLabel = CodecLabels.describeCodec(GROUP_NAME, incomingCodec2);
        log = mediaClient.getWCSClient().getLogger(codecLabel);
        name = groupId;
        this.mediaClient = mediaClient;
    }

    @Override
    public void onAudioFrame(Codec codec, byte[] rawMedia, long pts, long playDelay) {
        // The value passed as the timestamp argument is the codec's sample rate as resolved by
        // SampleRateResolver.
        int timeStamp = SampleRateResolver.resolveSampleRate(codec);
        List<RtpPacket> packets = sourceDecoder.encode(rawMedia, timeStamp, codec.getChannels(), pts, playDelay);
        // A null result drops the frame, except for the "lost-packet" codec, where a single
        // placeholder packet with an empty payload and zero timestamp is sent instead so that
        // subgroups still see the gap.
        if (packets == null) {
            if (!codec.getName().equals("lost-packet")) {
                return;
            } else {
                RtpPacket rtpPacket = new RtpPacket();
                rtpPacket.setMediaType(MediaType.V2);
                rtpPacket.setPayloadType(9999);
                rtpPacket.setTimestamp(0L);
                rtpPacket.setData(new byte[0]);
                packets = new ArrayList<>();
                packets.add(rtpPacket);
            }
        }
        // The same list instance goes to every subgroup, tagged with the encoder's codec rather
        // than the frame's codec.
        for (AudioSubgroup subgroup : subgroups) {
            subgroup.enqueue(sourceDecoder.getCodec(), packets);
        }
    }

    @Override
    public void onAudioPacket(Codec incomingCodec2, RtpPacket rtpPacket) {
        // The single packet is wrapped in a list so it uses the same subgroup enqueue call as
        // encoded frames.
        List<RtpPacket> packets = new ArrayList<>(1);
        packets.add(rtpPacket);
        for (AudioSubgroup subgroup : subgroups) {
            subgroup.enqueue(incomingCodec2, packets);
        }
    }

    @Override
    public void addSession(AudioSession session) {
        boolean subgroupFound = false;
        // Takes the first subgroup, in set iteration order, with fewer than subgroupSize sessions.
        // With a size of 2 and one full subgroup, the third session causes a second subgroup to be
        // created.
        for (AudioSubgroup subgroup : subgroups) {
            if (subgroup.getSessionCount() < subgroupSize) {
                subgroup.addSession(session);
                subgroupFound = true;
                break;
            }
        }
        if (!subgroupFound) {
            AudioSubgroup subgroup = createSubgroup();
            subgroup.addSession(session);
        }
    }

    @Override
    public Collection<AudioSession> getSessions() {
        // Builds a fresh list on each call by joining the session lists of all subgroups.
        ArrayList<AudioSession> sessions = new ArrayList<>();
        for (AudioSubgroup subgroup : subgroups) {
            sessions.addAll(subgroup.getSessions());
        }
        return sessions;
    }

    @Override
    public Collection<String> getSessionIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (AudioSubgroup subgroup : subgroups) {
            ids.addAll(subgroup.getSessionIds());
        }
        return ids;
    }

    @Override
    public Codec getCodec() {
        if (sourceDecoder != null) {
            return sourceDecoder.getCodec();
        }
        return null;
    }

    @Override
    public boolean removeSession(String sessionId) {
        Iterator<AudioSubgroup> iterator = subgroups.iterator();
        // Every subgroup that reports removing the id is taken out of the set and stopped.
        while (iterator.hasNext()) {
            AudioSubgroup subgroup = iterator.next();
            boolean removed = subgroup.removeSession(sessionId);
            if (removed) {
                iterator.remove();
                subgroup.stop();
            }
        }
        // True means the distributor has no subgroups left and its encoder, if any, has been
        // closed.
        if (isEmpty()) {
            if (sourceDecoder != null) {
                sourceDecoder.close();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEmpty() {
        return subgroups.isEmpty();
    }

    @Override
    public boolean containsSession(String sessionId) {
        for (AudioSubgroup subgroup : subgroups) {
            if (subgroup.containsSession(sessionId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isProxy() {
        return false;
    }

    @Override
    public String getName2() {
        // Relies on getCodec being non-null; the proxy subclass overrides this name.
        return "AudioDistributor-" + getCodec().getName() + "-" + name;
    }

    /**
     * Stops and drops every subgroup without closing the source encoder.
     */
    public void clear() {
        Iterator<AudioSubgroup> iterator = subgroups.iterator();
        while (iterator.hasNext()) {
            AudioSubgroup subgroup = iterator.next();
            subgroup.stop();
            iterator.remove();
        }
    }

    /**
     * The subgroup is added to the set before it starts, so the next fanned-out frame can reach
     * it.
     */
    protected AudioSubgroup createSubgroup() {
        AudioSubgroup subgroup = new AudioSubgroupImpl(mediaClient, getName2() + "-" + subgroupCounter++);
        subgroups.add(subgroup);
        subgroup.start();
        return subgroup;
    }
}
