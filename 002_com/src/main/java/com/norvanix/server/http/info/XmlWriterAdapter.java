package com.norvanix.server.http.info;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the text that StringAdapter marked as a CDATA section; other text is escaped as usual.
 */
class XmlWriterAdapter extends XmlStreamWriterDelegate {

    XmlWriterAdapter(XMLStreamWriter delegate) {
        super(delegate);
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        // Only text that both starts and ends with the markers is treated as CDATA.
        // "<![CDATA[x]]>" is written as the section "x"; writeCData adds its own markers.
        if (text.startsWith(StringAdapter.CDATA_START) && text.endsWith(StringAdapter.CDATA_END)) {
            writeCData(text.substring(StringAdapter.CDATA_START.length(), text.length() - StringAdapter.CDATA_END.length()));
        } else {
            super.writeCharacters(text);
        }
    }

    /**
     * The JAXB runtime hands text over as characters; it is marked and written as above.
     */
    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        // Routing through the String overload lets the marker check apply to char-array writes as
        // well.
        writeCharacters(new String(text, start, len));
    }
}
