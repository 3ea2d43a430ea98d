/*
 * Stand-in for IceSdpUtils.addIceCandidate of a modified ice4j, which the served ice4j lacks: gives
 * each media line of an SDP from an endpoint without ICE a host candidate (its connection address
 * and port, RTP component 1 and RTCP component 2 on port + 1), so that an ICE agent can reach it.
 * Media lines that already carry candidates, or have port 0, are left as they are.
 */
package org.ice4j.ice.sdp;

public final class IceSdpCandidates {

    private IceSdpCandidates() {
    }

    public static String addIceCandidate(String sdp) {
        String eol = sdp.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = sdp.split("\r?\n");
        String sessionAddress = null;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                break;
            }
            if (line.startsWith("c=")) {
                sessionAddress = address(line);
            }
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < lines.length) {
            if (!lines[i].startsWith("m=")) {
                out.append(lines[i]).append(eol);
                i++;
                continue;
            }
            // one media section: its m= line up to the next m= line
            int end = i + 1;
            while (end < lines.length && !lines[end].startsWith("m=")) {
                end++;
            }
            String address = sessionAddress;
            boolean hasCandidate = false;
            for (int j = i; j < end; j++) {
                out.append(lines[j]).append(eol);
                if (lines[j].startsWith("c=")) {
                    address = address(lines[j]);
                } else if (lines[j].startsWith("a=candidate:")) {
                    hasCandidate = true;
                }
            }
            String[] m = lines[i].substring(2).split(" ");
            int port = m.length > 1 ? Integer.parseInt(m[1].split("/")[0]) : 0;
            if (!hasCandidate && address != null && port > 0) {
                out.append("a=candidate:1 1 UDP 2130706431 ").append(address).append(' ').append(port).append(" typ host").append(eol);
                out.append("a=candidate:1 2 UDP 2130706430 ").append(address).append(' ').append(port + 1).append(" typ host").append(eol);
            }
            i = end;
        }
        return out.toString();
    }

    private static String address(String cLine) {
        String[] parts = cLine.substring(2).trim().split(" ");
        return parts.length > 2 ? parts[2].split("/")[0] : null;
    }
}
