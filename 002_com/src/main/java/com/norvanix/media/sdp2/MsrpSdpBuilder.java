/*
 * Builds the SDP media section for an MSRP message session over TCP, using a wildcard format list
 * and the port from MsrpPorts. It returns null until both a direction state and an MSRP session
 * exist. The section carries fixed accept-types, setup, connection and max_size lines, plus the
 * session's path and the current direction. The description is built from msrpSession and the
 * config's state alone.
 */
package com.norvanix.media.sdp2;

import msrp.MsrpPorts;
import msrp.MsrpSession;

import com.norvanix.rtp.stream.RtpSsrcInfo;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.session2.DescriptionConfig;
import com.norvanix.rtp.HeaderExtensionType;

import gov.nist.core.NameValue;
import gov.nist.javax.sdp.fields.AttributeField;

import java.util.List;
import java.util.Vector;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;

public class MsrpSdpBuilder extends BaseSdpBuilder {
    private MsrpSession msrpSession;

    /**
     * Uses the base no-argument constructor, so the inherited mediaStream and codecs stay null.
     */
    public MsrpSdpBuilder(MsrpSession msrpSession) {
        this.msrpSession = msrpSession;
    }

    @Override
    public MediaDescription createMediaDescription2(SdpMediaInfo mInfo, Connection connection, DescriptionConfig session, RtpSsrcInfo ssrcInfo, boolean rtcpMux, List<HeaderExtensionType> supportedExtensions, int direction) throws SdpException {
        // No section is produced without a direction to write or an MSRP session to take the path
        // from.
        if (session.getSdpState() == null || msrpSession == null) return null;
        Vector<String> types = new Vector();
        types.add("*");
        MediaDescription md = SdpFactory.getInstance().createMediaDescription("message", MsrpPorts.getPort(), 1, "TCP/MSRP", types.toArray(new String[0]));
        Vector<AttributeField> attributes = new Vector();

        AttributeField acceptTypesAttr = new AttributeField();
        acceptTypesAttr.setName("accept-types");
        acceptTypesAttr.setValue(" *");
        attributes.add(acceptTypesAttr);

        AttributeField acceptWrappedTypesAttr = new AttributeField();
        acceptWrappedTypesAttr.setName("accept-wrapped-types");
        acceptWrappedTypesAttr.setValue(" *");
        attributes.add(acceptWrappedTypesAttr);

        AttributeField pathAttr = new AttributeField();
        pathAttr.setName("path");
        // The path attribute carries the session's own path as its string form.
        pathAttr.setValue(msrpSession.getPath().toString());
        attributes.add(pathAttr);

        AttributeField setupAttr = new AttributeField();
        setupAttr.setName("setup");
        // "active" means this endpoint opens the TCP connection, as in the SDP connection-oriented
        // media rules.
        setupAttr.setValue("active");
        attributes.add(setupAttr);

        AttributeField connectionAttr = new AttributeField();
        connectionAttr.setName("connection");
        connectionAttr.setValue("new");
        attributes.add(connectionAttr);

        AttributeField maxSizeAttr = new AttributeField();
        maxSizeAttr.setName("max_size");
        maxSizeAttr.setValue("104857600");
        attributes.add(maxSizeAttr);

        AttributeField attr = new AttributeField();
        // Writes the direction as a flag attribute but, unlike addStateAttribute, records it on no
        // stream.
        attr.setAttribute(new NameValue(session.getSdpState() + "", "", true));
        attributes.add(attr);

        md.setAttributes(attributes);
        return md;
    }
}
