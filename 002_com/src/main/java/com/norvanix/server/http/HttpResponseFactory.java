/*
 * Builds every Netty HTTP response the server sends, all starting from statusResponse so they
 * share the same CORS, server, keep-alive and zero content-length headers. File responses load the
 * whole file into memory and add its length and probed MIME type. Error responses map known
 * exception types to status codes and carry a JSON body serialized by a shared Jackson mapper.
 * Callers write the returned response to a channel themselves.
 */
package com.norvanix.server.http;

import com.norvanix.rest.server.exception.AccessRestrictedException;
import com.norvanix.rest.server.exception.ConflictException;
import com.norvanix.rest.server.exception.IllegalArgumentsException;
import com.norvanix.rest.server.exception.NotFoundException;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseFactory {

    private static Logger log = LoggerFactory.getLogger(HttpResponseFactory.class.getSimpleName());
    private static ObjectMapper mapper = new ObjectMapper();

    static {
        // NON_NULL drops null entries from serialized maps, so an exception with no message yields
        // an error body with no "message" key.
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    public static HttpResponse okResponse() {
        return statusResponse(HttpResponseStatus.OK);
    }

    /**
     * Reads the file into one heap buffer sized by target.length() cast to int. On IOException the
     * catch builds an error response, and the branch after the try decides which response
     * survives.
     */
    public static HttpResponse fileResponse(File target, HttpResponseStatus status) {
        HttpResponse response = null;
        long length = 0;
        ByteBuffer binaryContent = null;
        String mimeType = null;
        try {
            try (FileChannel fc = FileChannel.open(target.toPath())) {
                length = target.length();
                binaryContent = ByteBuffer.allocate((int) length);
                fc.read(binaryContent);
                // Rewinding resets the buffer position to zero after the read so that
                // wrappedBuffer exposes the bytes from the start.
                binaryContent.rewind();
                mimeType = Files.probeContentType(target.toPath());
            }
        } catch (IOException e) {
            response = errorResponse(e, target.getPath());
        }
        // A non-null buffer means allocation happened, so a fresh status response replaces
        // anything the catch set, and Content-Length overwrites the zero from statusResponse.
        if (binaryContent != null) {
            response = statusResponse(status);
            response.setContent(ChannelBuffers.wrappedBuffer(binaryContent));
            if (mimeType != null) {
                response.setHeader(HttpHeaders.Names.CONTENT_TYPE, mimeType);
            }
            response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, length);
            response.setHeader(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, Settings.REST_ACCESS_CONTROL_ALLOW_ORIGIN.getValue());
        } else {
            // Here opening the file failed before the buffer existed, so response is the error
            // response from the catch; its status line is forced to 404 while its JSON body keeps
            // the code chosen in errorResponse.
            response.setStatus(HttpResponseStatus.NOT_FOUND);
        }
        return response;
    }

    /**
     * Only checks existence and returns an empty 200. A missing file throws NotFoundException into
     * the catch, which turns it into a 404 with a JSON body naming the path.
     */
    public static HttpResponse fileExistsResponse(File target, HttpRequest request) {
        try  {
            if (target.exists())  {
                HttpResponse response = statusResponse(HttpResponseStatus.OK);
                response.setHeader(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, Settings.REST_ACCESS_CONTROL_ALLOW_ORIGIN.getValue());
                return response;
            } else {
                throw new NotFoundException();
            }
        } catch (Exception ex) {
            return  errorResponse(ex, target.getPath());
        }
    }


    private static String contentTypeOf(File target) {
        String contentType = null;
        if (target.getName().endsWith(".js"))
            contentType = "application/x-javascript" ;
        else if (target.getName().endsWith(".CSS"))
            contentType = "text/css" ;
        else if (target.getName().endsWith(".SWF"))
            contentType = "application/x-shockwave-flash" ;
        else if (target.getName().endsWith(".XML"))
            contentType = "application/xml" ;
        else if (target.getName().endsWith(".mp4"))
            contentType = "video/mp4" ;

        if (null == contentType)
            try {
                contentType = Files.probeContentType(target.toPath());
            } catch (Exception e) {
                //OK lets go to plan B
            }
        if (null == contentType)
            contentType = URLConnection.guessContentTypeFromName(target.getName());
        if (null == contentType)
            contentType = "application/octet-stream";
        return contentType ;        
    }

    public static HttpResponse redirectResponse(String path) {
        HttpResponse response = statusResponse(HttpResponseStatus.FOUND);
        response.addHeader(HttpHeaders.Names.LOCATION, path);
        return response;
    }

    /**
     * Each branch maps one exception type to its status; anything else, checked exceptions and
     * IOExceptions included, becomes 500. For example, a ConflictException gives 409 with reason
     * "Conflict".
     */
    public static HttpResponse errorResponse(Throwable cause, String targetPath) {
        HttpResponse response;
        if (cause instanceof NotFoundException) {
            response = statusResponse(HttpResponseStatus.NOT_FOUND);
        } else if (cause instanceof ConflictException) {
            response = statusResponse(HttpResponseStatus.CONFLICT);
        } else if (cause instanceof IllegalArgumentsException) {
            response = statusResponse(HttpResponseStatus.BAD_REQUEST);
        } else if (cause instanceof AccessRestrictedException) {
            response = statusResponse(HttpResponseStatus.FORBIDDEN);
        } else {
            response = statusResponse(HttpResponseStatus.INTERNAL_SERVER_ERROR);
        }

        // If serialization fails, the response is still returned with the status set, an empty
        // body and the Content-Length of zero set by statusResponse.
        try {
            byte[] bytes = mapper.writeValueAsBytes(errorBody(response.getStatus().getCode(),
                    response.getStatus().getReasonPhrase(),
                    cause.getClass().getName(),
                    cause.getMessage(),
                    targetPath));
            response.setContent(ChannelBuffers.wrappedBuffer(bytes));
            response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, bytes.length);
        } catch (IOException e) {
            log.error("Could not set content for error response",e);
        }

        return response;
    }

    /**
     * Every response starts here with Content-Length 0, so a caller that adds a body must reset
     * that header, as fileResponse and errorResponse do.
     */
    public static HttpResponse statusResponse(HttpResponseStatus status) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
                status);
        response.setHeader(HttpHeaders.Names.ACCESS_CONTROL_ALLOW_ORIGIN, Settings.REST_ACCESS_CONTROL_ALLOW_ORIGIN.getValue());
        response.setHeader(HttpHeaders.Names.SERVER, "Norvanix/5.2");
        response.setHeader(HttpHeaders.Names.CONNECTION, "Keep-Alive");
        response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, 0);
        return response;
    }

    /**
     * The timestamp is milliseconds since the epoch taken when the body is built, and the status
     * field repeats the numeric code of the response.
     */
    private static Map<String, Object> errorBody(int code, String httpStatusReason, String exceptionClass, String message, String path) {
        Map<String, Object> errorBody = new HashMap<>();
        errorBody.put("timestamp", (new Date()).getTime());
        errorBody.put("status", code);
        errorBody.put("error", httpStatusReason);
        errorBody.put("exception", exceptionClass);
        errorBody.put("message", message);
        errorBody.put("path", path);
        return errorBody;
    }


}
