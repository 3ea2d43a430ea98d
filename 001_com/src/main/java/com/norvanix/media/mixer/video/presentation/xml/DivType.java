/*
 * Maps a div element to a nested layout box; unset attributes fall back to zero sizes, zero
 * padding, no offset and LEFT alignment. When bound, it builds a Box sized from its width and
 * height against the parent box, applies padding, alignment and any offset, then hands that box to
 * each child in order. JAXB fills in the parent link just before unmarshalling, which lets
 * getRootParent climb to the BodyType.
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

@XmlType(name = "divType")
@XmlAccessorType(XmlAccessType.NONE)
public class DivType implements StructuredType, InRowType {
    private static final Logger log = LoggerFactory.getLogger(DivType.class);
    @XmlElements({
            @XmlElement(name = "div", type = DivType.class),
            @XmlElement(name = "video", type = VideoType.class),
            @XmlElement(name = "row", type = RowType.class),
    })
    protected List<com.norvanix.media.mixer.video.presentation.xml.StructuredType> children = new ArrayList<>();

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
    /**
     * The enclosing body, div or row node; set by beforeUnmarshal unless assigned directly.
     */
    public StructuredType parent;

    public void setChildren(List<StructuredType> children) {
        this.children = children;
    }

    public List<StructuredType> getChildren() {
        return children;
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

    /**
     * Returns 0 when no width attribute was given; otherwise the sizing object resolves it against
     * the parent's width and this node's parent.
     */
    public int getWidth(int parentWidth) {
        if (width == null) {
            return 0;
        }
        return width.getSize(parentWidth, parent);
    }

    public void setWidth(XmlSizingType width) {
        this.width = width;
    }

    /**
     * Same rule as getWidth(int), applied to the parent's height.
     */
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

    /**
     * Falls back to LEFT, which must match a BoxPosition constant for connectToBox.
     */
    public String getAlign() {
        if (align == null) {
            return "LEFT";
        }
        return align;
    }

    @Override
    public void addWatermarkPrefix(String path) {
        for (StructuredType child : children) {
            child.addWatermarkPrefix(path);
        }
    }

    @Override
    public void connectToBox(Box parentBox, YUVFrame[] frames, Map<String, Integer> streams, Map<String, List<String>> connections) {
        // A missing width or height becomes a size of 0 here and is passed straight into the new
        // Box.
        Box box = new Box(parentBox, getWidth(parentBox.getSize().width), getHeight(parentBox.getSize().height));

        box.setPaddingTop(getPaddingTop());
        box.setPaddingRight(getPaddingRight());
        box.setPaddingLeft(getPaddingLeft());
        box.setPaddingBottom(getPaddingBottom());
        // BoxPosition.valueOf needs the exact constant name; an unknown align value is logged and
        // setPosition is skipped.
        try {
            box.setPosition(BoxPosition.valueOf(getAlign()));
        }
        catch (IllegalArgumentException e) {
            log.error("Configuration fault: ", e);
        }

        // An offset of (0, 0) is treated as unset, so an explicit location at the origin is never
        // applied.
        if (getX() != 0 || getY() != 0) {
            box.setLocation(getX(), getY());
        }

        for (StructuredType child : children) {
            child.connectToBox(box, frames, streams, connections);
        }
    }

    /**
     * JAXB invokes this callback reflectively with the enclosing object; the cast assumes that
     * object is a StructuredType.
     */
    private void beforeUnmarshal(Unmarshaller u, Object parent)
    {
        this.parent = (com.norvanix.media.mixer.video.presentation.xml.StructuredType) parent;
    }

    /**
     * Recurses up the parent chain until BodyType answers with itself.
     */
    @Override
    public BodyType getRootParent() {
        return parent.getRootParent();
    }

    /**
     * Raw sizing object for the InRowType view; null when the attribute is absent.
     */
    @Override
    public XmlSizingType getWidth() {
        return width;
    }
}
