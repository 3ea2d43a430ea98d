/*
 * Root of the JAXB-bound layout tree for the body element, holding div, video and row children and
 * an optional watermark. Binding to a box walks every child, and the children consume stream names
 * as they claim them. Names left over are recorded in excludedStreams.
 */
package com.norvanix.media.mixer.video.presentation.xml;

import com.norvanix.media.mixer.video.presentation.Box;
import com.norvanix.sdk.media.YUVFrame;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "body")
@XmlAccessorType(XmlAccessType.NONE)
public class BodyType implements com.norvanix.media.mixer.video.presentation.xml.StructuredType {
    private static final Logger log = LoggerFactory.getLogger(BodyType.class);
    @XmlElements({
            @XmlElement(name = "div", type = DivType.class),
            @XmlElement(name = "video", type = VideoType.class),
            @XmlElement(name = "row", type = com.norvanix.media.mixer.video.presentation.xml.RowType.class),
    })
    private List<com.norvanix.media.mixer.video.presentation.xml.StructuredType> children = new ArrayList<>();
    @XmlAttribute(name = "watermark")
    private String watermark;
    /**
     * Names of streams left without a slot; kept across calls so that each is warned about only
     * once.
     */
    public Set<String> excludedStreams = new HashSet<>();

    public String getWatermark() {
        return watermark;
    }

    @Override
    public void addWatermarkPrefix(String path) {
        // Relative watermark paths get the prefix; absolute ones, starting with a slash, are left
        // alone.
        if (watermark != null && !watermark.startsWith("/")) {
            watermark = path + "/" + watermark;
        }

        for (StructuredType child : children) {
            child.addWatermarkPrefix(path);
        }
    }

    /**
     * Example: streams [a, b, c] give {a=0, b=1, c=2}. If video slots claim a and c, b is left in
     * the map, added to excludedStreams and warned once. A later call where b is still unbound
     * adds nothing and logs nothing. Duplicate names keep the last index.
     */
    public void connectToBox(Box box, YUVFrame[] frames, String[] streams, Map<String, List<String>> connections) {
        Map<String, Integer> streamsList = new HashMap<>();
        for (int i = 0; i < streams.length; i++) {
            streamsList.put(streams[i], i);
        }
        // Drops excluded names that are no longer offered, so a name that returns and ends up
        // unbound again is warned about anew.
        excludedStreams.retainAll(streamsList.keySet());
        connectToBox(box, frames, streamsList, connections);
        for (String s: streamsList.keySet()) {
            if (excludedStreams.add(s)) {
                log.warn("Stream: " + s + " unbound");
            }
        }
    }

    @Override
    public void connectToBox(Box box, YUVFrame[] frames, Map<String, Integer> streams, Map<String, List<String>> connections) {
        for (StructuredType child : children) {
            child.connectToBox(box, frames, streams, connections);
        }
    }

    @Override
    public BodyType getRootParent() {
        return this;
    }
}
