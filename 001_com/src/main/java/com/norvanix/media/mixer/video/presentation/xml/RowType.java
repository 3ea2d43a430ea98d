/*
 * Maps a row element to a layout box in much the same way as a div. Every attribute carries a
 * default in its field initializer rather than being null-checked in getters. Binding builds a Box
 * sized against the parent box, applies padding, alignment and offset, and passes the box to each
 * child in order. straightParent, set by JAXB before unmarshalling, links the row to its enclosing
 * node.
 */
package com.norvanix.media.mixer.video.presentation.xml;

import com.norvanix.media.mixer.video.presentation.Box;
import com.norvanix.media.mixer.video.presentation.BoxPosition;
import com.norvanix.sdk.media.YUVFrame;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlType(name = "rowType")
@XmlAccessorType(XmlAccessType.NONE)
public class RowType implements InRowType, StructuredType {
    private static final Logger log = LoggerFactory.getLogger("RowType");
    @XmlAttribute(name = "x")
    protected Integer x = 0;
    @XmlAttribute(name = "y")
    protected Integer y = 0;
    /**
     * Default width sizing, used when the attribute is absent; the meaning of its arguments
     * belongs to XmlSizingType.
     */
    @XmlAttribute(name = "width")
    @XmlJavaTypeAdapter(XmlSizingType.XmlSizingTypeXmlAdapter.class)
    protected XmlSizingType width = new XmlSizingType(1., true, 0);
    @XmlAttribute(name = "height")
    @XmlJavaTypeAdapter(XmlSizingType.XmlSizingTypeXmlAdapter.class)
    protected XmlSizingType height = new XmlSizingType();
    @XmlAttribute(name = "padding-left")
    protected Integer paddingLeft = 0;
    @XmlAttribute(name = "padding-right")
    protected Integer paddingRight = 0;
    @XmlAttribute(name = "padding-top")
    protected Integer paddingTop = 0;
    @XmlAttribute(name = "padding-bottom")
    protected Integer paddingBottom = 0;
    /**
     * Must spell a BoxPosition constant; LEFT is the default.
     */
    @XmlAttribute(name = "align")
    protected String align = "LEFT";
    @XmlElements({
            @XmlElement(name = "div", type = DivType.class),
            @XmlElement(name = "video", type = VideoType.class),
            @XmlElement(name = "row", type = RowType.class),
    })
    protected List<StructuredType> children = new ArrayList<>();

    public StructuredType straightParent;
    public int columnCount = 0;

    /**
     * JAXB calls this with the enclosing element object before filling fields.
     */
    private void beforeUnmarshal(Unmarshaller u, Object parent)
    {
        this.straightParent = (StructuredType) parent;
    }

    @Override
    public void connectToBox(Box parentBox, YUVFrame[] frames, Map<String, Integer> streams, Map<String, List<String>> connections) {
        // Both sizes resolve against the parent box's dimensions and straightParent, not against
        // the Box itself.
        Box box = new Box(parentBox, width.getSize(parentBox.getSize().width, straightParent), height.getSize(parentBox.getSize().height, straightParent));

        box.setPaddingTop(paddingTop);
        box.setPaddingRight(paddingRight);
        box.setPaddingLeft(paddingLeft);
        box.setPaddingBottom(paddingBottom);
        // An align value that is not a BoxPosition constant is logged and setPosition is skipped.
        try {
            box.setPosition(BoxPosition.valueOf(align));
        }
        catch (IllegalArgumentException e) {
            log.error("Configuration fault: ", e);
        }

        // The Integer offsets are unboxed for the comparison; (0, 0) counts as no offset, so
        // setLocation is skipped.
        if (x != 0 || y != 0) {
            box.setLocation(x, y);
        }

        for (StructuredType child : children) {
            child.connectToBox(box, frames, streams, connections);
        }
    }

    @Override
    public void addWatermarkPrefix(String path) {
        for (StructuredType child : children) {
            child.addWatermarkPrefix(path);
        }
    }

    @Override
    public BodyType getRootParent() {
        // Climbs through straightParent until BodyType answers with itself.
        return straightParent.getRootParent();
    }

    @Override
    public XmlSizingType getWidth() {
        return width;
    }
}
