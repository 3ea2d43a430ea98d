package com.norvanix.server.rtsp;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

/**
 * RTSP text helpers of the server and the pull agent: stream names from urls, Transport headers
 * both ways, and the parts of an SDP that RTSP needs (control urls, ports, ssrcs, track order).
 */
public final class RtspUtils {

    private RtspUtils() {
    }

    /**
     * @return the "id" query parameter when there is one, else the first path segment; "" for
     * none
     */
    public static String extractStreamId(URI uri) {
        // A null uri gives the same "" as a uri with no id or path, not an exception.
        if (uri == null) {
            return "";
        }
        String query = uri.getRawQuery();
        if (query != null) {
            // The raw query is used, so the value stays percent-encoded and the first "id=" wins.
            // For example, "?x=1&id=cam%201" gives "cam%201".
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("id=")) {
                    return parameter.substring(3);
                }
            }
        }
        String path = uri.getPath();
        if (path == null) {
            return "";
        }
        // Leading or doubled slashes give empty segments, which are skipped. For example,
        // "/live//cam1" gives "live".
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                return segment;
            }
        }
        return "";
    }

    /**
     * @return the first channel of "interleaved=a-b" in a Transport header
     */
    public static int parsePortFromHeader(String transport) {
        return firstOfRange(transport, "interleaved=");
    }

    /**
     * @return the first port of "client_port=a-b" in a Transport header
     */
    public static int parsePortFromTransport(String transport) {
        return firstOfRange(transport, "client_port=");
    }

    private static int firstOfRange(String transport, String key) {
        // A null transport throws NullPointerException here.
        int start = transport.indexOf(key);
        if (start < 0) {
            throw new IllegalArgumentException("No " + key + " in transport " + transport);
        }
        // The value ends at the next ';' or ','. For example,
        // "RTP/AVP;client_port=5000-5001;mode=play" gives 5000. A value that is not a number
        // throws NumberFormatException.
        String value = transport.substring(start + key.length()).split("[;,]")[0];
        return Integer.parseInt(value.split("-")[0].trim());
    }

    /**
     * @return the channels of "interleaved=a-b", or null when the header has none
     */
    public static Integer[] parseInterleavedChannels(String transport) {
        if (transport == null || !transport.contains("interleaved=")) {
            return null;
        }
        // 12 is the length of "interleaved=". A lone channel such as "interleaved=4" gives {4, 5}.
        String value = transport.substring(transport.indexOf("interleaved=") + 12).split("[;,]")[0];
        String[] range = value.split("-");
        int first = Integer.parseInt(range[0].trim());
        int second = range.length > 1 ? Integer.parseInt(range[1].trim()) : first + 1;
        return new Integer[]{first, second};
    }

    /**
     * Transport header of a SETUP answer: interleaved channels over TCP, or the client's UDP ports
     * with the server's media port. The ssrc (decimal) is given in hex, left out when 0.
     */
    public static String buildTransportHeader(int serverPort, int channel, String ssrc, boolean interleaved) {
        StringBuilder header = new StringBuilder();
        if (interleaved) {
            // The pair is always channel and channel + 1, the RTP and RTCP channels.
            header.append("RTP/AVP/TCP;unicast;interleaved=").append(channel).append('-').append(channel + 1);
        } else {
            header.append("RTP/AVP;unicast;client_port=").append(channel).append('-').append(channel + 1)
                    .append(";server_port=").append(serverPort).append('-').append(serverPort + 1);
        }
        // The ssrc must be decimal text, or NumberFormatException is thrown. For example,
        // "305419896" becomes ";ssrc=12345678".
        long ssrcValue = ssrc == null || ssrc.isEmpty() ? 0 : Long.parseLong(ssrc);
        if (ssrcValue != 0) {
            header.append(";ssrc=").append(String.format("%08X", ssrcValue));
        }
        return header.toString();
    }

    public static ArrayList<String> splitLines(String text) {
        ArrayList<String> lines = new ArrayList<>();
        // Lines may end in LF or CRLF. They are trimmed and blank ones dropped, so list indexes do
        // not match line numbers of the text.
        for (String line : text.split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    /**
     * @return the ports of the audio and the video m= line, 0 for a missing one
     */
    public static int[] parseMediaPorts(String sdp) {
        int[] ports = new int[2];
        for (String line : splitLines(sdp)) {
            if (line.startsWith("m=audio ")) {
                // The port is the second space-separated token. A later m= line of the same kind
                // overwrites an earlier one.
                ports[0] = Integer.parseInt(line.split(" ")[1]);
            } else if (line.startsWith("m=video ")) {
                ports[1] = Integer.parseInt(line.split(" ")[1]);
            }
        }
        return ports;
    }

    /**
     * @return the first a=ssrc of the audio and of the video section, null for a missing one
     */
    public static String[] parseSsrcs(String sdp) {
        String[] ssrcs = new String[2];
        int section = -1;
        for (String line : splitLines(sdp)) {
            if (line.startsWith("m=")) {
                // Any other media kind sets -1, so the attributes under it are ignored until the
                // next m=audio or m=video.
                section = line.startsWith("m=audio") ? 0 : line.startsWith("m=video") ? 1 : -1;
            } else if (section >= 0 && line.startsWith("a=ssrc:") && ssrcs[section] == null) {
                // Only the first a=ssrc of a section is kept. For example, "a=ssrc:1234 cname:x"
                // gives "1234".
                ssrcs[section] = line.substring(7).split(" ")[0];
            }
        }
        return ssrcs;
    }

    /**
     * @return the a=control values of the audio and the video section, "" for a missing one
     */
    public static String[] getControlUrls(String sdp) {
        String[] urls = {"", ""};
        int section = -1;
        for (String line : splitLines(sdp)) {
            if (line.startsWith("m=")) {
                section = line.startsWith("m=audio") ? 0 : line.startsWith("m=video") ? 1 : -1;
            } else if (section >= 0 && line.startsWith("a=control:")) {
                // Unlike the ssrcs, the last a=control of a section wins. A session-level
                // a=control before any m= line is ignored.
                urls[section] = line.substring(10);
            }
        }
        return urls;
    }

    public static boolean isAudioFirst(String sdp) {
        // A plain substring search over the whole text, not only at line starts.
        int audio = sdp.indexOf("m=audio");
        int video = sdp.indexOf("m=video");
        return audio >= 0 && (video < 0 || audio < video);
    }

    public static String responseBody(HttpResponse response) {
        return response.getContent().toString(StandardCharsets.UTF_8);
    }

    /**
     * @return the session id without its ";timeout=..." parameters
     */
    public static String stripParameters(String header) {
        if (header == null) {
            return null;
        }
        int semicolon = header.indexOf(';');
        // For example, "12345678;timeout=60" gives "12345678".
        return (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
    }

    /**
     * @return a description of the failure, or null when the response may be handled (200 OK, or
     * 401 that the agent answers with credentials)
     */
    public static String validateResponse(HttpResponse response, Object state, String contentBase) {
        HttpResponseStatus status = response.getStatus();
        // Every other status, including other 2xx codes and redirects, is reported as a failure.
        if (HttpResponseStatus.OK.equals(status) || HttpResponseStatus.UNAUTHORIZED.equals(status)) {
            return null;
        }
        return "RTSP server answered " + status + " in state " + state
                + (contentBase != null ? " for " + contentBase : "");
    }
}
