package com.norvanix.oam.protocol.resource;

import com.norvanix.oam.protocol.dto.NodeConfigDto;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * First frame of every metrics log flow connection: tells the receiver which node it talks to,
 * how to reach its REST API and what configuration the node runs with.
 */
public class HeaderResource {

    /**
     * Shared by every instance. ObjectMapper can be used from several threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public String ip;
    public String hostname;
    public String nodeId;
    public String restUsername;
    public String restPassword;
    public String licenseKey;
    /** SHA-256 over nodeId, hostname and the shared salt. */
    public byte[] signature;
    public NodeConfigDto nodeConfig;

    /**
     * @return the payload of the header frame, as JSON
     */
    public byte[] serialize() throws IOException {
        // Public fields are written under their own names, so renaming one changes the JSON key
        // the receiver reads.
        return MAPPER.writeValueAsBytes(this);
    }
}
