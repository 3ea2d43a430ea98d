/*
 * Parses an SDP string into session attributes and one MediaSection per audio, video or
 * application block, kept in m= order. The constructor only stores its inputs; parse must run once
 * before the getters return anything useful, since it fills the attribute map, the msid-semantic
 * id, the connection address and the section list.
 */
package com.norvanix.sfu.sdp;

import com.norvanix.media.codec.Codecs;

import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

public class SdpParser {
    private final String sdp;
    private String streamName;
    private String msidSemanticId;
    private String connectionAddress;
    private final Map<String, String> attributes;
    private final List<MediaSection> mediaSections;
    private final Codecs codecConfig;

    public SdpParser(String sdp, Codecs config, String streamName) {
        this.sdp = sdp;
        this.codecConfig = config;
        this.streamName = streamName;
        this.attributes = new HashMap<>();
        this.mediaSections = new ArrayList<>();
    }

    /**
     * Session-level attributes are read before the m= blocks so that the fingerprint fallback
     * below can use them.
     */
    public void parse() throws ParseException, SdpException {
        SessionDescription query = new SDPAnnounceParser(sdp).parse();

        if (query.getConnection() != null) {
            connectionAddress = query.getConnection().getAddress();
        }

        Vector attrs = query.getAttributes(true);
        for (Iterator it = attrs.iterator(); it.hasNext();) {
            AttributeField field = (AttributeField) it.next();
            if (field != null && field.getAttribute() != null) {
                String name = field.getAttribute().getName();
                String value = field.getAttribute().getValue();
                // A repeated attribute name keeps only its last value.
                attributes.put(name, value);
                if (name.equals("msid-semantic")) {
                    // "WMS abc" gives "abc"; a value with no second word leaves msidSemanticId
                    // null.
                    String[] split = value.split(" ");
                    if (split.length > 1) {
                        msidSemanticId = split[1];
                    }
                }
            }
        }

        int sectionId = 0;
        Vector mds = query.getMediaDescriptions(false);
        for (Iterator it = mds.iterator(); it.hasNext();) {
            MediaDescription desc = (MediaDescription) it.next();
            // An m= block of any type but audio, video or application yields null and is skipped.
            MediaSection section = MediaSection.create(desc, codecConfig);
            if (section == null) {
                continue;
            }
            mediaSections.add(section);

            // fall back to the session-level fingerprint
            if (section.getFingerprint() == null) {
                // A section's own fingerprint wins; the session value is copied in only when the
                // section has none.
                String fp = attributes.get("fingerprint");
                if (fp != null) {
                    section.putAttribute("fingerprint", fp);
                }
            }
        }
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<MediaSection> getMediaSections() {
        return mediaSections;
    }

    /**
     * Returns the name given to the constructor; parse does not change it.
     */
    public String getStreamName() {
        return streamName;
    }

    public String getMsidSemanticId() {
        return msidSemanticId;
    }

    /**
     * Null when the SDP has no session-level c= line.
     */
    public String getConnectionAddress() {
        return connectionAddress;
    }
}
