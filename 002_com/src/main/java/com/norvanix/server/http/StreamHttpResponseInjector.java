/*
 * Writes a file to a Netty 3 channel as an HTTP response, with the file name acting as the ETag.
 * serveFile first applies the conditional headers If-None-Match, If-Modified-Since, If-Match and
 * If-Unmodified-Since, then turns the Range header into a list of ByteRange values. It also picks
 * a Content-Disposition type. Based on that list, it hands off to writeRange for the whole file,
 * writePartialRange for one range, or writeMultipart for several. Each of these writes the
 * response object and then ChunkedFile bodies from one shared RandomAccessFile. Outcomes that need
 * only a status, such as 304, 404, 412, 416 and 500, set it on the response and write nothing to
 * the channel.
 */
package com.norvanix.server.http;

import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.stream.ChunkedFile;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamHttpResponseInjector {

    private static final Logger log = LoggerFactory.getLogger(StreamHttpResponseInjector.class.getSimpleName());

    // Content-Disposition types

    private static final String INLINE = "inline";

    private static final String ATTACHMENT = "attachment";

    // constants for the request map

    public static final String INPUT_STREAM = "inputStream";

    public static final String CONTENT_TYPE = "contentType";

    public static final String CONTENT_LENGTH = "contentLength";

    public static final String FILENAME = "filename";

    public static final String LAST_MODIFIED = "lastModified";

    // HTTP constants

    private static final String CRLF = "\r\n";

    /**
     * Covers the three date forms HTTP allows for request headers, tried in order. Responses are
     * always formatted with the first form, in GMT.
     */
    private static final String[] DATE_FORMATS = new String[]{
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM dd HH:mm:ss yyyy"};

    /**
     * Each ChunkedFile piece is at most 20 × 1024 = 20480 bytes.
     */
    private static final int CHUNK_SIZE = 20 * 1024;

    /**
     * Seven days in milliseconds: 7 × 24 × 3600 × 1000 = 604800000, added to the current time for
     * the Expires header.
     */
    private static final long ONE_WEEK_MILLIS = 604800000L;

    private static final String BOUNDARY_DASHES = "--";

    private static final String BOUNDARY = "MULTIPART_BYTERANGES";

    /**
     * Parts are separated by "--MULTIPART_BYTERANGES", and the body ends with
     * "--MULTIPART_BYTERANGES--".
     */
    private static final String BOUNDARY_DELIMITER = BOUNDARY_DASHES + BOUNDARY;

    private static final String CLOSE_DELIMITER = BOUNDARY_DELIMITER + BOUNDARY_DASHES;

    private static TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * The request map must hold a Long under CONTENT_LENGTH, since it is unboxed without a null
     * check. It must also hold a non-empty FILENAME and a LAST_MODIFIED date to get past the 500
     * branch. Unparsable If-Modified-Since or If-Unmodified-Since values leave this method as
     * IllegalArgumentException.
     */
    public static void serveFile(Map<String, Object> requestMap, MessageEvent e, File file, HttpResponse response) throws Exception {
        HttpRequest nettyRequest = (HttpRequest) e.getMessage();
        Channel channel = e.getChannel();

        if (file == null) {
            // file is null
            response.setStatus(HttpResponseStatus.NOT_FOUND);
            return;
        }

        // extract request map
        long fileSize = (Long) requestMap.get(CONTENT_LENGTH);
        String fileName = (String) requestMap.get(FILENAME);
        Date lastModified = (Date) requestMap.get(LAST_MODIFIED);

        if (!Strings.isNullOrEmpty(fileName) && lastModified != null) {
            // Cache validation using entity tag
            long lastModifiedMillis = lastModified.getTime();
            String contentType = (String) requestMap.get(CONTENT_TYPE);
            String ifNoneMatch = nettyRequest.getHeader("If-None-Match");
            // Any listed value equal to the file name, or "*", counts as a match and answers 304
            // without a body.
            if (ifNoneMatch != null && matchesEtag(ifNoneMatch, fileName)) {
                response.setHeader("ETag", fileName);
                response.setStatus(HttpResponseStatus.NOT_MODIFIED);
                return;
            }

            // Cache validation using last modified date
            long ifModifiedSince = getDateHeader(nettyRequest, "If-Modified-Since");
            // Header dates have one-second resolution, so the extra 1000 ms stops a date truncated
            // from the real modification time from looking older. This check runs only when
            // If-None-Match is absent.
            if (ifNoneMatch == null &&
                    ifModifiedSince != -1 && ifModifiedSince + 1000 > lastModifiedMillis) {
                response.setHeader("ETag", fileName);
                response.setStatus(HttpResponseStatus.NOT_MODIFIED);
                return;
            }
            // If-Match header processing
            String ifMatch = nettyRequest.getHeader("If-Match");
            if (ifMatch != null && !matchesEtag(ifMatch, fileName)) {
                response.setStatus(HttpResponseStatus.PRECONDITION_FAILED);
                return;
            }
            // If-Unmodified-Since header processing
            long ifUnmodifiedSince = getDateHeader(nettyRequest, "If-Unmodified-Since");
            // For example, with a modification time of 10500 ms, a header time of 9000 gives 10000
            // ≤ 10500 and fails with 412, while 10000 gives 11000 and passes.
            if (ifUnmodifiedSince != -1 && ifUnmodifiedSince + 1000 <= lastModifiedMillis) {
                response.setStatus(HttpResponseStatus.PRECONDITION_FAILED);
                return;
            }
            // HTTP Range handling: first, assume all content
            ByteRange full = new ByteRange(0, fileSize - 1, fileSize);
            List<ByteRange> ranges = new ArrayList<>();
            // HTTP byte range request processing
            String headerRange = nettyRequest.getHeader("Range");
            if (headerRange != null) {
                // only support "bytes" unit (byte ranges)
                String rangeRegex = "^bytes=\\d*-\\d*(,\\d*-\\d*)*$";
                if (!headerRange.matches(rangeRegex)) {
                    response.setHeader("Content-Range", "bytes */" + fileSize);
                    response.setStatus(HttpResponseStatus.REQUESTED_RANGE_NOT_SATISFIABLE);
                    return;
                }
                // if a range is out of date, serve the entire content
                String ifRange = nettyRequest.getHeader("If-Range");
                // Any If-Range value other than the file name leads to serving the whole file,
                // whether or not it parses as a date.
                if (ifRange != null && !ifRange.equals(fileName)) {
                    try {
                        long ifRangeTime = getDateHeader(nettyRequest, "If-Range");
                        if (ifRangeTime != -1) {
                            ranges.add(full);
                        }
                    } catch (IllegalArgumentException ignore) {
                        ranges.add(full);
                    }
                }
                // everything is OK
                if (ranges.isEmpty()) {
                    // substring(6) drops "bytes=", and each part is split at its dash into
                    // optional start and end values. For a 2000-byte file, "100-" becomes 100 to
                    // 1999, and "0-5000" is clipped to 0 to 1999.
                    for (String part : headerRange.substring(6).split(",")) {
                        // calculate the byte range
                        long start = parseRangeValue(part, 0, part.indexOf("-"));
                        long end = parseRangeValue(part, part.indexOf("-") + 1, part.length());
                        // A missing start means a suffix length. For example, "-500" on a
                        // 2000-byte file gives start 1500 and end 1999, and a suffix longer than
                        // the file starts at 0.
                        if (start == -1) {
                            // negative byte range: last 500 bytes, etc.
                            start = Math.max(0, fileSize - end);
                            end = fileSize - 1;
                        } else if (end == -1 || end > fileSize - 1) {
                            // unknown or overflow byte range: index to the last byte
                            end = fileSize - 1;
                        }

                        // For example, "bytes=-" on a 2000-byte file gives start 2001 and end
                        // 1999, and a start past the last byte does the same. Either case rejects
                        // the whole request with 416.
                        if (start > end) {
                            response.setHeader("Content-Range", "bytes */" + fileSize);
                            response.setStatus(HttpResponseStatus.REQUESTED_RANGE_NOT_SATISFIABLE);
                            return;
                        }

                        ranges.add(new ByteRange(start, end, fileSize));
                    }
                }
            }
            // Images always stay inline, and a missing content type becomes octet-stream and also
            // stays inline.
            String mimetype = INLINE;


            if (contentType == null) {
                contentType = "application/octet-stream";
            } else if (!contentType.startsWith("image")) {
                String accept = nettyRequest.getHeader("Accept");
                String contentDispositionMimeType = Settings.RECORD_RESPONSE_CONTENT_DISPOSITION_HEADER_VALUE.getValue();
                QueryStringDecoder decoderQuery = new QueryStringDecoder(nettyRequest.getUri());
                String uriPath = decoderQuery.getPath();
                // Under /client/records a configured disposition value from Settings takes
                // priority over the Accept header.
                if (uriPath.startsWith("/client/records") && contentDispositionMimeType != null) {
                    mimetype = contentDispositionMimeType;
                } else {
                    mimetype = accept != null && acceptsContentType(accept, contentType) ? INLINE : ATTACHMENT;
                }

            }

            // clear all headers
            response.clearHeaders();

            // These headers are set after clearHeaders, so anything the caller put on the response
            // earlier is gone. The file name serves as both the download name and the ETag.
            response.setHeader("Content-Disposition", mimetype + ";filename=\"" + fileName + "\"");
            response.setHeader("Accept-Ranges", "bytes");
            response.setHeader("ETag", fileName);
            setDateHeader(response, "Last-Modified", lastModifiedMillis);
            // Expires is always one week after the time of this response, independent of the
            // file's age.
            setDateHeader(response, "Expires", System.currentTimeMillis() + ONE_WEEK_MILLIS);

            RandomAccessFile cache = null;
            try {
                cache = new RandomAccessFile(file, "r");

                // The identity check catches the If-Range case that added full; a client range
                // covering the whole file is still answered as a single 206 part.
                if (ranges.isEmpty() || ranges.get(0) == full) {
                    // return a full request
                    response.setHeader("Content-Type", contentType);
                    writeRange(full, channel, cache, response);

                } else if (ranges.size() == 1) {
                    // return a single part of content
                    response.setHeader("Content-Type", contentType);
                    writePartialRange(ranges.get(0), channel, cache, response);
                } else {
                    // return multiple parts of content
                    response.setHeader("Content-Type", "multipart/byteranges; boundary=" + BOUNDARY);
                    response.setStatus(HttpResponseStatus.PARTIAL_CONTENT);
                    // The header goes out before the parts, and no Content-Length is set because
                    // the multipart body length isn't computed.
                    channel.write(response);
                    writeMultipart(ranges, channel, cache, contentType);
                }
            } catch (Exception ex) {
                log.warn("Fail to write file in http response: " + file.toString(), ex);
            }
        } else {
            // missing file name or modification date
            response.setStatus(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Leaves the status as it already is on the response, yet still sends a Content-Range covering
     * the whole file. The body is streamed after the header as chunks from range.start.
     */
    private static void writeRange(ByteRange range, Channel channel, RandomAccessFile file, HttpResponse response) throws IOException {
        response.setHeader("Content-Range", contentRangeHeader(range.start, range.end, range.total));
        response.setHeader("Content-Length", String.valueOf(range.length));
        channel.write(response);
        channel.write(new ChunkedFile(file, range.start, range.length, CHUNK_SIZE));
    }

    /**
     * Same as writeRange except for the 206 status, and is used when exactly one client range
     * applies.
     */
    private static void writePartialRange(ByteRange range, Channel channel, RandomAccessFile file, HttpResponse response) throws IOException {
        response.setHeader("Content-Range", contentRangeHeader(range.start, range.end, range.total));
        response.setHeader("Content-Length", String.valueOf(range.length));
        response.setStatus(HttpResponseStatus.PARTIAL_CONTENT);
        channel.write(response);
        channel.write(new ChunkedFile(file, range.start, range.length, CHUNK_SIZE));
    }

    /**
     * Each part gets a blank line, the boundary, its own Content-Type and Content-Range headers
     * and an empty line, then its bytes. The final close delimiter follows the last part.
     */
    private static void writeMultipart(List<ByteRange> ranges, Channel channel, RandomAccessFile file, String contentType) throws IOException {
        for (ByteRange range : ranges) {
            channel.write(ascii(CRLF));
            channel.write(ascii(BOUNDARY_DELIMITER + CRLF));
            channel.write(ascii("Content-Type: " + contentType + CRLF));
            channel.write(ascii("Content-Range: " + contentRangeHeader(range.start, range.end, range.total) + CRLF + CRLF));
            // Compared by identity with the last element; each range is a separate object, so only
            // the final part keeps the default close that releases the file.
            if (range == ranges.get(ranges.size() - 1)) {
                channel.write(new ChunkedFile(file, range.start, range.length, CHUNK_SIZE));
            } else {
                // the shared file stays open until the last part is written
                channel.write(new ChunkedFile(file, range.start, range.length, CHUNK_SIZE) {
                    @Override
                    public void close() {
                    }
                });
            }
        }
        channel.write(ascii(CRLF));
        channel.write(ascii(CLOSE_DELIMITER + CRLF));
    }

    private static ChannelBuffer ascii(String text) {
        return ChannelBuffers.copiedBuffer(text, CharsetUtil.US_ASCII);
    }

    private static String contentRangeHeader(long start, long end, long total) {
        return "bytes " + start + "-" + end + "/" + total;
    }

    private static void closeQuietly(Closeable obj) {
        if (obj != null) {
            try {
                obj.close();
            } catch (IOException e) {
            }
        }
    }


    private static boolean acceptsContentType(String accept, String contentType) {
        String[] types = accept.split("\\s*(,|;)\\s*");
        Arrays.sort(types);
        return Arrays.binarySearch(types, contentType) > -1
                || Arrays.binarySearch(types, contentType.replaceAll("/.*$", "/*")) > -1
                || Arrays.binarySearch(types, "*/*") > -1;
    }


    /**
     * Values are compared exactly as sent, including any surrounding quotes, and "*" matches any
     * file.
     */
    private static boolean matchesEtag(String match, String etag) {
        String[] matches = match.split("\\s*,\\s*");
        Arrays.sort(matches);
        return Arrays.binarySearch(matches, etag) > -1
                || Arrays.binarySearch(matches, "*") > -1;
    }


    /**
     * An empty side of the dash becomes -1, which serveFile reads as an open start or end. The
     * range regex guarantees that any non-empty side holds only digits.
     */
    private static long parseRangeValue(String range, int from, int to) {
        String value = range.substring(from, to);
        return value.length() > 0 ? Long.parseLong(value) : -1;
    }


    /**
     * Returns -1 only when the header is absent. A present value that matches none of the three
     * formats throws IllegalArgumentException instead of being ignored.
     */
    private static long getDateHeader(HttpRequest nettyRequest, String name) {
        String header = nettyRequest.getHeader(name);

        if (header == null) {
            return -1L;
        }

        for (String dateFormat : DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(dateFormat, Locale.US);
            format.setTimeZone(GMT);

            try {
                return format.parse(header).getTime();
            } catch (ParseException ignore) {
            }

        }

        throw new IllegalArgumentException("Cannot parse date value \""
                + header + "\" for \"" + name + "\" header");
    }


    private static void setDateHeader(HttpResponse response, String name, long millis) {
        // Always uses the first format in GMT with US day and month names, for example "Tue, 01
        // Jan 2030 00:00:00 GMT".
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                DATE_FORMATS[0], Locale.US);
        dateFormat.setTimeZone(GMT);
        response.setHeader(name, dateFormat.format(new Date(millis)));
    }

    /**
     * An inclusive byte span of a file holding total bytes; start 0 and end 499 give a length of
     * 500.
     */
    protected static class ByteRange {

        long start;
        long end;
        long length;
        long total;

        public ByteRange(long start, long end, long total) {
            this.start = start;
            this.end = end;
            this.length = end - start + 1;
            this.total = total;
        }
    }
}
