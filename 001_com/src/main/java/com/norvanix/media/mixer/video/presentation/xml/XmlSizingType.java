/*
 * Holds one layout size read from XML and turns it into pixels against a given image size. A size
 * is a column count, a fraction of the image, or a fixed pixel value capped at the image size. The
 * nested adapter parses and writes the text forms Ncol, N%, Npx and a bare N. Column sizes need a
 * parent RowType, whose columnCount is the denominator.
 */
package com.norvanix.media.mixer.video.presentation.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlSizingType {

    private static final Logger log = LoggerFactory.getLogger("XmlSizingType");

    /**
     * When true, value is a fraction, such as 0.25 for 25%.
     */
    private final boolean percentage;

    private final double value;

    /**
     * A non-zero count means column sizing, which overrides value and percentage.
     */
    public final int columnCount;

    /**
     * Default is value 0 in pixels, so getSize gives 0 for any non-negative image size.
     */
    public XmlSizingType() {
        value = 0;
        columnCount = 0;
        percentage = false;
    }


    public XmlSizingType(double value, boolean percentage, int columnCount) {
        this.percentage = percentage;
        this.value = value;
        this.columnCount = columnCount;
    }

    public int getSize(int imageSize, Object parent) {
        if(columnCount != 0) {
            if(!(parent instanceof RowType)) {
                log.error("Xml configuration error, 'col' sizing used without parenting 'row' tag");
                return imageSize;
            }

            // For example, 2col in a row of 4 columns on an 800 px image gives 800 * 0.5 = 400.
            return (int) (imageSize * ((double) columnCount / ((RowType) parent).columnCount));
        } else {
            if (percentage) {
                // For example, 50% is stored as 0.5, so 640 becomes 320; the cast truncates any
                // fraction.
                return (int) (imageSize * value);
            } else {
                // Fixed pixels never exceed the image: 200px on a 150 px image gives 150.
                return (int) Math.min(value, imageSize);
            }
        }
    }

    public static class XmlSizingTypeXmlAdapter extends XmlAdapter<String, XmlSizingType> {
        @Override
        public XmlSizingType unmarshal(String v) throws Exception {
            double value = 0;
            boolean percentage = false;
            int columnCount = 0;

            if(v.endsWith("%")) {
                percentage = true;
                value = ((double) (Integer.parseInt(v.substring(0,v.length()-1)))) / 100;
            } else if (v.endsWith("px")) {
                value = (double) (Integer.parseInt(v.substring(0,v.length()-2)));
            } else if (v.endsWith("col")) {
                columnCount = Integer.parseInt(v.substring(0, v.length() - 3));
            } else {
                value = (double) (Integer.parseInt(v));
            }
            return new XmlSizingType(value, percentage, columnCount);
        }

        @Override
        public String marshal(XmlSizingType v) throws Exception {
            String result;
            if(v.columnCount != 0) {
                result = v.columnCount + "col";
            } else if(v.percentage) {
                // Rounds back to a whole percent, so 0.5 gives 50%.
                result = Math.round(v.value * 100) + "%";
            } else {
                result = Math.round(v.value) + "px";
            }

            return result;
        }
    }

}
