package com.norvanix.server.http.info;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Marks multi-line text (properties files, command output) as CDATA; XmlWriterAdapter writes it
 * as a CDATA section instead of escaping it.
 */
public class StringAdapter extends XmlAdapter<String, String> {

    static final String CDATA_START = "<![CDATA[";
    static final String CDATA_END = "]]>";

    @Override
    public String unmarshal(String value) {
        return value;
    }

    @Override
    public String marshal(String value) {
        // Null stays null. For example, "a<b" becomes "<![CDATA[a<b]]>", which XmlWriterAdapter
        // then unwraps.
        return value == null ? null : CDATA_START + value + CDATA_END;
    }
}
