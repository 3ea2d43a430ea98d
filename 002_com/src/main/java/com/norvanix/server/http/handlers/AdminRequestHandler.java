/*
 * Serves the admin web UI and its JSON API over Netty: process() checks the token cookie, then
 * sends a request to the REST dispatcher, the certificate upload path or static file serving.
 * Until the licence is active, pages fall back to the activation page and only the
 * licence-activation API answers. After that, calls must carry basic-auth credentials or a token
 * cookie. REST calls are matched by reflection to RestAdminController methods whose RestMapping
 * value equals the path. Responses refresh the token, user and version cookies that the pages
 * read.
 */
package com.norvanix.server.http.handlers;

import com.norvanix.rest.server.RestMapping;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.commons.model.User;
import com.norvanix.server.http.FileResponder;
import com.norvanix.server.http.HttpResponseFactory;
import com.norvanix.server.http.web.Path;
import com.norvanix.server.http.web.WebUser;
import com.norvanix.server.http.web.controller.CertificateController;
import com.norvanix.server.http.web.rest.RestAdminController;
import com.norvanix.server.http.web.service.TokenService;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.Cookie;
import org.jboss.netty.handler.codec.http.CookieDecoder;
import org.jboss.netty.handler.codec.http.CookieEncoder;
import org.jboss.netty.handler.codec.http.DefaultCookie;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import org.jboss.netty.handler.codec.http.multipart.FileUpload;
import org.jboss.netty.handler.codec.http.multipart.HttpDataFactory;
import org.jboss.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import org.jboss.netty.handler.codec.http.multipart.InterfaceHttpData;
import org.jboss.netty.util.CharsetUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin UI request handler
 *
 */
public class AdminRequestHandler extends AbstractRequestHandler {

    private static final Logger log = LoggerFactory.getLogger("AdminRequestHandler");

    /**
     * Static, so every handler instance shares one certificate controller for uploads.
     */
    private static final CertificateController certificateController = new CertificateController();

    /**
     * Both prefixes are compared with the path after the first seven characters, e.g.
     * "/admin/api/x" becomes "api/x".
     */
    private static String API = "api";
    private static String UPLOAD = "upload";
    private static String COOKIE_TOKEN = "wcs_token";
    private static String COOKIE_USER = "wcs_user";
    private static String COOKIE_WCS_VERSION = "wcs_version";
    /**
     * Value that sendRedirect writes into the token cookie when clearing it; process() treats it
     * as no token at all.
     */
    private static String COOKIE_TOKEN_DELETED = "deleted";
    private static String REST_API_LICENSE_ACTIVATE = "/api/license/activate";
    private static String HTML_EXTENSION = ".html";

    private final RestAdminController controller = new RestAdminController();

    @Override
    public void process(String uri, MessageEvent e) {
        HttpRequest request = (HttpRequest) e.getMessage();
        // Drops the seven-character prefix, so "/admin/login.html" gives "login.html" and
        // "/admin/" gives "".
        String params = uri.substring(7);

        String token = getCookie(request, COOKIE_TOKEN);

        if(COOKIE_TOKEN_DELETED.equals(token)) {
            token = null;
        }

        // Only a token that is present and not "deleted" is checked; one that fails to decrypt or
        // has expired clears the cookie and sends the browser to the login page before any routing
        // happens.
        if (token != null) {
            if (!verifyToken(token)) {
                sendRedirect(e);
                return;
            }
        }

        //API Request
        if (params.startsWith(API)) {
            processRestRequest(uri, e, request, token);
            return;
        } else if (params.startsWith(UPLOAD)) {
            processUploadedFiles(uri, e);
            return;
        }

        // Anything that is neither API nor upload is served as a file from the admin directory.
        processFileRequest(params, e);
    }

    /**
     * Clears the token cookie (max-age 0, path "/") and redirects to /admin/login.html on the host
     * the client named.
     */
    private void sendRedirect(MessageEvent e) {
        HttpRequest request = (HttpRequest) e.getMessage();
        Cookie c = new DefaultCookie(COOKIE_TOKEN, "deleted");
        c.setPath("/");
        c.setDiscard(true);
        c.setMaxAge(0);
        CookieEncoder cookieEncoder = new CookieEncoder(true);
        cookieEncoder.addCookie(c);
        InetSocketAddress localAddr = (InetSocketAddress) e.getChannel().getLocalAddress();
        String prefix;
        // The scheme comes from the port the request arrived on: the configured HTTP port gives
        // http, any other port gives https.
        if (Settings.HTTP_PORT.getValue() == localAddr.getPort()) {
            prefix = "http://";
        } else {
            prefix = "https://";
        }
        HttpResponse response = HttpResponseFactory.redirectResponse(prefix + request.getHeader("Host") + "/admin/" + "login.html");
        response.addHeader(HttpHeaders.Names.SET_COOKIE, cookieEncoder.encode());
        e.getChannel().write(response);
    }

    private void processFileRequest(String uri, MessageEvent e) {
        HttpRequest request = (HttpRequest) e.getMessage();
        String token = getCookie(request, COOKIE_TOKEN);
        FileResponder.sendFile(navigateToPage(uri, token), e);
    }

    /**
     * Only wraps getFile, reading the token again from the cookie passed in.
     */
    private File navigateToPage(String uri, String token) {
        return getFile(uri, token);
    }

    private File getFile(String uri, String token) {
        // Before activation every HTML page and the bare "/admin/" path show the activation page,
        // while other assets under the admin directory are still served.
        if(!Server.licenseManager.isLicenseActivated()) {
            if (uri.endsWith(HTML_EXTENSION) || Strings.isNullOrEmpty(uri)) {
                return new File(Path.ACTIVATION_PAGE);
            }
            File adminFile = new File(Path.ADMIN_DIR + uri);
            return validateReturnedFile(adminFile) ? adminFile : new File(Path.NOT_FOUND_PAGE);
        }

        if (Strings.isNullOrEmpty(uri)) {
            return new File(Path.LOGIN_PAGE);
        }

        File returnPage = null;

        if (verifyToken(token)) {
            returnPage = new File(Path.ADMIN_DIR + uri);
        }

        // With no valid token, HTML requests go to the login page but non-HTML files such as
        // scripts and styles are served anyway, so the login page can load its assets.
        if (returnPage == null) {
            returnPage = uri.endsWith(HTML_EXTENSION) ? new File(Path.LOGIN_PAGE) : new File(Path.ADMIN_DIR + uri);
        }

        return validateReturnedFile(returnPage) ? returnPage : new File(Path.NOT_FOUND_PAGE);
    }

    /**
     * Verify file is allowed
     */
    private boolean validateReturnedFile(File file) {
        // Normalising the absolute path removes "." and ".." segments before the prefix test, so
        // "../x" resolves outside ADMIN_DIR and getFile serves the not-found page instead.
        String admPath = file.getAbsoluteFile().toPath().normalize().toString();
        return admPath.startsWith(Path.ADMIN_DIR);
    }

    private void processRestRequest(String uri, MessageEvent e, HttpRequest request, String token) {
        if (log.isDebugEnabled()) {
            log.debug("REST request " + uri);
        }

        if(!Server.licenseManager.isLicenseActivated()) {
            // substring(6) keeps the leading slash, e.g. "/admin/api/license/activate" gives
            // "/api/license/activate", the same form compared with RestMapping values below.
            boolean licenseActivateApi = uri.substring(6).equals(REST_API_LICENSE_ACTIVATE);
            if(!licenseActivateApi) {
                // Before activation any other API call gets 503 and the connection is closed.
                HttpResponse serviceUnavailableResponse = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.SERVICE_UNAVAILABLE);
                e.getChannel().write(serviceUnavailableResponse).addListener(ChannelFutureListener.CLOSE);
                return;
            }
        }
        else {
            // A non-null token here has already passed verifyToken in process(), so only its
            // presence is tested.
            if (!(basicAuthentication(e) || token != null)) {
                sendAuthResponse(e);
                return;
            }
        }

        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

        Object result = null;
        String content = request.getContent().toString(CharsetUtil.UTF_8);
        HashMap<String, String> params = new HashMap<String, String>();

        try {
            if (!Strings.isNullOrEmpty(content)) {
                // The JSON body becomes the parameter map handed to the controller method; an
                // empty body leaves the map empty.
                params = objectMapper.readValue(request.getContent().toString(CharsetUtil.UTF_8), HashMap.class);
            }

            // The username comes from the first source available: the User attached to the
            // channel, then the token subject (only if the body gave none), then the built-in
            // admin name before activation.
            if (e.getChannel().getAttachment() != null) {
                User user = (User) e.getChannel().getAttachment();
                params.put("username", user.getUsername());
            } else if (token != null) {
                if (!params.containsKey("username")) {
                    params.put("username", TokenService.getInstance().decryptToken(token).getSubject());
                }
            }
            else if(!Server.licenseManager.isLicenseActivated()) {
                params.put("username", WebUser.admin.toString());
            }

            // Every declared method whose mapping equals the path is invoked with the parameter
            // map; if several match, the last result wins. A path with no match leaves result
            // null.
            for (Method m : RestAdminController.class.getDeclaredMethods()) {
                if (m.isAnnotationPresent(RestMapping.class) && m.getAnnotation(RestMapping.class).value().equals(uri.substring(6))) {
                    result = m.invoke(controller, params);
                }
            }

            response.setHeader(HttpHeaders.Names.CONTENT_TYPE, "application/json");

            // A null result still answers 200 with a JSON content type but no body.
            if (result != null) {
                byte[] resultBytes = objectMapper.writeValueAsBytes(result);
                response.setContent(ChannelBuffers.wrappedBuffer(resultBytes));
                response.setStatus(HttpResponseStatus.OK);
                response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, resultBytes.length);
            }

            // A caller with no token cookie, such as one using basic auth, gets a new token for
            // the resolved username; if token creation fails, getToken returns "" and that empty
            // value is set.
            if (Strings.isNullOrEmpty(token)) {
                token = getToken(params.get("username"));
                setCookie(COOKIE_TOKEN, token, response);
            }

            if (Strings.isNullOrEmpty(getCookie(request, COOKIE_USER)) || !getCookie(request, COOKIE_USER).equals(params.get("username"))) {
                setCookie(COOKIE_USER, params.get("username"), response);
            }

            // Version string combines the part of the client version before its first "-" with the
            // server version, e.g. client "2.5-b7" and server "1.0" give "v.2.5-1.0".
            String version = "v." + Config.getInstance().getClientVersion().split("-")[0]+ "-" + Config.getInstance().getVersion();

            if(Strings.isNullOrEmpty(getCookie(request, COOKIE_WCS_VERSION)) || !version.equals(getCookie(request, COOKIE_WCS_VERSION))) {
                setCookie(COOKIE_WCS_VERSION, version, response);
            }

            // Success responses leave the connection open, unlike the error paths, which close it.
            e.getChannel().write(response);
        } catch (Exception ex) {
            log.error("Exception: ", ex);
            sendInternalErrorResponse(e, ex.getMessage());
        }
    }

    /**
     * Returns the value of the first cookie with the given name, or null when there is no Cookie
     * header or no such cookie.
     */
    private String getCookie(HttpRequest request, String name) {
        String cookieString = request.getHeader(HttpHeaders.Names.COOKIE);
        if (cookieString != null) {
            Set<Cookie> cookies = new CookieDecoder().decode(cookieString);
            Iterator it = cookies.iterator();

            while (it.hasNext()) {
                Cookie cookie = (Cookie) it.next();

                if (cookie.getName().equals(name)) {
                    return cookie.getValue();
                }
            }
        }

        return null;
    }

    /**
     * httpOnly is off so page scripts can read these cookies; each call adds its own Set-Cookie
     * header, so several cookies can go on one response.
     */
    private void setCookie(String name, String value, HttpResponse response) {
        Cookie c = new DefaultCookie(name, value);
        c.setPath("/");
        c.setHttpOnly(false);
        CookieEncoder cookieEncoder = new CookieEncoder(true);
        cookieEncoder.addCookie(c);
        response.addHeader(HttpHeaders.Names.SET_COOKIE, cookieEncoder.encode());
    }

    private void processUploadedFiles(String uri, MessageEvent e) {
        final HttpDataFactory httpDataFactory = new DefaultHttpDataFactory(false);
        final HttpRequest nettyRequest = (HttpRequest) e.getMessage();
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

        String token = getCookie(nettyRequest, COOKIE_TOKEN);

        // Without a token cookie, only a basic-auth login as "restAdmin" may upload: other users
        // get 403, and failed authentication gets 401.
        if (token == null) {
            if (basicAuthentication(e)) {
                User u = (User) e.getChannel().getAttachment();
                if (!"restAdmin".equals(u.getUsername())) {
                    response.setStatus(HttpResponseStatus.FORBIDDEN);
                    e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                    return;
                }
            } else {
                sendAuthResponse(e);
                return;
            }
        } else {
            String username = null;
            try {
                username = TokenService.getInstance().decryptToken(token).getSubject();
            } catch (Exception ex) {
                // a cookie that is no token of this server (e.g. "deleted") names no user
            }
            // With a token cookie, only a token whose subject is "admin" may upload; any other
            // subject gets 403.
            if (!"admin".equals(username)) {
                response.setStatus(HttpResponseStatus.FORBIDDEN);
                e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
                return;
            }
        }

        // Only the two upload endpoints are accepted, each setting the certificate type passed on;
        // any other path gets 404.
        String path = uri.substring(7);
        String type;
        if (path.equals("upload_public_certificates")) {
            type = "public";
        } else if (path.equals("upload_private_key")) {
            type = "private";
        } else {
            response.setStatus(HttpResponseStatus.NOT_FOUND);
            e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
            return;
        }

        String fileName = null;
        try {
            // The data factory was built with disk storage off, so the decoder keeps uploaded
            // parts in memory.
            HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(httpDataFactory, nettyRequest);
            if (decoder.getBodyHttpDatas().isEmpty()) {
                sendInternalErrorResponse(e, "No files were uploaded");
                return;
            }
            // Only FileUpload parts reach the controller; other form fields are skipped. The
            // length passed is the whole request's Content-Length, not the size of the part.
            while (decoder.hasNext()) {
                InterfaceHttpData data = decoder.next();
                if (data != null) {
                    switch (data.getHttpDataType()) {
                        case FileUpload:
                            FileUpload fileUpload = (FileUpload) data;
                            fileName = fileUpload.getFilename();
                            final InputStream inputStream = new ChannelBufferInputStream(fileUpload.getChannelBuffer());
                            certificateController.upload(type, fileUpload.getFilename(), inputStream, (int) HttpHeaders.getContentLength(nettyRequest));
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Exception: ", ex);
            sendInternalErrorResponse(e, ex.getMessage());
            return;
        }

        // The message names the last file part processed.
        String info = fileName + " has been uploaded";
        writeResponse(e, "{\n" +
                "\"status\":" + "\"success\",\n" +
                "\"info\":\"" + info + "\"\n}","application/json");
    }

    /**
     * Creates and encrypts a new token for the user; on failure it logs and returns an empty
     * string.
     */
    private String getToken(String username) {
        String encryptedToken = "";
        try {
            TokenService.Token token = TokenService.getInstance().newToken(username);
            encryptedToken = TokenService.getInstance().encryptToken(token);
        } catch (Exception e) {
            log.error("Exception ", e);
        }

        return encryptedToken;
    }

    private boolean verifyToken(String u) {
        if (log.isDebugEnabled()) {
            log.debug("verify token - " + u);
        }

        if(!Strings.isNullOrEmpty(u)) {
            long expire = 0;
            try {
                TokenService.Token token = TokenService.getInstance().decryptToken(u);
                expire = token.getExpire().getTime();

                if (log.isDebugEnabled()) {
                    log.debug("token expiration time " + new Date(expire));
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Token verification exception ", e);
                }

                return false;
            }
            // Expiry is inclusive: a token is still valid in the millisecond equal to its expire
            // time.
            return System.currentTimeMillis() <= expire;
        }

        return false;
    }

    private void sendAuthResponse(MessageEvent e) {
        // 401 response built by the base class; the connection closes after writing.
        HttpResponse response = newUnauthorizedResponse();
        e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
    }

    private void sendInternalErrorResponse(MessageEvent e, Object errorMessage) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.INTERNAL_SERVER_ERROR);

        byte[] resultBytes = new byte[0];
        try {
            // The message is written as JSON, so a plain string arrives quoted; if serialising
            // fails the 500 goes out with an empty body.
            resultBytes = objectMapper.writeValueAsBytes(errorMessage);
        } catch (IOException ex) {
            log.error("Exception ", ex);
        }

        response.setContent(ChannelBuffers.wrappedBuffer(resultBytes));
        e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
    }
}
