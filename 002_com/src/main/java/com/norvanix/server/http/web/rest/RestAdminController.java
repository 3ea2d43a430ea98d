/*
 * Serves the admin web API under /admin: login checks, password change, license info and
 * activation, certificate info and reset, and links to demo pages. Each handler gets the parsed
 * request body as a map and reads fields such as username, password, license or demo from it. It
 * then calls the user, license, certificate or shared-link service and wraps the outcome with
 * RestResponseFactory. Several handlers decide permission from the username sent in the body,
 * refusing the demo account or allowing only the admin account. The static demo table maps demo
 * names to page paths, which become shared-link paths when the demo user is missing or inactive.
 */
package com.norvanix.server.http.web.rest;

import com.norvanix.persistence.service.UserService;
import com.norvanix.rest.server.RestMapping;
import com.norvanix.server.Server;
import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.commons.api.license.exception.DeactivationException;
import com.norvanix.server.commons.model.User;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.http.web.JsonResponse;
import com.norvanix.server.http.web.WebUser;
import com.norvanix.server.http.web.controller.CertificateController;
import com.norvanix.server.http.web.service.SharedLinkService;
import com.google.common.base.Strings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RestMapping(value = "/admin")
public class RestAdminController {
    private static Logger log = LoggerFactory.getLogger(RestAdminController.class);
    /**
     * Configured once in the static block to leave out null properties when writing; here it turns
     * login request bodies into User objects.
     */
    private static ObjectMapper objectMapper;
    /**
     * Keys are the demo names clients send in the "demo" field; values are page paths under
     * /client2 that the demo-link handlers return as they are or rewrite into /shared paths.
     */
    private static Map<String, String> demoMap = new HashMap<>();

    static {
        objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);

        demoMap.put("demo/2players", "/client2/examples/demo/streaming/2players/2players.html");
        demoMap.put("demo/stream-recording", "/client2/examples/demo/streaming/stream_recording/recording.html");
        demoMap.put("demo/several-streams-recording", "/client2/examples/demo/streaming/several_streams_recording/several_streams_recording.html");
        demoMap.put("demo/streamer", "/client2/examples/demo/streaming/streamer/streamer.html");
        demoMap.put("demo/two-way-streaming", "/client2/examples/demo/streaming/two_way_streaming/two_way_streaming.html");
        demoMap.put("demo/screen-sharing", "/client2/examples/demo/streaming/screen-sharing/screen-sharing.html");
        demoMap.put("demo/embed-player", "/client2/examples/demo/streaming/embed_player/sample.html");
        demoMap.put("demo/player", "/client2/examples/demo/streaming/player/player.html");
        demoMap.put("demo/media-devices", "/client2/examples/demo/streaming/media_devices_manager/media_device_manager.html");
        demoMap.put("demo/conference", "/client2/examples/demo/streaming/conference/conference.html");
        demoMap.put("demo/mcu_client", "/client2/examples/demo/streaming/mcu_client/mcu_client.html");
        demoMap.put("demo/video-chat", "/client2/examples/demo/streaming/video-chat/video-chat.html");
        demoMap.put("demo/video-chat-and-screen-sharing", "/client2/examples/demo/streaming/video-chat-and-screen-sharing/video-chat-and-screen-sharing.html");
        demoMap.put("demo/flash-streaming", "/client2/examples/demo/streaming/flash_client/streaming.html");
        demoMap.put("demo/flash-video-chat", "/client2/examples/demo/streaming/flash_client/chat.html");
        demoMap.put("demo/hls-player", "/client2/examples/demo/streaming/hls-player/hls-player.html");
        demoMap.put("demo/hls-js-player", "/client2/examples/demo/streaming/hls-js-player/hls-js-player.html");
        demoMap.put("demo/hls-native", "/client2/examples/demo/streaming/hls-native/hls-native.html");
        demoMap.put("demo/firewall-traversal-streaming", "/client2/examples/demo/streaming/firewall-traversal-streaming/firewall-traversal-streaming.html");
        demoMap.put("demo/webrtc-as-rtmp-republishing", "/client2/examples/demo/streaming/webrtc-as-rtmp-republishing/webrtc-as-rtmp-republishing.html");
        demoMap.put("demo/stream-snapshot", "/client2/examples/demo/streaming/stream-snapshot/stream-snapshot.html");
        demoMap.put("demo/stream-local-snapshot", "/client2/examples/demo/streaming/stream-local-snapshot/stream-local-snapshot.html");
        demoMap.put("demo/stream-diagnostic", "/client2/examples/demo/streaming/stream-diagnostic/stream-diagnostic.html");
        demoMap.put("demo/console", "/client2/examples/demo/streaming/console/console.html");
        demoMap.put("demo/canvas-streaming", "/client2/examples/demo/streaming/canvas_streaming/canvas_streaming.html");
        demoMap.put("demo/stream-filter", "/client2/examples/demo/streaming/stream_filter/stream_filter.html");
        demoMap.put("demo/phone", "/client2/examples/demo/sip/phone/phone.html");
        demoMap.put("demo/phone-video", "/client2/examples/demo/sip/phone-video/phone-video.html");
        demoMap.put("demo/phone-ui", "/client2/examples/demo/sip/phone-ui/Phone.html");
        demoMap.put("demo/click-to-call", "/client2/examples/demo/sip/click-to-call/click-to-call.html");
        demoMap.put("demo/sip-as-rtmp", "/client2/examples/demo/sip/sip-as-rtmp/sip-as-rtmp.html");
        demoMap.put("demo/sip-as-rtmp-2", "/client2/examples/demo/sip/sip-as-rtmp-2/sip-as-rtmp-2.html");
        demoMap.put("demo/sip-as-rtmp-3", "/client2/examples/demo/sip/sip-as-rtmp-3/sip-as-rtmp-3.html");
        demoMap.put("demo/sip-as-rtmp-4", "/client2/examples/demo/sip/sip-as-rtmp-4/sip-as-rtmp-4.html");
    }

    @RestMapping(value = "/api/login")
    public JsonResponse login(Map<String, Object> requestBody) {
        // The request map is converted straight into a User, so the body's username and password
        // fields fill the User's properties.
        User loginUser = objectMapper.convertValue(requestBody, User.class);
        // The user must exist before authentication is tried; an unknown username falls through to
        // the same Forbidden reply as a wrong password or an inactive account.
        if (UserService.getInstance().get(loginUser.getUsername()) != null) {
            boolean authenticate = UserService.getInstance().authenticate(loginUser.getUsername(), loginUser.getPassword());
            boolean isActive = UserService.getInstance().get(loginUser.getUsername()).isActive();
            HashMap res = new HashMap();
            if (authenticate && isActive) {
                // On success the data tells the client to redirect to demo.html rather than
                // carrying any token.
                res.put("to", "demo.html");
                res.put("redirect", true);
                return RestResponseFactory.getSuccessResponse(res);
            }
        }
        return RestResponseFactory.getFailedResponse(RestResponseMessage.FORBIDDEN);
    }

    @RestMapping(value = "/api/logout")
    public JsonResponse logout(Map<String, Object> requestBody) {
        // Returns success with neither data nor message; this method changes no server state.
        return RestResponseFactory.getSuccessResponse();
    }

    @RestMapping(value = "/api/user/change_password")
    public JsonResponse changePassword(Map<String, Object> requestBody) {
        // The username string goes through WebUser.valueOf, and all three fields must be non-empty
        // before anything else is checked.
        WebUser username = WebUser.valueOf((String) requestBody.get("username"));
        String password = (String) requestBody.get("password");
        String newPassword = (String) requestBody.get("newPassword");
        if (!Strings.isNullOrEmpty(username.toString()) && !Strings.isNullOrEmpty(password) && !Strings.isNullOrEmpty(newPassword)) {
            // The demo check comes before authentication, so the demo account's password is
            // refused even when the old password is right.
            if (!username.equals(WebUser.demo)) {
                if (UserService.getInstance().authenticate(username.toString(), password)) {
                    // The update receives a User built from only the username and the new
                    // password.
                    User user = new User(username.toString(), newPassword);
                    UserService.getInstance().update(user);
                    return RestResponseFactory.getSuccessResponse(RestResponseMessage.PASSWORD_UPDATED);
                } else {
                    return RestResponseFactory.getFailedResponse(RestResponseMessage.WRONG_USERNAME_OR_PASSWORD);
                }
            } else {
                return RestResponseFactory.getFailedResponse(RestResponseMessage.OPERATION_NOT_PERMITTED);
            }
        }
        // Reached when any of username, password or newPassword is null or empty.
        return RestResponseFactory.getFailedResponse(RestResponseMessage.PASSWORD_UPDATE_FAILED);
    }

    @RestMapping(value = "/api/license/info")
    public JsonResponse getLicenseInfo(Map<String, Object> requestBody) {
        HashMap res = new HashMap();
        // Activation data is read whether or not a license is active; only the activated flag
        // decides what reaches the reply.
        boolean licenseActivated = Server.licenseManager.isLicenseActivated();
        String number = Server.licenseManager.getActivationData().getLicenseNumber();
        String type = Server.licenseManager.getActivationData().getLicenseType();
        Date date = Server.licenseManager.getActivationData().getExpirationDate();
        HashMap licenseMap = new HashMap();
        WebUser username = WebUser.valueOf((String) requestBody.get("username"));
        // A demo caller sees the masked number, while any other user sees it in full.
        if (username.equals(WebUser.demo))
            number = hideLicenseNumber(number);
        licenseMap.put("activated", licenseActivated);
        // Number, type and date appear only when activated, so an inactive server replies with
        // license {activated: false} alone.
        if (licenseActivated) {
            licenseMap.put("number", number);
            licenseMap.put("type", type);
            licenseMap.put("date", Utils.dateAsString(date));
        }
        res.put("license", licenseMap);
        return RestResponseFactory.getSuccessResponse(res);
    }

    // Masks every alphanumeric character except the last six
    private String hideLicenseNumber(String number) {
        // For "ABCD-EFGH-123456" the first part "ABCD-EFGH-" becomes "****-****-" because hyphens
        // are not alphanumeric, giving "****-****-123456".
        int lastNumbers = 6;
        String firstPart = number.substring(0, number.length() - lastNumbers);
        String lastPart = number.substring(number.length() - lastNumbers);
        firstPart = firstPart.replaceAll("[a-zA-Z0-9]", "*");
        return firstPart.concat(lastPart);
    }

    @RestMapping(value = "/api/license/deactivate")
    public JsonResponse deactivateLicense(Map<String, Object> requestBody) {
        WebUser username = WebUser.valueOf((String) requestBody.get("username"));
        // Only the admin account may deactivate; every other username gets Operation not
        // permitted.
        if (username.equals(WebUser.admin)) {
            try {
                Server.licenseManager.deactivate();
            } catch (DeactivationException e) {
                // The exception's own message becomes the failure message sent to the client.
                return RestResponseFactory.getFailedResponse(e.getMessage());
            }
            // "success" matches RestResponseMessage.SUCCESS, so both status and message read
            // success.
            return RestResponseFactory.getSuccessResponse("success");
        } else {
            return RestResponseFactory.getFailedResponse(RestResponseMessage.OPERATION_NOT_PERMITTED);
        }

    }

    @RestMapping(value = "/api/license/activate")
    public JsonResponse activateLicense(Map<String, Object> requestBody) {
        HashMap res = new HashMap();
        String key = (String) requestBody.get("license");
        // A null or empty key fails with the plain "failed" message before the license manager is
        // called.
        if (Strings.isNullOrEmpty(key)) {
            return RestResponseFactory.getFailedResponse(RestResponseMessage.FAILED);
        }
        try {
            Server.licenseManager.activate(key);
            // The redirect is set only after activate returns; an ActivationException skips it and
            // returns the exception message.
            res.put("redirect", "/admin/");
        } catch (ActivationException e) {
            return RestResponseFactory.getFailedResponse(e.getMessage());
        }
        // A successful reply carries {redirect: "/admin/", message: "success"}.
        res.put("message", RestResponseMessage.SUCCESS);
        return RestResponseFactory.getSuccessResponse(res);
    }

    @RestMapping(value = "/api/certificate/info")
    public JsonResponse certInfo(Map<String, Object> requestBody) {
        // The certificate info is cast to HashMap and nested under "info" in the success data.
        HashMap certInfo = (HashMap) CertificateController.getInstance().getInfo();
        HashMap info = new HashMap();
        info.put("info", certInfo);
        return RestResponseFactory.getSuccessResponse(info);
    }

    @RestMapping(value = "/api/certificate/reset")
    public JsonResponse resetCerts(Map<String, Object> requestBody) {
        WebUser username = WebUser.valueOf((String) requestBody.get("username"));
        // An empty username reuses the password-update-failed message as its reason.
        if (Strings.isNullOrEmpty(username.toString()))
            return RestResponseFactory.getFailedResponse(RestResponseMessage.PASSWORD_UPDATE_FAILED);
        if (username.equals(WebUser.demo))
            return RestResponseFactory.getFailedResponse(RestResponseMessage.OPERATION_NOT_PERMITTED);
        // The boolean from the reset picks the success reply or Failed to reset certificates.
        if (CertificateController.getInstance().resetToDefaultCertificate())
            return RestResponseFactory.getSuccessResponse(RestResponseMessage.SUCCESS);
        return RestResponseFactory.getFailedResponse(RestResponseMessage.CERTIFICATE_RESET_FAILED);
    }

    @RestMapping(value = "/api/demo/get_link")
    public JsonResponse getDemoLink(Map<String, Object> requestBody) {
        HashMap res = new HashMap();
        String demo = (String) requestBody.get("demo");
        // Without a demo field the reply is success with empty data.
        if (demo != null) {
            User user = UserService.getInstance().get(WebUser.demo.toString());
            // With an active demo user the stored /client2 path is returned directly.
            if (user != null && user.isActive()) {
                res.put("url", demoMap.get(demo));
            } else {
                // Without an active demo user the page is served through a shared link
                String url = demoMap.get(demo);
                String key = SharedLinkService.getInstance().createLink(demoMap.get(demo));
                // For "demo/player", "/client2/examples/demo/streaming/player/player.html" is cut
                // at the last slash, /client2 becomes /shared, and the key is appended:
                // "/shared/examples/demo/streaming/player/<key>".
                res.put("url", demoMap.get(demo).substring(0, url.lastIndexOf("/")).replace("/client2", "/shared") + "/" + key);
            }
        }
        return RestResponseFactory.getSuccessResponse(res);
    }

    @RestMapping(value = "/api/demo/get_links")
    public JsonResponse getDemoLinks(Map<String, Object> requestBody) {
        HashMap res = new HashMap();
        HashMap links = new HashMap();
        User user = UserService.getInstance().get(WebUser.demo.toString());
        // With an active demo user the whole table goes out unchanged under "links".
        if (user != null && user.isActive()) {
            res.put("links", demoMap);
        } else {
            // Otherwise every entry gets a new shared link on each call, rewritten the same way as
            // in getDemoLink.
            for (String key : demoMap.keySet()) {
                String url = demoMap.get(key);
                String linkKey = SharedLinkService.getInstance().createLink(demoMap.get(key));
                links.put(key, demoMap.get(key).substring(0, url.lastIndexOf("/")).replace("/client2", "/shared") + "/" + linkKey);
            }
            res.put("links", links);
        }
        return RestResponseFactory.getSuccessResponse(res);
    }
}
