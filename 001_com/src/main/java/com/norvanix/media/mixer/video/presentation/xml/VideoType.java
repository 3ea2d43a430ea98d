/*
 * Maps a video element, whose text names a slot, to a drawn stream inside the layout. On binding
 * it looks the slot up in connections and claims the first candidate stream that is still free. It
 * removes that name from both the candidate list and the shared streams map, so later slots and
 * the body's unbound check skip it. The frame goes into a sizing box built from this node's
 * attributes, then into a video box that fills it. With DEBUG on, slots that find no stream borrow
 * one from the "" pool.
 */
package com.norvanix.media.mixer.video.presentation.xml;

import com.norvanix.media.mixer.video.presentation.Box;
import com.norvanix.media.mixer.video.presentation.BoxPosition;
import com.norvanix.media.mixer.video.presentation.FrameState;
import com.norvanix.sdk.media.YUVFrame;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "videoType")
public class VideoType implements InRowType, com.norvanix.media.mixer.video.presentation.xml.StructuredType {
    private static final Logger log = LoggerFactory.getLogger(VideoType.class);
    /**
     * Process-wide switch shared by every instance; when true, empty slots fall back to
     * getDebugFrame.
     */
    public static boolean DEBUG = false;

    /**
     * Element text used as the key into connections; a missing value is looked up as "".
     */
    @XmlValue
    protected String value;

    @XmlAttribute(name = "x")
    protected Integer x;
    @XmlAttribute(name = "y")
    protected Integer y;
    @XmlAttribute(name = "width")
    @XmlJavaTypeAdapter(XmlSizingType.XmlSizingTypeXmlAdapter.class)
    protected XmlSizingType width;
    @XmlAttribute(name = "height")
    @XmlJavaTypeAdapter(XmlSizingType.XmlSizingTypeXmlAdapter.class)
    protected XmlSizingType height;
    @XmlAttribute(name = "padding-left")
    protected Integer paddingLeft;
    @XmlAttribute(name = "padding-right")
    protected Integer paddingRight;
    @XmlAttribute(name = "padding-top")
    protected Integer paddingTop;
    @XmlAttribute(name = "padding-bottom")
    protected Integer paddingBottom;
    @XmlAttribute(name = "align")
    protected String align;
    @XmlAttribute(name = "crop")
    protected Boolean crop;
    @XmlAttribute(name = "watermark")
    protected String watermark;
    /**
     * Enclosing node, set by beforeUnmarshal; passed to XmlSizingType when sizes are resolved.
     */
    private StructuredType parent;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getX() {
        if (x == null) {
            return 0;
        }
        return x;
    }

    public void setX(Integer x) {
        this.x = x;
    }

    public int getY() {
        if (y == null) {
            return 0;
        }
        return y;
    }

    public void setY(Integer y) {
        this.y = y;
    }

    public int getWidth(int parentWidth) {
        if (width == null) {
            return 0;
        }
        return width.getSize(parentWidth, parent);
    }

    public void setWidth(XmlSizingType width) {
        this.width = width;
    }

    public int getHeight(int parentHeight) {
        if (height == null) {
            return 0;
        }
        return height.getSize(parentHeight, parent);
    }

    public void setHeight(XmlSizingType height) {
        this.height = height;
    }

    public int getPaddingLeft() {
        if (paddingLeft == null) {
            return 0;
        }
        return paddingLeft;
    }

    public void setPaddingLeft(Integer paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public int getPaddingRight() {
        if (paddingRight == null) {
            return 0;
        }
        return paddingRight;
    }

    public void setPaddingRight(Integer paddingRight) {
        this.paddingRight = paddingRight;
    }

    public int getPaddingTop() {
        if (paddingTop == null) {
            return 0;
        }
        return paddingTop;
    }

    public void setPaddingTop(Integer paddingTop) {
        this.paddingTop = paddingTop;
    }

    public int getPaddingBottom() {
        if (paddingBottom == null) {
            return 0;
        }
        return paddingBottom;
    }

    public void setPaddingBottom(Integer paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public String getAlign() {
        if (align == null) {
            return "LEFT";
        }
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public boolean isCrop() {
        if (crop == null) {
            return false;
        }
        return crop;
    }

    public void setCrop(Boolean crop) {
        this.crop = crop;
    }

    @Override
    public void addWatermarkPrefix(String path) {
        // Only relative paths are prefixed; an absolute path starting with a slash is kept.
        if (watermark != null && !watermark.startsWith("/")) {
            watermark = path + "/" + watermark;
        }
    }

    @Override
    public BodyType getRootParent() {
        return parent.getRootParent();
    }

    @Override
    public void connectToBox(Box box, YUVFrame[] frames, Map<String, Integer> streams, Map<String, List<String>> connections) {
        YUVFrame frame;
        String name;
        Integer index;
        // Example: value "main" maps to [x, y] while streams holds only {y=1}. The loop discards
        // x, takes y, draws frames[1] and removes y from streams, leaving the list empty. The
        // candidate lists inside connections are consumed in place.
        List<String> patternSet = connections.get(value == null ? "" : value);

        // With no candidates and DEBUG off, the slot is left without a frame.
        if (patternSet == null || patternSet.isEmpty()) {
            if (DEBUG) {
                frame = getDebugFrame(frames, streams, connections);
            } else {
                return;
            }
        } else {
            try {
                // Names already claimed elsewhere are skipped. If the list runs dry, remove(0)
                // throws IndexOutOfBoundsException, which the catch below treats like an empty
                // slot.
                do {
                    name = patternSet.remove(0);
                } while (!streams.containsKey(name));
                index = streams.get(name);
                frame = frames[index];
                streams.remove(name);
            } catch (IndexOutOfBoundsException e) {
                if (DEBUG) {
                    frame = getDebugFrame(frames, streams, connections);
                } else {
                    return;
                }
            }
        }

        // frame is null only when getDebugFrame found nothing to borrow, and then nothing is laid
        // out.
        if (frame != null) {
            Box vBox = produceVideSizingBox(box);
            // The video box sits inside the sizing box, and align is applied at both levels.
            Box videoBox = new Box(vBox, frame);
            videoBox.setWatermark(watermark);
            try {
                videoBox.setPosition(BoxPosition.valueOf(getAlign()));
            } catch (IllegalArgumentException e) {
                log.error("Configuration fault: ", e);
            }

            // crop defaults to false, so fillParent is the usual path.
            if (isCrop()) {
                videoBox.fillParentNoScale();
            } else {
                videoBox.fillParent();
            }
        }
    }

    /**
     * A missing width or height falls back to the parent's full dimension on that axis. Example: a
     * 1280x720 parent with only height set, resolving to 360, gives a 1280x360 box; with neither
     * set the box matches the parent exactly.
     */
    private Box produceVideSizingBox(Box box) {
        Box vBox;
        int h, w;
        if (width == null && height == null) {
            w = box.getSize().width;
            h = box.getSize().height;
        } else if (width != null && height != null) {
            h = getHeight(box.getSize().height);
            w = getWidth(box.getSize().width);
        } else {
            if (width == null) {
                h = getHeight(box.getSize().height);
                w = box.getSize().width;
            } else {
                w = getWidth(box.getSize().width);
                h = box.getSize().height;
            }
        }
        vBox = new Box(box, w, h);

        vBox.setPaddingBottom(getPaddingBottom());
        vBox.setPaddingTop(getPaddingTop());
        vBox.setPaddingLeft(getPaddingLeft());
        vBox.setPaddingRight(getPaddingRight());
        try {
            vBox.setPosition(BoxPosition.valueOf(getAlign()));
        } catch (IllegalArgumentException e) {
            log.error("Configuration fault: ", e);
        }

        // An offset of (0, 0) is treated as unset, so setLocation is skipped.
        if (getX() != 0 || getY() != 0) {
            vBox.setLocation(getX(), getY());
        }
        return vBox;
    }


    /**
     * Takes the last unmatched stream from the "" pool and labels its FrameState with the slot
     * name it stands in for; returns null if that pool is empty.
     */
    private YUVFrame getDebugFrame(YUVFrame[] frames, Map<String, Integer> streams, Map<String, List<String>> connections) {
        YUVFrame frame;
        String name;
        Integer index;
        List<String> patternSet;
        patternSet = connections.get("");

        if (patternSet == null || patternSet.isEmpty()) {
            System.err.println("Insufficient streams unmatched number for debug frame usage");
            System.err.println("Current frame pattern: " + value);
            System.err.println("Remaining frames: " + Arrays.toString(streams.keySet().toArray()));
            return null;
        } else {
            try {
                // Takes names from the end of the "" list, skipping ones already claimed. If the
                // list empties first, remove(-1) throws, and that exception is rethrown unchecked
                // rather than caught as in connectToBox.
                do {
                    name = patternSet.remove(patternSet.size() - 1);
                } while (!streams.containsKey(name));
            } catch (IndexOutOfBoundsException e) {
                throw new RuntimeException(e);
            }
            index = streams.get(name);
            // Assumes each frame's opaque object is a FrameState; the label written to it shows
            // which slot the borrowed stream fills.
            frame = frames[index];
            ((FrameState)frame.getOpaque()).setStreamName("No stream for: " + value);
            streams.remove(name);
            return frame;
        }
    }

    /**
     * JAXB passes the enclosing element here before fields are set.
     */
    private void beforeUnmarshal(Unmarshaller u, Object parent)
    {
        this.parent = (com.norvanix.media.mixer.video.presentation.xml.StructuredType) parent;
    }

    @Override
    public XmlSizingType getWidth() {
        return width;
    }
}
