// Stand-in for the MSRP library (msrp.*, not served by a registry): the TCP port that this server
// announces for MSRP in its SDP.
package msrp;

public final class MsrpPorts {

    /** The registered MSRP port (RFC 4975). */
    private static final int DEFAULT_PORT = 2855;

    private MsrpPorts() {
    }

    public static int getPort() {
        return DEFAULT_PORT;
    }
}
