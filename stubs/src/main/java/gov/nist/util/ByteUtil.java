// Stand-in for gov.nist.util.ByteUtil of the NIST RTP library (gov.nist.jrtp, not served by a
// registry): byte conversion of integers as RTP headers carry them.
package gov.nist.util;

public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * @return the four bytes of the value in network order, most significant first
     */
    public static byte[] intToBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
