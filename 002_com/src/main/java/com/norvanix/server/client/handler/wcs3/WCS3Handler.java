/*
 * Handles remote client connections and the calls those clients invoke. connect admits a client
 * either from credentials it sends or from an XML document fetched from a configured auto-login
 * source. It then builds the client and media configs and registers a MainWCSClient in the
 * WCSClients registry under the client id. Nearly every later method looks that registered client
 * up by id and forwards the request to its softphone, reporting failures to the log or to the
 * client's callback handler. Incoming audio and video packets are parsed by their leading bytes,
 * matched to a media session by stream name and handed to that session's media client. disconnect
 * removes the registered client, releases its softphone and writes its pushed logs, so connect
 * must have succeeded before the other calls can find the client.
 */
package com.norvanix.server.client.handler.wcs3;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.video.FlvVideoCodec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AAC;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.client.exception.WCSClientInitializationException;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.sip.notification_result.IServerNotificationResult;
import com.norvanix.sdk.sip.notification_result.ServerNotifyResults;
import com.norvanix.sdk.sip.request_params.CallParams;
import com.norvanix.sdk.sip.request_params.InfoParams;
import com.norvanix.sdk.sip.request_params.SubscribeParams;
import com.norvanix.sdk.sip.request_params.XcapParams;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.FlashHandler;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.DTMF;
import com.norvanix.server.commons.rmi.data.impl.DTMFType;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.rtmfp.token.TokenStatus;
import com.norvanix.server.rtmfp.session.SessionManager;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.rtmfp.client.IStreamPromise;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.sip.auth.SipRequestException;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.util.ThreadDumper;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.net.UrlEscapers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Acts as both the connection handler and the invocation target; getParent returns the handler
 * itself.
 */
public class WCS3Handler implements FlashHandler, Invoker {

    private static Logger log = LoggerFactory.getLogger("WCS3Handler");
    /**
     * The per-packet and push-log loggers are separate named loggers, so their verbosity can be
     * set apart from the main handler logger.
     */
    private static Logger log_onAudioPacket = LoggerFactory.getLogger("onAudioPacket.WCS3Handler");
    private static Logger log_onVideoPacket = LoggerFactory.getLogger("onVideoPacket.WCS3Handler");
    private static Logger log_pushLogs = LoggerFactory.getLogger("pushLogs.WCS3Handler");

    /**
     * Reference value for isGetCalleeUrlConfigured: the get_callee_url setting counts as
     * configured only when it differs from this value, ignoring case.
     */
    private static String DEFAULT_GET_CALLEE_BY_TOKEN_URL = "/usr/local/NorvanixWebCallServer/conf/callee.xml";

    /**
     * Replaces the JVM-wide default socket factory used by every later HttpsURLConnection, not
     * just the one about to be opened; it runs before each https auto-login fetch and each https
     * callee lookup. If the context cannot be created or initialised, the error is logged and the
     * previous default stays in place.
     */
    public static void fixForSelfSignedCertificate() {
        if (log.isDebugEnabled())
            log.debug("fixForSelfSignedCertificate");
        // Install a socket factory backed by the platform's default trust managers
        SSLContext sc;
        try {
            sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc
                    .getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            log.error("NoSuchAlgorithmException: " + e);
        } catch (KeyManagementException e) {
            log.error("KeyManagementException: " + e);
        }
    }

    /**
     * Returns this handler as its own invoker.
     */
    @Override
    public Invoker getParent() {
        return this;
    }

    /**
     * Returns false for every connection without inspecting it.
     */
    @Override
    public boolean connection(IClient client, Connection newConnection) {
        return false;
    }

    /**
     * Resolves to false when the origin is not allowed, a required setting or attribute is
     * missing, or the auto-login document cannot be read. It resolves to true otherwise, including
     * the null-arguments case and the case where client creation fails and the client is
     * disconnected.
     */
    @Override
    public CompletableFuture<Boolean> connect(IClient client, CallArguments callArguments) {
        log.info("onConnect client: " + client);

        // The client's internal URL is checked against the allowed domains and is later sent as
        // swfUrl to the auto-login source and stored in the client config.
        String swfUrl = client.getInternalUrl();
        String allowDomains = Settings.ALLOW_DOMAINS.getValue();
        // An unset or empty allow_domains setting skips the origin check entirely.
        if (allowDomains != null && !"".equals(allowDomains)) {
            boolean allowed = false;
            String[] domains = allowDomains.split(",");
            // Only the first occurrence of each entry is tested. It must start before index 7,
            // either at index 0 or right after "//", and be followed by the end of the URL or one
            // of ':', '/', '?'. For "//media.test/app" and entry "media.test", idx is 2, the two
            // preceding characters are "//" and '/' follows, so the URL is allowed;
            // "//media.test.org/" is rejected because '.' follows. Entries are not trimmed.
            for (String allowDomain : domains) {
                int idx = swfUrl.indexOf(allowDomain);
                int end = idx + allowDomain.length();
                if (idx >= 0 && idx < 7
                        && (idx == 0 || swfUrl.startsWith("//", idx - 2))
                        && (end == swfUrl.length() || ":/?".indexOf(swfUrl.charAt(end)) >= 0)) {
                    allowed = true;
                }
            }
            if (!allowed) {
                log.info("THIS DOMAIN IS NOT ALLOWED!!!");
                return CompletableFuture.completedFuture(false);
            }
        }

        // Without arguments the connection is accepted, but no WCS client is created or
        // registered, so later lookups for this client id find nothing.
        if (callArguments == null) {
            log.info("Connect's transferData are NULL");
            return CompletableFuture.completedFuture(true);
        }

        // The first argument carries every connect parameter.
        TransferObject params = callArguments.getArgumentAsTransferObject(0);

        // Only WSClient instances take their page URL from the parameters; other client types keep
        // whatever getPageUrl already returns.
        if (client instanceof WSClient) {
            client.setPageUrl(params.getString("pageUrl", null));
        }

        String pageUrl = client.getPageUrl();

        // Width and height are read as integers first, then as a generic number, and finally fall
        // back to 320 by 240.
        int width = params.getInteger("width", params.getNumber("width", 320.0).intValue());
        int height = params.getInteger("height", params.getNumber("height", 240.0).intValue());
        String supportedResolutions = params.getString("supportedResolutions", null);
        // registerRequired defaults to true and may be overridden by the auto-login document.
        boolean registerRequired = params.getBoolean("registerRequired", true);

        String token = params.getString("token", null);
        String autoLoginUrl = Settings.AUTO_LOGIN_URL.getValue();

        String authName = params.getString("authenticationName", null);
        String login = params.getString("login", null);
        String password = params.getString("password", null);
        String visibleName = params.getString("visibleName", null);
        String outboundProxy;
        String domain;
        String strPort;
        String qValue = params.getString("qValue", null);
        String contactParams = params.getString("contactParams", null);
        // DTLS is on unless the client explicitly sends false.
        boolean useDTLS = params.getBoolean("useDTLS", true);

        int port;

        // Credentials sent by the client take precedence; auto-login is used whenever login or
        // password is missing.
        if (login != null && password != null) {
            outboundProxy = params.getString("outboundProxy", null);
            // outboundProxy is mandatory on this path; without it the connection is refused.
            if (isEmpty(outboundProxy)) {
                log.info("outboundProxy is null!");
                return CompletableFuture.completedFuture(false);
            }
            //domain can be null
            domain = params.getString("domain", null);
            // An empty domain falls back to the outbound proxy host, but only on this
            // direct-credentials path.
            if (isEmpty(domain)) domain = outboundProxy;
            try {
                strPort = params.getString("port", null);
                // Integer.parseInt throws NumberFormatException for null as well as for malformed
                // text, so a missing port and a bad port both give 5060.
                port = Integer.parseInt(strPort);
            } catch (NumberFormatException ex) {
                //default port
                port = 5060;
            }
        } else {
            // Without an auto_login_url setting there is no source for credentials, so the
            // connection is refused.
            if (autoLoginUrl == null) {
                log.error("ERROR - Property auto_login_url - '" + autoLoginUrl + "' does not exits in norvanix-client.properties");
                return CompletableFuture.completedFuture(false);
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            Document doc;

            //if autoLoginUrl has '?' in it than separator should be '&'. '?' otherwise
            String separator = autoLoginUrl.indexOf("?") != -1 ? "&" : "?";
            // Each value is form-escaped; a null token, swfUrl or pageUrl goes through
            // String.valueOf and is sent as the text "null".
            String autoLoginUrlWithParams = autoLoginUrl + separator + "token=" + UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(token))
                    + "&swfUrl=" + UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(swfUrl))
                    + "&pageUrl=" + UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(pageUrl));

            try {
                // Do not resolve external entities of the fetched document
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                // Values beginning with http are fetched over a URLConnection with a fixed
                // User-Agent header. Any other value, such as a local path, is handed to
                // DocumentBuilder.parse(String), which reads it as a URI.
                if (autoLoginUrlWithParams != null && autoLoginUrlWithParams.startsWith("http")) {
                    // The global default socket factory is replaced before the https connection is
                    // opened.
                    if (autoLoginUrlWithParams.startsWith("https"))
                        fixForSelfSignedCertificate();
                    URL url = new URL(autoLoginUrlWithParams);

                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.154 Safari/537.36");

                    InputStream inputStream = urlConnection.getInputStream();

                    doc = db.parse(inputStream);
                } else {
                    doc = db.parse(autoLoginUrlWithParams);
                }
            } catch (Exception exc) {
                // Any failure while configuring the parser, fetching or parsing refuses the
                // connection.
                log.error("Autologin config parsing error - '" + autoLoginUrlWithParams + "' has wrong format", exc);
                return CompletableFuture.completedFuture(false);
            }

            Element docElement = doc.getDocumentElement();

            String status = docElement.getAttribute("status");
            // The root element's status attribute must equal the string form of TokenStatus.ok.
            // DOM getAttribute returns an empty string for a missing attribute, so an absent
            // status is refused as well.
            if (!TokenStatus.ok.toString().equals(status)) {
                String description = "";
                if(status != null) description = docElement.getAttribute("description");
                log.info("Can not connect by AutoLogin. status: " + status + " description: " + description);
                return CompletableFuture.completedFuture(false);
            }

            // Document values replace the client-sent ones. registerRequired and
            // authenticationName are replaced only when non-empty, while login, password and
            // visibleName are always replaced.
            String requiredAttr = docElement.getAttribute("registerRequired");
            if (!isEmpty(requiredAttr)) {
                registerRequired = Boolean.parseBoolean(requiredAttr);
            }

            String authName2 = docElement.getAttribute("authenticationName");
            if (!isEmpty(authName2)) {
                authName = authName2;
            }

            login = docElement.getAttribute("login");
            // A missing login or password is only logged; the connection proceeds with empty
            // strings.
            if (isEmpty(login)) {
                log.error("No login ERROR - '" + autoLoginUrlWithParams + "' has wrong format;");
            }

            password = docElement.getAttribute("password");
            if (isEmpty(password)) {
                log.error("No password ERROR - '" + autoLoginUrlWithParams + "' has wrong format;");
            }
            visibleName = docElement.getAttribute("visibleName");

            // As on the direct path, an empty outboundProxy refuses the connection.
            outboundProxy = docElement.getAttribute("outboundProxy");
            if (isEmpty(outboundProxy)) {
                log.error("outboundProxy ERROR - '" + autoLoginUrlWithParams + "' has wrong format;");
                return CompletableFuture.completedFuture(false);
            }
            strPort = docElement.getAttribute("port");

            // An absent or unparsable port attribute gives 5060.
            if (Strings.isNullOrEmpty(strPort)) {
                //default port
                port = 5060;
            } else {
                try {
                    port = Integer.parseInt(strPort);
                } catch (NumberFormatException ex) {
                    //default port
                    port = 5060;
                }
            }

            // domain, qValue and contactParams are taken as they are, so absent attributes become
            // empty strings.
            domain = docElement.getAttribute("domain");
            qValue = docElement.getAttribute("qValue");
            contactParams = docElement.getAttribute("contactParams");
        }

        if (log.isDebugEnabled()) {
            log.info("outboundProxy - " + outboundProxy);
        }

        // An empty visible name falls back to the login on both paths.
        if (isEmpty(visibleName))
            visibleName = login;


        // ClientConfig collects the identity and SIP settings resolved above; authDate records the
        // moment of this connect.
        ClientConfig config = new ClientConfig();
        config.setLogin(login);
        config.setAuthenticationName(authName);
        config.setPassword(password);
        config.setDomain(domain);
        config.setOutboundProxy(outboundProxy);
        config.setPort(port);
        config.setQValue(qValue);
        config.setContactParams(contactParams);
        config.setVisibleName(visibleName);
        config.setRegRequired(registerRequired);
        config.setSwfUrl(swfUrl);
        config.setAuthDate(new Date());

        // MediaConfig holds the video size, the resolution list and the DTLS flag, and links back
        // to the client config.
        MediaConfig mediaConfig = new MediaConfig();
        mediaConfig.setWidth(width);
        mediaConfig.setHeight(height);
        mediaConfig.setSupportedResolutions(supportedResolutions);
        mediaConfig.setUseDTLS(useDTLS);
        mediaConfig.setClientConfig(config);
        if (log.isDebugEnabled()) {
            log.info(config.toString());
        }
        // The client receives its resolved user data and the server version before the WCS client
        // is created, so it gets both even if creation fails below.
        client.call("getUserData", config.toTransferObject());

        if (log.isDebugEnabled()) {
            log.info("Version - " + Config.getInstance().getVersion());
        }
        client.call("getVersion", Config.getInstance().getVersion());

        WCSClient flashClient;
        String appCallbackClass = params.getString("appCallbackClass");
        try {
            // If creation fails, the client is disconnected with code 1000, yet the future still
            // resolves to true.
            flashClient = new MainWCSClient(config, mediaConfig, client, appCallbackClass);
            // The media provider list holds a single entry chosen by client type; call later
            // passes its first element to CallParams.
            flashClient.setMediaProviders(client instanceof WSClient ? Lists.newArrayList("WebRTC") : Lists.newArrayList("Flash"));

            // The client id is used for both key arguments; the other handler methods find the
            // client with findByClientId.
            WCSClients.getInstance().add(client.getClientId(), client.getClientId(), flashClient);
        } catch (WCSClientInitializationException ex) {
            log.error("Failed to initialize client " + ex.getMessage());
            client.disconnect(1000, "Failed to create appCallbackClass");
            return CompletableFuture.completedFuture(true);
        }
        if (log.isDebugEnabled()) {
            log.info("getRtmpClients " + WCSClients.getInstance());
        }

        log.info("Connected client: " + config);
        return CompletableFuture.completedFuture(true);
    }

    /**
     * True for null and for the empty string.
     */
    private boolean isEmpty(String value) {
        return Strings.isNullOrEmpty(value);
    }

    /**
     * Fail to connect
     *
     * @param client
     */
    @Override
    public void fail(IClient client, String error) {
        log.info("onFailed client: " + client + " error: " + error);
        if (log.isDebugEnabled()) {
            WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
            log.debug("rtmfp client: " + wcsClient);
        }
    }

    @Override
    public CompletableFuture<Boolean> disconnect(IClient client, String reason) {
        WCSClient flashClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("Disconnect client: " + flashClient);
        if (flashClient != null) {
            if (log.isDebugEnabled())
                log.info("Shutdown FlashClient: " + flashClient.getClientConfig().getLogin());
            WCSClient currentFClient = WCSClients.getInstance().remove(client.getClientId());
            ISoftphone softphone = currentFClient.getSoftphone();
            if (softphone != null) {
                try {
                    softphone.release(reason);
                } catch (Exception ex) {
                    log.error("Can not release softphone! Possible leak", ex);
                }
            }
            if (log.isDebugEnabled())
                log.info("Release sip account in pool: " + currentFClient.getClientConfig().getLogin());

            // Pushed logs always go to the push-log logger; a report file is written only when
            // extended logging is on, into the client's own log folder.
            String pushLogs = preparePushedLogs(flashClient);
            log_pushLogs.info(pushLogs);
            if (Settings.ENABLE_EXTENDED_LOGGING.getValue()) {
                saveLogsToFile(currentFClient.getClientConfig().getLogFolder(), "Report by disconnect", flashClient);
            }
            currentFClient.release();
            return CompletableFuture.completedFuture(true);
        }
        return CompletableFuture.completedFuture(false);
    }

    @Override
    public void initStream(IClient client, CallArguments cb) {
        log.info("initStream callArguments: " + cb + " client: " + client);
    }

    /**
     * Casts to MainWCSClient, the type connect registers. An empty log buffer is replaced with a
     * hint, and the buffer, config and client are framed between BEGIN and END markers.
     */
    private String preparePushedLogs(WCSClient flashClient) {
        String logs = ((MainWCSClient) flashClient).getLogs().toString();
        if (logs.equals(""))
            logs = "Client didn't pushed logs to server, try to enable push_log at client side.";
        StringBuffer sb = new StringBuffer();
        sb.append("\n[-- BEGIN CLIENT LOG --]\n");
        sb.append("CONF: " + flashClient.getClientConfig() + "\n");
        sb.append("IMPL: " + flashClient.getClient() + "\n");
        sb.append("LOGS:\n" + logs + "\n");
        sb.append("[-- END CLIENT LOG ----]");
        return sb.toString();
    }

    @Override
    public CompletableFuture<Boolean> onPublish(IClient client, StreamDescriptor publication) {
        log.info("onPublish publication: " + publication + " client: " + client);
        if (log.isDebugEnabled()) {
            WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
            log.debug("rtmfp client: " + wcsClient);
        }
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public void onUnpublish(IClient client, StreamDescriptor publication) {
        log.info("onUnpublish publication: " + publication + " client: " + client);
        if (log.isDebugEnabled()) {
            WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
            log.debug("rtmfp client: " + wcsClient);
        }
    }

    @Override
    public CompletableFuture<Boolean> onSubscribe(IClient client, IStreamPromise subscription) {
        log.info("onSubscribe callback: " + subscription + " client: " + client);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        if (log.isDebugEnabled()) {
            log.debug("rtmfp client: " + wcsClient);
        }
        subscription.created(null);
        return CompletableFuture.completedFuture(true);
    }

    @Override
    public void onUnsubscribe(IClient client, IStreamPromise subscription) {
        log.info("onUnsubscribe callback: " + subscription + " client: " + client);
        if (log.isDebugEnabled()) {
            WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
            log.debug("rtmfp client: " + wcsClient);
        }
    }

    @Override
    public void onDataPacket(IClient client, StreamDescriptor publication, String notification, byte[] data) {
        log.info("onDataPacket data: " + data.length + " name: " + notification + " publication: " + publication + " client: " + client);
        if (log.isDebugEnabled()) {
            WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
            log.debug("rtmfp client: " + wcsClient);
        }
    }

    /**
     * SDP template for calls without video: one audio line offering payload types 8 (PCMA), 0
     * (PCMU) and 97 (Speex at 16 kHz), in that order, marked sendrecv.
     */
    private static final String AUDIO_ONLY_SDP =
            "v=0\r\n" +
                    "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
                    "c=IN IP4 0.0.0.0\r\n" +
                    "t=0 0\r\n" +
                    "a=sdplang:en\r\n" +
                    "m=audio 0 RTP/AVP 8 0 97\r\na=rtpmap:97 SPEEX/16000\r\n" +
                    "a=rtpmap:8 PCMA/8000\r\n" +
                    "a=rtpmap:0 PCMU/8000\r\n" +
                    "a=sendrecv\r\n";

    /**
     * SDP template for video calls: a video line offering H264 as payload 119 and FLV as 127, and
     * an audio line listing Speex first, both marked sendonly. call and answer choose between the
     * two templates by the hasVideo flag.
     */
    private static final String AUDIO_VIDEO_SDP =
            "v=0\r\n" +
                    "o=- 1988962254 1988962254 IN IP4 0.0.0.0\r\n" +
                    "c=IN IP4 0.0.0.0\r\n" +
                    "t=0 0\r\n" +
                    "a=sdplang:en\r\n" +
                    "m=video 0 RTP/AVP 119 127\r\n" +
                    "a=rtpmap:119 H264/90000\r\n" +
                    "a=fmtp:119 profile-level-id=42e01f;packetization-mode=1\r\n" +
                    "a=rtpmap:127 FLV/90000\r\n" +
                    "a=sendonly\r\n" +
                    "m=audio 0 RTP/AVP 97 8 0\r\n" +
                    "a=rtpmap:97 SPEEX/16000\r\n" +
                    "a=rtpmap:8 PCMA/8000\r\n" +
                    "a=rtpmap:0 PCMU/8000\r\n" +
                    "a=sendonly\r\n";

    /**
     * Timestamp in ms of the last audio packet that reached a media session; -1 until the first
     * one, which disables loss detection. These three fields belong to the handler instance, so
     * every client and stream served by this instance shares them.
     */
    private int lastTime = -1;
    /**
     * AAC codec built from the most recent AAC sequence header and reused for later raw AAC
     * frames.
     */
    private Codec codec;
    /**
     * Bytes of that sequence header from offset 2 on. Once set, they are pushed to every audio
     * session that receives audio through this handler, whatever the packet's codec.
     */
    private byte[] codecConfig;
    @Override
    public void onAudioPacket(IClient client, StreamDescriptor publication, int time, byte[] data) {
        // Empty packets are dropped before data[0] is read.
        if (data.length == 0) {
            log.debug("onAudioPacket audio data is null!");
            return;
        }
        // For a first byte of 0xA2, (0xA2 >>> 4) is 10, the AAC branch; 0x72 gives 7, the A-law
        // branch.
        int audioFormat = (0xFF & data[0]) >>> 4;

        Codec audio_codec = null;
        byte[] audio_data = null;
        switch (audioFormat) {
            // G.711 and Speex tags have a single header byte, so their payload starts at offset 1.
            case 7:
                audio_codec = new G711Alaw();
                audio_data = Arrays.copyOfRange(data, 1, data.length);
                log.debug("Audio data codec alaw");
                break;
            case 8:
                audio_codec = new G711Ulaw();
                audio_data = Arrays.copyOfRange(data, 1, data.length);
                log.debug("Audio data codec ulaw");
                break;
            case 10: {
                // The second byte separates a sequence header (0) from raw frames. Raw frames are
                // dropped until a sequence header has set codec.
                if (data[1] == 0) {
                    AudioSettings settings = new AudioSettings();
                    // The sampling-frequency index spans the low three bits of data[2] and the top
                    // bit of data[3]. With data[2]=0x12 and data[3]=0x10, the index is (2 << 1) |
                    // 0 = 4 and channels is (0x10 & 0x18) >> 3 = 2; the sample rate is whatever
                    // AAC.samplingFrequencyIndexMap holds for 4.
                    int samplingFrequencyIndex = ((data[2] & 0x07) << 1) | ((data[3] & 0x80) >> 7);
                    int sampleRate = AAC.samplingFrequencyIndexMap.get(samplingFrequencyIndex);
                    settings.setSampleRate(sampleRate);
                    int channels = (data[3] & 0x18) >> 3;
                    // A zero channel value leaves AudioSettings at its own default.
                    if (channels > 0) {
                        settings.setChannels(channels);
                    }
                    audio_codec = AACFactory.create(settings);
                    codec = audio_codec;
                    codecConfig = Arrays.copyOfRange(data, 2, data.length);

                } else {
                    if (codec == null) {
                        log.warn("Codec config not found for aac from flash");
                        return;
                    }
                    audio_codec = codec;
                }
                // Both AAC packet kinds skip two header bytes, so a sequence header's config bytes
                // are also passed on as payload.
                audio_data = Arrays.copyOfRange(data, 2, data.length);
                log.debug("Audio data codec aac");
                break;
            }
            case 11:
                audio_codec = SpeexFactory.newSpeexCodec();
                audio_data = Arrays.copyOfRange(data, 1, data.length);
                log.debug("Audio data codec speex");
                break;
            // Any other format value drops the packet.
            default:
                log.debug("Audio data codec unknown");
                return;
        }

        if (log_onAudioPacket.isDebugEnabled()) {
            log_onAudioPacket.debug("onAudioPacket data.length=" + audio_data.length + " time= " + time);
        }

        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        if (wcsClient != null) {
            // Dropping the first two characters of the publication name gives the media session
            // id; the same trimmed name is passed to playAudio.
            String streamName = publication.getName().substring(2);
            MediaSession mediaSession = wcsClient.getClientMediaSession(streamName);
            if(mediaSession != null) {
                if (lastTime != -1) {
                    // Packets are expected every 20 ms, and each whole 20 ms step beyond the first
                    // is reported as one lost packet. With lastTime 1000 and time 1065, (65 - 20)
                    // / 20 = 2 are reported lost; at 1020 or 1039 the result is 0. A backward step
                    // such as 990 gives -1, so nothing is reported.
                    int expectedInterval = (time - lastTime - 20) / 20;
                    if (expectedInterval > 0)
                        mediaSession.getMediaClient().lostAudioPacket(expectedInterval);
                }
                // The stored AAC config and the packet's codec are set on the audio session before
                // the payload is played.
                if (codecConfig != null) mediaSession.getAudioSession().setStreamerConfig(codecConfig);
                mediaSession.getAudioSession().setAudioCodecByName(audio_codec);
                // The timestamp is the ms time converted to ticks at the codec's sample rate; the
                // raw ms time is passed as well.
                mediaSession.getMediaClient().playAudio(publication.getName().substring(2),
                        audio_codec, audio_data,
                        ClockUtils.msToTicks(time, audio_codec.getSampleRate()),
                        time);
                // lastTime advances only for packets that reached a session.
                lastTime = time;
            } else  log.warn("Can't find mediasession with id " + streamName);
        }
    }

    @Override
    public void onVideoPacket(IClient client, StreamDescriptor publication, int time, byte[] data) {
        if (!Settings.VIDEO_ENABLED.getValue()) return;
        if (log_onVideoPacket.isDebugEnabled()) {
            log_onVideoPacket.debug("onVideoPacket: data.length=" + data.length);
        }
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        com.norvanix.media.codec.Codec videoCodec;
        // The codec is chosen before the client lookup: 0x17 followed by 0x00 or 0x01, or 0x27
        // followed by 0x01, selects VideoCodec, and anything else selects FlvVideoCodec.
        if((data[0] == 0x17 && data[1] == 0x00) || (data[0] == 0x17 && data[1] == 0x01) || (data[0] == 0x27 && data[1] == 0x01))
            videoCodec = new VideoCodec();
        else
            videoCodec = new FlvVideoCodec();
        if (wcsClient != null) {
            String streamName = publication.getName().substring(2);
            MediaSession mediaSession = wcsClient.getClientMediaSession(streamName);
            if (mediaSession != null) {
                // isFrame stays false unless the codec reports the name H264. Then 0x17 0x00 gives
                // false, 0x17 0x01 gives true, and any other first byte gives true.
                boolean isFrame = false;
                if (videoCodec.getName().equals("H264")) {
                    if (data[0] == 0x17) {
                        if (data[1] == 0x00)
                            isFrame = false;
                        else if (data[1] == 0x01)
                            isFrame = true;
                    } else {
                        isFrame = true;
                    }
                }
                // Passes the whole tag, header bytes included, with time as both timestamps and 0
                // for the argument between them.
                mediaSession.getMediaClient().playVideo(publication.getName().substring(2), videoCodec, data, isFrame, time, 0, time);
            } else log.warn("Can't find mediasession with id " + streamName);
        }
    }

    /**
     * The type is matched against DTMFType ignoring case and left null when missing or unknown,
     * yet the DTMF is still sent. An empty digit string returns before any client lookup.
     */
    public void sendDtmf(IClient client, CallArguments callArguments) {

        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        String callId = params.getString("callId");
        String dtmf = params.getString("dtmf");
        String strType = params.getString("type");
        DTMFType type = null;
        try {
            type = DTMFType.valueOf(strType.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            if (log.isDebugEnabled())
                log.warn("Wrong dtmf type - " + strType);
        }
        if (dtmf == null || dtmf.length() == 0) return;
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("sendDtmf " + dtmf + " client: " + wcsClient);
        try {
            DTMF dtmfObj = new DTMF();
            dtmfObj.setCallId(callId);
            dtmfObj.setDtmf(dtmf);
            dtmfObj.setType(type);
            wcsClient.getSoftphone().sendDtmf(dtmfObj);
        } catch (SoftphoneException e) {
            log.error("Can not send DTMF", e);
        }
    }

    /**
     * Delegates to call and discards the resulting call object.
     */
    public void msrpCall(IClient client, CallArguments callArguments) {
        log.info("msrpCall " + callArguments);
        call(client, callArguments);
    }

    /**
     * Builds CallParams from the parameters and the registered client's config and places the call
     * through its softphone. Returns the call's transfer object, or null after reporting a failure
     * code to the client's callback handler.
     */
    public TransferObject call(IClient client, CallArguments callArguments) {
        log.info("Call start - " + callArguments + ", clientId " + client.getClientId());
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        String caller = wcsClient.getClientConfig().getLogin();
        String callee = params.getString("callee");
        String visibleName = params.getString("visibleName");
        Boolean videoEnabled = params.getBoolean("hasVideo");
        String token = params.getString("token");
        Boolean isMsrp = params.getBoolean("isMsrp");
        TransferObject invParams = params.getAmf("inviteParameters");
        String sdp = null;
        // MSRP calls carry no SDP; other calls get one of the two templates, chosen by hasVideo.
        if (!isMsrp) {
            sdp = (videoEnabled) ? AUDIO_VIDEO_SDP : AUDIO_ONLY_SDP;
        }
        Map<String, String> inviteParams = null;
        // Invite parameters are copied as strings into a new map; when none are sent, the map
        // stays null.
        if (invParams != null) {
            inviteParams = new HashMap<>();
            for (String name : invParams.getKeys().keySet()) {
                inviteParams.put(name, invParams.getString(name));
            }
        }

        // The callee lookup runs when a token is present (the literal text "null" counts as
        // absent) or when a non-default get_callee_url is set and the strict policy is on. A
        // non-null result overrides the client's callee even when its entry is null, which then
        // fails below as CALLEE_NAME_IS_NULL.
        if ((token != null && !token.equals("null") && token.length() != 0) || (isGetCalleeUrlConfigured() && Settings.STRICT_GET_CALLEE_POLICY.getValue())) {
            // The page URL is passed as an empty string.
            String[] callee_account_strings = getCalleeByToken(token, wcsClient.getClientConfig().getSwfUrl(), "");
            if (callee_account_strings != null) {
                callee = callee_account_strings[0];
            }
        }

        if (isEmpty(callee)) {
            wcsClient.getCallbackHandler().fail("CALLEE_NAME_IS_NULL", null);
            return null;
        }
        // The visible name falls back from the parameter to the configured visible name and then
        // to the login.
        if (visibleName == null || visibleName.length() == 0) {
            visibleName = wcsClient.getClientConfig().getVisibleName();
        }
        if (visibleName == null || visibleName.length() == 0) {
            visibleName = wcsClient.getClientConfig().getLogin();
        }
        ISoftphoneCall call;
        try {
            CallParams cp = new CallParams();
            cp.setCallee(callee);
            cp.setCaller(caller);
            cp.setVisibleName(visibleName);
            cp.setHasVideo(videoEnabled);
            cp.setSdp(sdp);
            cp.setMsrp(isMsrp);
            cp.setInviteParameters(inviteParams);
            // Uses the first media provider set in connect.
            cp.setMediaProvider(wcsClient.getMediaProviders().get(0));
            // processLocal may mark the call local before the softphone sees it.
            processLocal(cp);
            call = wcsClient.getSoftphone().call(cp);
            log.info("Call end - " + call + " client: " + wcsClient);
        } catch (LicenseRestictionException ex) {
            log.info(ex.getMessage());
            wcsClient.getCallbackHandler().fail("LICENSE_RESTRICTION", null);
            return null;
        } catch (PortAllocationException e) {
            wcsClient.getCallbackHandler().fail("MEDIA_PORTS_BUSY", null);
            return null;
        } catch (SoftphoneException e) {
            Throwable t = e.getCause();
            if (t != null && t instanceof SipRequestException) {
                log.info("Wrong invite params: " + t.getMessage());
                if(log.isDebugEnabled()) log.debug("Error cause", e);
                wcsClient.getCallbackHandler().fail("USER_NOT_AVAILABLE", null);
            } else {
                wcsClient.getCallbackHandler().fail("INTERNAL_SIP_ERROR", null);
            }
            return null;
        }
        log.info("Call end - " + call + " client: " + client);
        return call.toTransferObject();
    }

    /**
     * Marks the call local only when local videochat is enabled, a client is registered under the
     * callee's login, and both that client's domain and outbound proxy equal the configured server
     * IP. Otherwise CallParams is left untouched.
     */
    private void processLocal(CallParams cp) {
        if (Settings.ENABLE_LOCAL_VIDEOCHAT.getValue()) {
            WCSClient calleeClient = WCSClients.getInstance().findByLogin(cp.getCallee());
            if (calleeClient == null) {
                return;
            }
            String domain = calleeClient.getClientConfig().getDomain();
            String outboundProxy = calleeClient.getClientConfig().getOutboundProxy();
            String ip = Settings.IP.getValue();
            if (ip.equals(domain) && ip.equals(outboundProxy)) {
                cp.setLocal(true);
            }
        }
    }

    /**
     * Returns a one-element array holding the response root's account attribute, or holding null
     * when that attribute is empty. Returns null itself when no URL is set, or when reading or
     * parsing fails.
     */
    private String[] getCalleeByToken(String token, String swfUrl, String pageUrl) {
        if (log.isDebugEnabled())
            log.debug("getCalleeByToken token: " + token + " swfUrl: " + swfUrl + " pageUrl: " + pageUrl);
        String callee_account_string[] = new String[1];

        String getCalleeUrl = Settings.GET_CALLEE_URL.getValue();
        if (getCalleeUrl == null) {
            if (log.isDebugEnabled())
                log.info("Property get_callee_url - '" + getCalleeUrl + "' does not exits");
            return null;
        }

        URL url;
        URLConnection conn;
        BufferedReader br;
        String inputLine;
        StringBuilder sb = new StringBuilder();
        try {
            File file = new File(getCalleeUrl);
            // If the setting names an existing file, the file is read as the response and token,
            // swfUrl and pageUrl are not used.
            if (file.exists()) {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            } else {
                // Otherwise the three values are form-escaped and appended as query parameters,
                // with null values sent as the text "null".
                String source = getCalleeUrl + "?token=" + UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(token))
                        + "&swfUrl=" + UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(swfUrl))
                        + "&pageUrl=" + UrlEscapers.urlFormParameterEscaper().escape(String.valueOf(pageUrl));
                url = new URL(source);

                // Any setting containing "https" replaces the global default socket factory before
                // the connection is opened.
                if (getCalleeUrl.contains("https")) {
                    fixForSelfSignedCertificate();
                    if (log.isDebugEnabled()) log.info("--- fixForSelfSignedCertificate ---");
                    conn = url.openConnection();
                } else {
                    conn = url.openConnection();
                }
                conn.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");

                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }
            // Lines are joined without separators before parsing.
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine);
            }
            br.close();
            if (log.isDebugEnabled()) log.info("response from get_callee_url - " + sb.toString());

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            Document doc;

            try {
                // Do not resolve external entities of the response
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                // The joined text is encoded as UTF-8 and parsed from memory.
                doc = db.parse(new ByteArrayInputStream(sb.toString().getBytes("UTF-8")));
            } catch (Exception exc) {
                log.error("ERROR - '" + sb.toString() + "' has wrong format;" + exc);
                return null;
            }

            Element docElement = doc.getDocumentElement();

            // An empty or missing account attribute leaves the array entry null.
            String account_name = docElement.getAttribute("account");
            if (!isEmpty(account_name)) {
                callee_account_string[0] = account_name;
            }

            return callee_account_string;
        } catch (MalformedURLException e) {
            log.error("ERROR - '" + getCalleeUrl + "' is wrong;" + e);
            return null;
        } catch (IOException e) {
            log.error("ERROR - '" + getCalleeUrl + "' is wrong;" + e);
            return null;
        }
    }

    /**
     * hasVideo defaults to false and selects the SDP template; null is passed as the last
     * softphone argument. Failures are only logged.
     */
    public void answer(IClient client, CallArguments callArguments) {
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        String callId = params.getString("callId");
        Boolean videoEnabled = params.getBoolean("hasVideo", false);
        String sdp = (videoEnabled) ? AUDIO_VIDEO_SDP : AUDIO_ONLY_SDP;
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("answer callId: " + callId + " isVideoCall: " + videoEnabled + " client: " + wcsClient);
        try {
            wcsClient.getSoftphone().answer(callId, videoEnabled, sdp, null);
        } catch (SoftphoneException e) {
            log.error("Can not answer the call", e);
        }
    }

    public void updateCallToVideo(IClient client, CallArguments callArguments) {
        // The call id is the plain first argument, not a field of a transfer object.
        String callId = callArguments.getArgumentAsString(0);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("updateCallToVideo callId: " + callId + " client: " + wcsClient);
        try {
            wcsClient.getSoftphone().updateCallToVideo(callId);
        } catch (SoftphoneException e) {
            log.error("Can not update call to video", e);
        }
    }

    /**
     * Forwards a client-supplied SDP for the given call id; failures are only logged.
     */
    public void changeMediaRequest(IClient client, CallArguments callArguments) {
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        String callId = params.getString("callId");
        String sdp = params.getString("sdp");
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        try {
            wcsClient.getSoftphone().changeMedia(callId, sdp);
        } catch (SoftphoneException e) {
            log.error("Can not update call to video", e);
        }
    }

    /**
     * Transfers the call to the given callee; failures are only logged.
     */
    public void transfer(IClient client, CallArguments callArguments) {
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        String callId = params.getString("callId");
        String callee = params.getString("callee");
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("transfer callId: " + callId + " callee: " + callee + " client: " + wcsClient);
        try {
            wcsClient.getSoftphone().transfer(callId, callee);
        } catch (SoftphoneException e) {
            log.error("Can not transfer call", e);
        }
    }

    /**
     * isHold chooses between hold and resume; the third argument is always false.
     */
    public void hold(IClient client, CallArguments callArguments) {
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        String callId = params.getString("callId");
        Boolean isHold = params.getBoolean("isHold");
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("hold callId: " + callId + " isHold: " + isHold + " client: " + wcsClient);
        try {
            wcsClient.getSoftphone().hold(callId, isHold, false);
        } catch (SoftphoneException e) {
            log.error("Can not hold call", e);
        }
    }

    public void hangup(IClient client, CallArguments callArguments) {
        // The call id is the plain first argument.
        String callId = callArguments.getArgumentAsString(0);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("hangup callId: " + callId + " client: " + wcsClient);
        try {
            wcsClient.getSoftphone().hangup(callId);
        } catch (SoftphoneException e) {
            log.error("Can not hangup call", e);
        }
    }

    /**
     * The sender is always the registered login. Whitespace is removed from the recipient, and
     * delivery notification defaults to false.
     */
    public void sendInstantMessage(IClient rtmpClient, CallArguments callArguments) {
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(rtmpClient.getClientId());
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        InstantMessage instantMessage = new InstantMessage();
        instantMessage.setId(params.getString("id"));
        instantMessage.setBody(params.getString("body"));
        instantMessage.setContentType(params.getString("contentType"));
        instantMessage.setFrom(wcsClient.getClientConfig().getLogin());
        instantMessage.setTo(params.getString("to").replaceAll("\\s", ""));
        instantMessage.setImdnRequired(params.getBoolean("deliveryNotification", false));
        instantMessage.setRecipients(params.getString("recipients"));
        log.info("sendInstantMessage " + instantMessage);
        try {
            wcsClient.getSoftphone().sendInstantMessage(instantMessage);
        } catch (SoftphoneException e) {
            log.error("Can not send instant message", e);
        }
    }

    /**
     * Builds the INFO from content type, body and call id; failures are only logged.
     */
    public void sendInfo(IClient rtmpClient, CallArguments callArguments) {
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(rtmpClient.getClientId());
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        InfoParams infoParams = new InfoParams(params.getString("contentType"), params.getString("body"), params.getString("callId"));
        log.info("sendInfo callId: " + infoParams.getCallId() + " body: " + infoParams.getBody() + " client: " + wcsClient);
        try {
            wcsClient.getSoftphone().sendInfo(infoParams);
        } catch (SoftphoneException e) {
            log.error("Can not send info", e);
        }
    }

    /**
     * Passes the expiry and event name to the softphone's subscribe; failures are only logged.
     */
    public void subscribe(IClient rtmpClient, CallArguments callArguments) {
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(rtmpClient.getClientId());
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        try {
            SubscribeParams subscribeParams = new SubscribeParams();
            subscribeParams.setExpires(params.getInteger("expires"));
            subscribeParams.setEvent(params.getString("event"));
            wcsClient.getSoftphone().subscribe(subscribeParams);
        } catch (SoftphoneException e) {
            log.error("Can not subscribe", e);
        }
    }

    /**
     * Appends raw text to the client's log buffer, which preparePushedLogs later emits on
     * disconnect and in reports. Requires a registered MainWCSClient.
     */
    public void pushLogs(IClient rtmpClient, CallArguments callArguments) {
        String data = callArguments.getArgumentAsString(0);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(rtmpClient.getClientId());
        ((MainWCSClient) wcsClient).appendLogs(data);
    }

    /**
     * Routes the client's answer to the pending server notification registered under
     * notificationId; an unknown id is only logged.
     */
    public void notificationResult(IClient client, CallArguments callArguments) {
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        String notificationId = params.getString("notificationId");
        log.info("notificationResult " + params + " notificationId: " + notificationId);
        IServerNotificationResult notifyResult = ServerNotifyResults.findById(notificationId);
        if (notifyResult != null) {
            notifyResult.onResult(params);
        } else {
            log.warn("serverNotificationResult was not found");
        }
    }

    /**
     * Writes a report under logs/bugreports/<date> and tells the client the file name. For
     * no_media reports with a dump level below 2, it also starts a timed dump of the current call.
     */
    public void submitBugReport(IClient client, CallArguments callArguments) {
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        String text = params.getString("text");
        String type = params.getString("type");
        log.info("submitBugReport: " + text);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        if (wcsClient == null) {
            log.info("No flashClient. Return.");
            return;
        }
        // In log4j, higher level integers are more severe, so this holds for DEBUG and every more
        // severe level such as INFO or ERROR, and fails only for TRACE and ALL.
        if (Level.toLevel(Settings.CLIENT_LOG_LEVEL.getValue()).toInt() >= Level.DEBUG_INT) {
            wcsClient.setLoggerLevel(Level.DEBUG);
        }
        // The date folder uses yyyy-MM-dd, so reports from one day share a directory.
        SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        String logSub = "bugreports/" + FORMAT.format(new Date());
        String fileName = saveLogsToFile(logSub, text, wcsClient);
        if (fileName != null) {
            client.call("notifyBugReport", fileName);
            Integer dumpLevel = Settings.CLIENT_DUMP_LEVEL.getValue();
            // no_media is matched ignoring case; a missing or fake current call stops here, after
            // the report is saved.
            if ("no_media".equalsIgnoreCase(type) && dumpLevel < 2) {
                SipCall call = wcsClient.getSoftphone().getCurrentCall();
                if (call == null || call.isFake()) {
                    log.info("Current call is not found. Media dump will not be created.");
                    return;
                }
                // The dump is tied to the report's folder and file name and runs for the
                // configured no-media interval.
                ThreadDumper.startTimedDump(ThreadDumper.prepareCallDump(wcsClient, (SipCallImpl) call), logSub, fileName,
                        Settings.NO_MEDIA_DUMP_INTERVAL.getValue());
            }
        }
    }

    /**
     * Writes a header with date, login, authentication name, log folder and report text, followed
     * by the pushed logs. Returns the file name, not the path, or null when the directory cannot
     * be created or writing fails.
     */
    private String saveLogsToFile(String logPath, String report, WCSClient wcsClient) {
        String logs = preparePushedLogs(wcsClient);
        ClientConfig config = wcsClient.getClientConfig();
        StringBuilder sb = new StringBuilder();
        String date = Utils.newDate();
        sb.append(date).append(" Report login: ").append(config.getLogin()).append(" authName: ").append(config.getAuthenticationName()).append("\n");
        sb.append("Folder with logs: ").append(wcsClient.getClientConfig().getLogFolder()).append("\n");
        sb.append("Report Text: ").append(report).append("\n");
        sb.append(logs);

        // The millisecond suffix separates reports from one login that share the same date string.
        String name = "client-" + config.getLogin() + "-" + date + "-" + System.currentTimeMillis() + ".report";
        FileOutputStream fos = null;
        try {
            File dir = new File(Config.getFullPath("logs/" + logPath));
            // Missing directories are created with mkdirs; if that fails, null is returned.
            if (!dir.exists() && !dir.mkdirs()) {
                log.error("Can not create directory for reports '" + logPath + "' in 'logs'");
                return null;
            }
            File reportFile = new File(dir, name);
            fos = new FileOutputStream(reportFile);
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
            log.info("Report " + name + " is submitted");
            return name;
        } catch (Exception ex) {
            log.error("Can not create report: " + name, ex);
        } finally {
            // The stream is closed on every path; a close error is only logged.
            if (fos != null) try {
                fos.close();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Stores an arbitrary name/value pair in the registered client's config.
     */
    public void setProperty(IClient client, CallArguments callArguments) {
        TransferObject params = callArguments.getArgumentAsTransferObject(0);
        String name = params.getString("name");
        String value = params.getString("value");
        log.info("setProperty name: " + name + " value: " + value);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        ClientConfig config = wcsClient.getClientConfig();
        config.setProperty(name, value);
    }

    public void sendXcapRequest(IClient rtmpClient, CallArguments callArguments) {
        String uri = callArguments.getArgumentAsString(0);
        // All whitespace is removed from the URI, including inner spaces.
        uri = CharMatcher.whitespace().removeFrom(uri);
        log.info("sendXcapRequest uri: " + uri);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(rtmpClient.getClientId());
        XcapParams xcapParams = new XcapParams();
        xcapParams.setUri(uri);
        try {
            wcsClient.getSoftphone().sendXcapRequest(xcapParams);
        } catch (SoftphoneException e) {
            // The stack trace is logged only when debug logging is on.
            log.error("Can not send XCAP request", log.isDebugEnabled() ? e : null);
        }
    }

    /**
     * Answers a keep-alive. WSClient pongs go to WSClients for the client's channel, RtmfpClient
     * pongs reset their session's keep-alive, and other client types are ignored.
     */
    public void pong(IClient client, CallArguments callArguments) {
        if (client instanceof WSClient) {
            WSClients.getInstance().handlePong(((WSClient) client).getChannel());
        } else if (client instanceof RtmfpClient) {
            RtmfpClient rtmfpClient = (RtmfpClient) client;
            int sessionId = rtmfpClient.getSessionId();
            Session session = SessionManager.getInstance().getSession(sessionId);
            // A pong for an unknown session id is only logged.
            if (session != null) {
                session.resetKeepAlive(false);
            } else {
                log.warn("Session not found with id " + sessionId + " for pong");
            }
        }
    }

    /**
     * A null setting also counts as configured, since equalsIgnoreCase returns false for null.
     */
    private boolean isGetCalleeUrlConfigured() {
        String getCalleeUrl = Settings.GET_CALLEE_URL.getValue();
        return !DEFAULT_GET_CALLEE_BY_TOKEN_URL.equalsIgnoreCase(getCalleeUrl);
    }
}
