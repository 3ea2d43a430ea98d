/*
 * Parsing happens once: the three-argument constructor walks every attribute line, keeps it as
 * text, and sets the matching field as it goes. After the loop, SSRCs named as retransmissions are
 * removed, so the order of ssrc and ssrc-group lines does not matter. The getters return the live
 * lists, not copies.
 */
package com.norvanix.sdp.datachannel;

import com.norvanix.media.codec.Codecs;
import com.norvanix.routing.session.MediaType;
import com.norvanix.rtp.stream.RtpSsrcInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.MediaDescription;
import javax.sdp.SdpParseException;

/**
 * A media section read from its SDP attributes: mid, direction, rids, SSRCs with their CNAME and
 * msid, and the attribute lines as written.
 */
public class MediaDescriptionBase implements SdpMedia {

    /**
     * A direction line overwrites any earlier one, so when a section carries several, the last one
     * wins.
     */
    private static final Set<String> DIRECTIONS = Set.of("sendrecv", "sendonly", "recvonly", "inactive");

    protected final MediaType mediaType;
    protected final Codecs codecs;
    private String mid;
    /**
     * This stays as the direction when the section has no direction attribute.
     */
    private String direction = "sendrecv";
    private final List<String> rids = new ArrayList<>();
    private final List<Long> ssrcs = new ArrayList<>();
    private String streamId;
    private String cname;
    private final List<String> attributes = new ArrayList<>();

    protected MediaDescriptionBase(MediaType mediaType, Codecs codecs) {
        this.mediaType = mediaType;
        this.codecs = codecs;
    }

    /**
     * The protected constructor leaves every field empty until parseDescription is called; this
     * one parses at once.
     */
    MediaDescriptionBase(MediaType mediaType, Codecs codecs, MediaDescription md) throws SdpParseException {
        this(mediaType, codecs);
        parseDescription(md);
    }

    protected void parseDescription(MediaDescription md) throws SdpParseException {
        Set<Long> allSsrcs = new LinkedHashSet<>();
        Set<Long> retransmission = new LinkedHashSet<>();
        Vector<?> lines = md.getAttributes(false);
        // With no attribute vector, all fields keep their defaults: no mid, sendrecv, empty lists.
        if (lines == null) {
            return;
        }
        for (Object line : lines) {
            Attribute attribute = (Attribute) line;
            String name = attribute.getName();
            // A flag attribute such as rtcp-mux has no value and is stored as its bare name;
            // getAttribute never finds such a line.
            String value = attribute.hasValue() ? attribute.getValue().trim() : null;
            attributes.add(value == null ? name : name + ":" + value);
            if (DIRECTIONS.contains(name)) {
                direction = name;
            } else if ("mid".equals(name)) {
                mid = value;
            } else if ("rid".equals(name) && value != null) {
                // Only the id before the first space is kept, so "h send" gives "h". A repeated id
                // is added once.
                String id = value.split("\\s+")[0];
                if (!rids.contains(id)) {
                    rids.add(id);
                }
            } else if ("msid".equals(name) && value != null && streamId == null) {
                streamId = value.split("\\s+")[0];
            } else if ("ssrc".equals(name) && value != null) {
                readSsrc(value, allSsrcs);
            } else if ("ssrc-group".equals(name) && value != null) {
                String[] group = value.split("\\s+");
                // FID <media ssrc> <retransmission ssrc> (RFC 4588)
                if ("FID".equals(group[0]) && group.length > 2) {
                    // A non-numeric SSRC makes Long.parseLong throw NumberFormatException, which
                    // leaves this method.
                    retransmission.add(Long.parseLong(group[2]));
                }
            }
        }
        // Example: ssrc lines for 111 and 222 with "FID 111 222" leave ssrcs as [111].
        for (Long ssrc : allSsrcs) {
            if (!retransmission.contains(ssrc)) {
                ssrcs.add(ssrc);
            }
        }
    }

    /** a=ssrc:&lt;ssrc&gt; &lt;attribute&gt;[:&lt;value&gt;] (RFC 5576) */
    private void readSsrc(String value, Set<Long> allSsrcs) {
        String[] parts = value.split("\\s+", 2);
        long ssrc = Long.parseLong(parts[0]);
        allSsrcs.add(ssrc);
        // The LinkedHashSet keeps insertion order, so its first element is the first SSRC seen.
        // Only that SSRC's cname and msid are read.
        if (parts.length < 2 || !allSsrcs.iterator().next().equals(ssrc)) {
            return;
        }
        if (parts[1].startsWith("cname:")) {
            cname = parts[1].substring("cname:".length());
        } else if (parts[1].startsWith("msid:") && streamId == null) {
            streamId = parts[1].substring("msid:".length()).split("\\s+")[0];
        }
    }

    @Override
    public MediaType getMediaType() {
        return mediaType;
    }

    @Override
    public String getMid() {
        return mid;
    }

    @Override
    public String getDirection() {
        return direction;
    }

    @Override
    public List<String> getRids() {
        return rids;
    }

    @Override
    public List<Long> getSsrcs() {
        return ssrcs;
    }

    @Override
    public String getSsrc() {
        return ssrcs.isEmpty() ? null : String.valueOf(ssrcs.get(0));
    }

    @Override
    public String getStreamId() {
        return streamId;
    }

    @Override
    public RtpSsrcInfo getSsrcInfo() {
        // With no media SSRC the info gets SSRC 0 and the cname, which may be null.
        RtpSsrcInfo info = new RtpSsrcInfo(ssrcs.isEmpty() ? 0L : ssrcs.get(0));
        info.setCname(cname);
        return info;
    }

    @Override
    public List<String> getAttributes() {
        return attributes;
    }

    @Override
    public String getAttribute(String name) {
        for (String line : attributes) {
            // The match is on the prefix "name:", so "mid" does not match a line for "mid-x". The
            // first such line wins.
            if (line.startsWith(name + ":")) {
                return line.substring(name.length() + 1);
            }
        }
        return null;
    }

    @Override
    public String getUfrag() {
        return getAttribute("ice-ufrag");
    }
}
