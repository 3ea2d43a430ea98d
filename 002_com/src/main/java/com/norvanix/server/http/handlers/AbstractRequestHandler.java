/*
 * Provides shared HTTP plumbing for Netty 3 request handlers. The three process overloads do
 * nothing, so a subclass overrides only the one its routing calls. writeResponse sends a 200 reply
 * and then closes the connection, while newUnauthorizedResponse builds a 401 challenge for the
 * caller to send. basicAuthentication checks HTTP Basic credentials against UserService and, on
 * success, stores the User on the channel. The static block configures one Jackson mapper, shared
 * by every handler, so that it leaves out null fields.
 */
package com.norvanix.server.http.handlers;

import com.norvanix.persistence.service.UserService;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.model.User;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractRequestHandler implements IRequestHandler {

    /**
     * Subclasses that declare their own static log hide this one; ActionRequestHandler does.
     */
    protected static Logger log = LoggerFactory.getLogger("AbstractRequestHandler");
    /**
     * Public, static and mutable, so any change to its settings affects every handler that
     * serializes with it.
     */
    public static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Sent in WWW-Authenticate on 401 replies, so the client retries with Basic credentials.
     */
    private static String WWW_REALM = "Basic realm=\"WCS Realm\" charset=\"UTF-8\"";
    /**
     * The Authorization header must begin with this exact, case-sensitive text.
     */
    private static String AUTH_SCHEME_NAME = "Basic";

    static {
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    @Override
    public void process(String path, MessageEvent e) {
    }

    @Override
    public void process(Map<String, List<String>> path, MessageEvent e) {
    }

    @Override
    public void process(String command, Map<String, List<String>> path, MessageEvent e) {
    }

    /**
     * Always answers 200 OK, whatever the body says, and closes the channel after the write, so
     * each connection carries one reply.
     */
    void writeResponse(MessageEvent e, String contentBody, String contentType) {
        if (log.isDebugEnabled()) {
            log.debug("writeResponse contentType: " + contentType + "\ncontent:\n" + contentBody);
        }

       HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
       response.setContent(ChannelBuffers.copiedBuffer(contentBody, CharsetUtil.UTF_8));
       response.setHeader(HttpHeaders.Names.CONTENT_TYPE, contentType);
       // Counts UTF-8 bytes, not characters: a body of "é" is one char but two bytes, so the
       // header says 2, which matches the copied buffer.
       response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, contentBody.getBytes(CharsetUtil.UTF_8).length);

        // Exact string match: "application/json; charset=UTF-8" gets no CORS header. An empty
        // setting also suppresses the header for the three listed types.
        if((contentType.equals("application/json") || contentType.equals("text/xml") || contentType.equals("text/plain")) && !Settings.LOAD_BALANCING_ACAO_HEADER.getValue().equals("")){
            // Access-Control-Allow-Origin can be: '*', exact origin or empty string for not setting header
            response.setHeader("Access-Control-Allow-Origin", Settings.LOAD_BALANCING_ACAO_HEADER.getValue());
        }

        // The write is asynchronous; the CLOSE listener waits until it completes, so the body is
        // not cut off.
        ChannelFuture future = e.getChannel().write(response);
        future.addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Carries no body, and the caller must write and close it.
     */
    HttpResponse newUnauthorizedResponse() {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED);
        response.addHeader(HttpHeaders.Names.WWW_AUTHENTICATE, WWW_REALM);
        return response;
    }

    /**
     * Returns false when the header is absent, does not start with "Basic", or decodes to text
     * without a colon; otherwise the result is UserService's verdict. The message must be an
     * HttpRequest, or the cast throws ClassCastException.
     */
    boolean basicAuthentication(MessageEvent e) {

        //Get the message
        HttpRequest request = (HttpRequest) e.getMessage();

        //Get the Authorization header
        String auth = request.getHeader("Authorization");

        boolean auhtentificatedOk = false;

        //Check if the Authorization header is correct
        if (auth != null && auth.indexOf(AUTH_SCHEME_NAME) == 0) {

            //Get the credentials string after "Basic"
            String usernameAndPassword = new String(Base64.decodeBase64(auth.replaceAll(AUTH_SCHEME_NAME, "")));

            //Split the username and password; the password may itself contain ':'
            String[] usernameAndPasswordArr = usernameAndPassword.split(":", 2);
            // Splitting with limit 2 keeps later colons in the password: "user:pa:ss" gives "user"
            // and "pa:ss"; text with no colon gives one part and is rejected here.
            if (usernameAndPasswordArr.length < 2) {
                return false;
            }

            String username = usernameAndPasswordArr[0];
            String password = usernameAndPasswordArr[1];

            auhtentificatedOk = UserService.getInstance().authenticate(username, password);

            if (auhtentificatedOk) {
                // Later code on the same channel can read the authenticated User from the
                // attachment.
                User user = UserService.getInstance().get(username);
                e.getChannel().setAttachment(user);
            }
        }

        return auhtentificatedOk;
    }

    /** True when the file, resolved, lies inside the given folder. */
    protected static boolean isInside(File file, String dir) {
        // The separator appended to the root stops a sibling such as /data/app2 from matching
        // /data/app, and the folder itself does not count as inside. Canonical paths resolve ".."
        // and symbolic links, so /data/app/../etc is compared as /data/etc. Any IOException is
        // treated as outside.
        try {
            String root = new File(dir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException ex) {
            return false;
        }
    }
}
