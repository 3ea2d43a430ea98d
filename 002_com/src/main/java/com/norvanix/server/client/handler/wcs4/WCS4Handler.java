/*
 * Serves client requests that arrive over client transports by pairing each transport client with
 * a WCSClient kept in the WCSClients registry, keyed by the transport's client id and by an auth
 * token. connection either builds a new media-only or SIP-registered client, or rebinds a
 * kept-alive one found by its token. Most later requests look that client up by client id and
 * forward to its softphone, so they rely on connection having registered it first. disconnect
 * either releases the client fully or, for keep-alive clients, detaches the transport while the
 * registry keeps the entry for a later token reconnect. The remaining methods gather diagnostics:
 * pushed client logs, report files, session-debug dumps and archives, with status events posted
 * through the manager API.
 */
package com.norvanix.server.client.handler.wcs4;

import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.ConnectionState;
import com.norvanix.sdk.client.AbstractWCSClient;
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
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.client.handler.wcs4.media.MediaHandler;
import com.norvanix.server.client.handler.wcs4.send_data.SendDataProcessor;
import com.norvanix.server.client.handler.wcs4.sip_as_rtmp.RtmpCalls;
import com.norvanix.server.commons.filter.Filtered;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.BugReport;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.DTMF;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.Log;
import com.norvanix.server.commons.rmi.data.impl.Message;
import com.norvanix.server.commons.rmi.data.impl.SessionDebugListener;
import com.norvanix.server.commons.rmi.data.impl.SessionDebugReport;
import com.norvanix.server.commons.rmi.data.impl.SessionDebugStatus;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.Subscribe;
import com.norvanix.server.commons.rmi.data.impl.Transfer;
import com.norvanix.server.commons.rmi.data.impl.Xcap;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.server.commons.util.RestUtils;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.remote.rtmp.RtmpPullAgent;
import com.norvanix.server.remote.rtmp.RtmpAgentRegistry;
import com.norvanix.server.remote.rtsp.RtspAgent;
import com.norvanix.server.rest.RestClient;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.ws.json.JsonUtil;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.sip.call.CpsLimit;
import com.norvanix.sip.auth.SipRequestException;
import com.norvanix.util.AmfConverter;
import com.norvanix.util.ThreadDumper;
import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * client handler
 */
public class WCS4Handler extends MediaHandler {
    /**
     * One executor shared by every handler instance; disconnectAsync runs disconnectSync on it, so
     * the calling thread does not wait for softphone release and log saving.
     */
    private final static ExecutorService disconnectExecutor = ExecutorFactory.create("DISCONNECT-CLIENT");
    /**
     * Read once when the class loads, so changing the setting later does not switch between the
     * two disconnect paths.
     */
    private final static boolean ASYNC_DISCONNECT = Settings.HANDLER_ASYNC_DISCONNECT.getValue();

    private static Logger log = LoggerFactory.getLogger("WCS4Handler");
    /**
     * Separate logger name for the client log blocks built by preparePushedLogs, so they can be
     * routed apart from this handler's own messages.
     */
    private static Logger log_pushLogs = LoggerFactory.getLogger("pushLogs.WCS4Handler");

    /**
     * Compared, ignoring case, against the GET_CALLEE_URL setting by isGetCalleeUrlConfigured;
     * equality means the setting still holds this default.
     */
    private static String DEFAULT_GET_CALLEE_BY_TOKEN_URL = "/usr/local/NorvanixWebCallServer/conf/callee.xml";

    /**
     * One processor per handler instance; sendData hands every data message to it.
     */
    private SendDataProcessor sendDataProcessor = new SendDataProcessor();

    @Override
    public Invoker getParent() {
        // The handler acts as its own invoker.
        return this;
    }

    /**
     * Server internal connect, always completes with false
     */
    @Override
    public CompletableFuture<Boolean> connect(IClient client, CallArguments callArguments) {
        return CompletableFuture.completedFuture(false);
    }

    /**
     * Client connect processing, called from WCS client
     * Creates WCSClient, initializes it with connection parameters, check authToken
     * If authToken exists, gets existing WCSClient by authToken and registers it under the new client id
     * @param connection connection parameters
     */
    @Override
    public boolean connection(IClient client, Connection connection) {
        // Returns false to reject the connect, when the token is unknown or client creation fails,
        // and true otherwise. That includes null connection data, where no WCSClient is created or
        // registered at all.
        log.info("onConnect client: " + client + "; params: " + connection);

        WCSClient wcsClient = null;
        IWSClient wsClient = (IWSClient) client;

        if (connection == null) {
            log.info("Connect's transferData are NULL");
            return true;
        }

        String authToken;
        // Token reconnect: the token must map to the session id of an existing registry entry.
        // That entry's stored Connection then replaces the one just received, so parameters sent
        // with a reconnect are ignored.
        if (connection.getAuthToken() != null) {
            authToken = connection.getAuthToken();
            String sessionId = WCSClients.getInstance().getClientIdByToken(authToken);
            if (Strings.isNullOrEmpty(sessionId)) {
                return false;
            } else {
                // The entry is removed under its old session id and added back under the new
                // transport's client id with the same token, so later lookups by the new client id
                // find the kept WCSClient.
                wcsClient = WCSClients.getInstance().remove(sessionId);
                connection = wcsClient.getConnection();
                WCSClients.getInstance().add(client.getClientId(), authToken, wcsClient);
            }
        } else {
            // A fresh client uses its own client id as token; createNewWCSClient registers it, so
            // no add is needed on this path.
            authToken = client.getClientId();
            wcsClient = createNewWCSClient(client, connection, authToken);
            if (wcsClient == null) {
                return false;
            }
        }

        // The app class names are cleared on the object that is sent onward, the effective token
        // is set and the status becomes ESTABLISHED.
        connection.setAppMainClass(null);
        connection.setAppCallbackClass(null);
        connection.setAuthToken(authToken);
        connection.setStatus(ConnectionStatus.ESTABLISHED.toString());

        try {
            if (connection.getRestClientConfig() != null) {
                log.info("RestClientConfig for client " + connection.getSessionId() + ":\n" + JsonUtil.getInstance().toPrettyJson(connection.getRestClientConfig()));
            }
            // The client-supplied REST config and the urlServer custom value are removed after
            // logging, before injectRestContext is applied and the connection is posted to the
            // manager API.
            connection.setRestClientConfig(null);
            connection.removeCustom("urlServer");
            wsClient.injectRestContext(connection);
            // The manager API result, not the local connection, is what the client receives as
            // getUserData. If the REST call or a filter throws, the exception is swallowed and
            // getUserData is skipped, but the connect still succeeds.
            Connection connectionResult = ManagerApiConnection.instance().getApiMethodResult(wsClient.getRestClientConfig(), "ConnectionStatusEvent", connection, true);
            client.call("getUserData", AmfConverter.convert(connectionResult));
        } catch (RestResponseException | RemoteFilterException e) {
            /** ignore */
        }

        if (log.isDebugEnabled()) {
            log.info("Version - " + Config.getInstance().getVersion());
        }
        // The version is sent whether or not the manager API step succeeded.
        client.call("getVersion", Config.getInstance().getVersion());

        // The WCSClient is bound to the new transport last, after user data and version have been
        // sent.
        wcsClient.setClientAndSendNotification(client);
        if (log.isDebugEnabled()) {
            log.info("getRtmpClients " + WCSClients.getInstance());
        }

        log.info("Connected client: " + wcsClient.getClientConfig());
        return true;
    }

    private WCSClient createNewWCSClient(IClient client, Connection connection, String authToken) {
        // A missing width or height defaults to 0, so a client that sends neither gets the
        // resolution string "0x0".
        int width = 0;
        if (connection.getWidth() != null) {
            width = connection.getWidth();
        }
        int height = 0;
        if (connection.getHeight() != null) {
            height = connection.getHeight();
        }
        String swfUrl = client.getInternalUrl();

        WCSClient wcsClient = null;
        com.norvanix.sdk.client.ClientConfig clientConfig = new com.norvanix.sdk.client.ClientConfig();
        com.norvanix.sdk.client.MediaConfig mediaConfig = new com.norvanix.sdk.client.MediaConfig();

        mediaConfig.setWidth(width);
        mediaConfig.setHeight(height);
        mediaConfig.setSupportedResolutions(width + "x" + height);
        mediaConfig.setUseDTLS(true);
        mediaConfig.setClientConfig(clientConfig);

        clientConfig.setCustomConfig(connection.getCustom());

        clientConfig.setAuthToken(authToken);
        clientConfig.setClientVersion(connection.getClientVersion());
        clientConfig.setClientOSVersion(connection.getClientOSVersion());
        clientConfig.setClientBrowserVersion(connection.getClientBrowserVersion());
        clientConfig.setKeepAlive(connection.isKeepAlive());
        // A connect counts as media-only unless a SIP login, a non-null password and a SIP domain
        // are all given. An empty password string still selects the SIP branch; a missing password
        // selects media.
        if (Strings.isNullOrEmpty(connection.getSipLogin()) || connection.getSipPassword() == null || Strings.isNullOrEmpty(connection.getSipDomain())) {
            // Media Call

            String mediaLogin = new BigInteger(130, new Random()).toString(32);
            // The media login above is 130 random bits printed in base 32, at most 26 characters
            // since each digit holds 5 bits. The RTSP and RTMP flags come from the transport's
            // concrete type.
            clientConfig.setRtspMedia(client instanceof RtspAgent);
            clientConfig.setRtmpAgent(client instanceof RtmpPullAgent);
            clientConfig.setWsTunnel(connection.getUseWsTunnel());
            clientConfig.setUseBase64BinaryEncoding(connection.getUseBase64BinaryEncoding());
            clientConfig.setWsTunnelPacketization2(connection.getUseWsTunnelPacketization2());
            clientConfig.setMsePacketizationVersion(connection.getMsePacketizationVersion());
            clientConfig.setLogin(mediaLogin);
            // Media-only clients never register with a SIP server.
            clientConfig.setRegRequired(false);
            clientConfig.setSwfUrl(swfUrl);
            clientConfig.setAuthDate(new Date());

            if (log.isDebugEnabled()) {
                log.debug(clientConfig.toString());
            }
            try {
                // Initialization failures leave wcsClient null and are handled once, after both
                // branches.
                wcsClient = new MediaWCSClient(clientConfig, mediaConfig, client, connection.getAppCallbackClass());
            } catch (WCSClientInitializationException e) {
                log.error("Failed to initialize client " + e.getMessage());
            }
        } else {
            // SIP defaults: the authentication name and visible name fall back to the login, the
            // outbound proxy to the domain, the port to the standard SIP port 5060, and
            // registration to required. For example, login "alice" with nothing else set gives
            // authName "alice", a proxy equal to the domain, and port 5060.
            clientConfig.setLogin(connection.getSipLogin());
            String authenticationName = connection.getSipAuthenticationName();
            if( Strings.isNullOrEmpty( authenticationName) ) authenticationName = connection.getSipLogin();
            clientConfig.setAuthenticationName(authenticationName);
            clientConfig.setPassword(connection.getSipPassword());
            clientConfig.setDomain(connection.getSipDomain());
            String outboundProxy = connection.getSipOutboundProxy();
            if( Strings.isNullOrEmpty( outboundProxy ) ) outboundProxy = connection.getSipDomain();
            clientConfig.setOutboundProxy(outboundProxy);
            Integer port = connection.getSipPort();
            if( port == null ) port = 5060;
            clientConfig.setPort(port);
            // qValue is read from the custom map and is null when absent.
            clientConfig.setQValue(connection.getCustomAsString("qValue", null));
            clientConfig.setContactParams(connection.getSipContactParams());
            String visibleName = connection.getSipVisibleName();
            if( Strings.isNullOrEmpty( visibleName) ) visibleName = connection.getSipLogin();
            clientConfig.setVisibleName(visibleName);
            Boolean regRequired = connection.getSipRegisterRequired();
            if( regRequired == null ) regRequired = true;
            clientConfig.setRegRequired(regRequired);

            clientConfig.setSwfUrl(swfUrl);
            clientConfig.setAuthDate(new Date());
            try {
                wcsClient = new MainWCSClient(clientConfig, mediaConfig, client, connection.getAppCallbackClass());
            } catch (WCSClientInitializationException e) {
                log.error("Failed to initialize client " + e.getMessage());
            }
        }
        // On failure the transport is closed with code 1000, and the null result makes connection
        // return false.
        if (wcsClient == null) {
            client.disconnect(1000, "Failed to create appCallbackClass");
            return null;
        }

        if (!Strings.isNullOrEmpty(connection.getLogLevel())) {
            // The level name is upper-cased and parsed with a null default. An unknown name such
            // as "verbose" leaves the client's logger level unchanged, while "debug" becomes
            // DEBUG.
            Level level = Level.toLevel(connection.getLogLevel().toUpperCase(), null);
            if (level != null) {
                wcsClient.setLoggerLevel(level);
            }
        }

        wcsClient.setMediaProviders(connection.getMediaProviders());

        if (log.isDebugEnabled()) {
            log.info(clientConfig.toString());
        }


        // Registration happens only after the client is fully configured, under both the transport
        // client id and the token used later for reconnects.
        WCSClients.getInstance().add(client.getClientId(), authToken, wcsClient);

        return wcsClient;
    }

    /**
     * Handle disconnect, initiated from WCS client
     * Disconnects synchronously or asynchronously depending on settings
     */
    @Override
    public CompletableFuture<Boolean> disconnect(IClient client, String connectionSessionId) {
        // Lookup by the transport's client id. A transport with no registered WCSClient completes
        // with false and nothing is released.
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());

        if (wcsClient != null) {
            if (ASYNC_DISCONNECT) {
                return disconnectAsync(wcsClient, connectionSessionId);
            } else {
                return disconnectSync(wcsClient, connectionSessionId);
            }
        }
        return CompletableFuture.completedFuture(false);
    }

    private CompletableFuture<Boolean> disconnectAsync(WCSClient wcsClient, String connectionSessionId) {
        // Any exception thrown by disconnectSync is rethrown as CompletionException, so the
        // returned future completes exceptionally instead of losing the error.
        return CompletableFuture.supplyAsync(() -> {
                    try {
                        return disconnectSync(wcsClient, connectionSessionId).get();
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                }, disconnectExecutor
        );
    }

    private CompletableFuture<Boolean> disconnectSync(WCSClient wcsClient, String connectionSessionId) {
        // The order matters. The registry entry and softphone are dealt with first, then logs are
        // saved, then DISCONNECTED is posted, and only then is the client released or detached.
        log.info("Disconnect client: " + wcsClient);
        if (wcsClient != null) {
            // Media-only clients are always removed and closed, whatever their keep-alive setting;
            // their logs are saved before close.
            if (wcsClient instanceof MediaWCSClient) {
                WCSClients.getInstance().remove(wcsClient.getClient().getClientId());
                MediaWCSClient mediaWCSClient = (MediaWCSClient) wcsClient;
                saveLogs(wcsClient, connectionSessionId);
                mediaWCSClient.close();
            } else if (wcsClient instanceof MainWCSClient) {
                if (log.isDebugEnabled()) {
                    log.info("Shutdown FlashClient: " + wcsClient.getClientConfig().getLogin());
                }
                ISoftphone softphone = wcsClient.getSoftphone();
                // Keep-alive SIP clients stay registered and keep their softphone, and only the
                // calls tied to this session id are cleared. A later connect with the auth token
                // can then rebind them.
                if (wcsClient.getClientConfig().isKeepAlive()) {
                    if (softphone != null) {
                        softphone.getCalls().clearCalls(connectionSessionId);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        log.info("Shutdown MainWCSClient: " + wcsClient.getClientConfig().getLogin());
                    }
                    WCSClients.getInstance().remove(wcsClient.getClient().getClientId());
                    if (softphone != null) {
                        try {
                            // A release failure is logged and the disconnect continues, so the
                            // status event and release below still run.
                            softphone.release(connectionSessionId);
                        } catch (Exception e) {
                            log.error("Can not release softphone! Possible leak", e);
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.info("Release sip account in pool: " + wcsClient.getClientConfig().getLogin());
                    }
                }
                // For SIP clients, logs are saved after the softphone is released or its calls are
                // cleared.
                saveLogs(wcsClient, connectionSessionId);
            }
            IClient client = wcsClient.getClient();
            // The DISCONNECTED event carries the app key and client id of the transport being
            // dropped. It is sent asynchronously, so disconnect does not wait on the manager API.
            Status connectionStatus = new Status();
            connectionStatus.setAppKey(client.getAppKey());
            connectionStatus.setSessionId(client.getClientId());
            connectionStatus.setStatus(ConnectionStatus.DISCONNECTED.toString());
            ManagerApiConnection.instance().notifyApiAsync(client.getRestClientConfig(), "ConnectionStatusEvent", connectionStatus, false);

            // Keep-alive removes the WebSocket channel from WSClients and unbinds the transport by
            // setting it to null, leaving the WCSClient alive. Other clients are released
            // entirely.
            if (wcsClient.getClientConfig().isKeepAlive()) {
                if (client instanceof WSClient) {
                    WSClients.getInstance().removeClient(((WSClient) client).getChannel());
                }
                wcsClient.setClientAndSendNotification(null);
            } else {
                wcsClient.release();
            }
            return CompletableFuture.completedFuture(true);
        }
        return CompletableFuture.completedFuture(false);
    }

    private void saveLogs(WCSClient wcsClient, String connectionSessionId) {
        // Every disconnect writes the client log block to the push-log logger. A report file is
        // added only when extended logging is on or the client forces logging.
        String pushedLogs = preparePushedLogs(wcsClient);
        log_pushLogs.info(pushedLogs);

        if (Settings.ENABLE_EXTENDED_LOGGING.getValue() || wcsClient.getClientConfig().isForceLogger()) {
            saveLogsToFile(wcsClient.getClientConfig().getLogFolder(), "Report by disconnect", wcsClient);
        }

        // logClientDisconnect and the remote DISCONNECTED event both receive the session id of the
        // ending connection.
        logClientDisconnect(wcsClient, connectionSessionId);
        RemoteEventLogger.getInstance().logConnectionEvent(wcsClient.getClient().getClientId(), ConnectionState.DISCONNECTED, connectionSessionId);
    }

    /**
     * Used by session debug: the same log block is logged, and the report file is always written
     * to the given folder under the given title.
     */
    private void saveLogs(WCSClient wcsClient, String folder, String title) {
        String pushedLogs = preparePushedLogs(wcsClient);
        log_pushLogs.info(pushedLogs);

        saveLogsToFile(folder, title, wcsClient);
    }

    private String preparePushedLogs(WCSClient wcsClient) {
        // Reads the logs gathered by pushLogs. An empty buffer is replaced with a hint, so the
        // LOGS section is never empty.
        String logs = ((AbstractWCSClient) wcsClient).getLogs().toString();
        if (logs.equals("")) {
            logs = "Client didn't pushed logs to server, try to enable push_log at client side.";
        }

        // The block is framed by BEGIN and END markers and holds the client config, the transport
        // object and the logs, each on its own line.
        StringBuffer str = new StringBuffer();
        str.append("\n[-- BEGIN CLIENT LOG --]\n");
        str.append("CONF: " + wcsClient.getClientConfig() + "\n");
        str.append("IMPL: " + wcsClient.getClient() + "\n");
        str.append("LOGS:\n" + logs + "\n");
        str.append("[-- END CLIENT LOG ----]");

        return str.toString();
    }

    /**
     * Send DTMF to channel, received from WCS client
     * @param dtmf dtmf info and client callId
     */
    @Filtered("sendDtmf")
    public void sendDtmf(IClient client, DTMF dtmf) {
        // Incomplete DTMF requests, with no digits, zero length or no call id, are dropped without
        // any reply to the client.
        if (dtmf.getDtmf() == null || dtmf.length() <= 0 || dtmf.getCallId() == null) {
            return;
        }

        // Assumes connection registered the client. The softphone sends the digits on the call
        // named inside the DTMF object.
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("sendDtmf " + dtmf.getDtmf() + " client: " + wcsClient);
        try {
            wcsClient.getSoftphone().sendDtmf(dtmf);
        } catch (SoftphoneException e) {
            log.error("Can not send DTMF", e);
        }
    }

    public void msrpCall(IClient client, Call call) throws UrlConflictException {
        log.info("msrpCall "+call);

        // MSRP calls take the same path as other calls; whether the media is MSRP is decided by
        // the msrp flag on the call itself.
        call(client, call);
    }

    /**
     * Method to initiate call by WCS client
     * @param client from which comes call request
     * @param call call info
     */
    @Filtered("call")
    public void call(IClient client, Call call) throws UrlConflictException {
        log.info("Call start - "+call);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());

        // The caller is always this client's login. Any caller the request carried is overwritten,
        // in the Call object too.
        String caller = wcsClient.getClientConfig().getLogin();
        call.setCaller(caller);
        String callee = call.getCallee();
        String visibleName = call.getVisibleName();
        Boolean hasAudio = call.getHasAudio();
        Boolean hasVideo = call.getHasVideo();
        Boolean msrp = call.getMsrp();
        // With msrp set, the client SDP is not passed on to the softphone.
        String sdp = msrp ? null : call.getSdp();
        Map inviteParameters = call.getInviteParameters();

        // The empty-callee check comes first, so such requests fail before the rate limit or the
        // RTMP checks run.
        if (Strings.isNullOrEmpty(callee)) {
            //callee name is not specified
            wcsClient.getCallbackHandler().fail("CALLEE_NAME_IS_NULL", null);
            return;
        } else {
            // The visible name falls back from the call request to the name set at connect, then
            // to the login. For example, an empty request name with no configured name gives the
            // login.
            if (visibleName == null || visibleName.length() == 0) {
                //if not specified in call params, use visible name specified at app start
                visibleName = wcsClient.getClientConfig().getVisibleName();
            }

            if (visibleName == null || visibleName.length() == 0) {
                //finally, if not specified at app start, use working softphone name
                visibleName = wcsClient.getClientConfig().getLogin();
            }
            // Calls over the per-client call rate limit are refused with a FAILED CallStatusEvent
            // sent as "fail", with reason "cps exceeded" and the request's call id.
            if( !CpsLimit.getInstance().isAllowed( client.getClientId() ) ) {
                Status callStatus = new Status();
                client.injectRestContext(callStatus);
                callStatus.setId(call.getCallId());
                callStatus.setInfo("cps exceeded");
                callStatus.setStatus(SoftphoneCallState.FAILED.toString());
                callStatus.setApiMethod("CallStatusEvent");
                client.call("fail", AmfConverter.convert(callStatus));
                return;
            }
            String rtmpUrl = call.getRtmpUrl();
            String rtmpStream = call.getRtmpStream();
            if( !Strings.isNullOrEmpty( rtmpUrl) ) {
                // Two checks guard an RTMP target: an active RTMP call with key url/stream, and
                // any registered RTMP agent on url/prefix+stream. With url "u", stream "s" and
                // prefix setting "p", the keys are "u/s" and "u/ps", and a match on either rejects
                // the call.
                String key = rtmpUrl + "/" + rtmpStream;
                String transponderLocalPrefix = Settings.RTMP_TRANSPONDER_STREAM_NAME_PREFIX.getValue();
                if( RtmpCalls.getInstance().hasCall(key) || !RtmpAgentRegistry.getInstance().findAgents(new com.norvanix.server.commons.rmi.data.impl.AgentFilter(rtmpUrl + "/" + transponderLocalPrefix + rtmpStream)).isEmpty()) {
                    //rejecting call if such rtmp stream exists
                    if( client instanceof RestClient ) {//rest client case
                        // REST clients get UrlConflictException thrown to the caller. Other
                        // clients get a FAILED status event instead, and the method returns.
                        throw new UrlConflictException( "rtmpUrl is already used with other call" );
                    } else {//wcs client case
                        log.info("Rejecting call request, rtmp url already active " + key);
                        Status callStatus = new Status();
                        client.injectRestContext(callStatus);
                        callStatus.setId(call.getCallId());
                        callStatus.setInfo("Rtmp url " + key + " already active");
                        callStatus.setStatus(SoftphoneCallState.FAILED.toString());
                        callStatus.setApiMethod("CallStatusEvent");
                        client.call("fail", AmfConverter.convert(callStatus));
                        return;
                    }
                }
            }
            try {
                /** create call params and pass them to softphone call */
                CallParams callParams = new CallParams();
                callParams.setCallId(call.getCallId());
                callParams.setCallee(callee);
                callParams.setCaller(caller);
                callParams.setVisibleName(visibleName);
                callParams.setHasAudio(hasAudio);
                callParams.setHasVideo(hasVideo);
                callParams.setSdp(sdp);
                callParams.setMsrp(msrp);
                callParams.setInviteParameters(inviteParameters);
                callParams.setMediaProvider( call.getMediaProvider());
                callParams.setRtmpUrl( rtmpUrl );
                callParams.setRtmpStream( rtmpStream );
                callParams.setStreamName(call.getStreamName());
                callParams.setSipSDP(call.getSipSDP());
                // Must run before softphone.call so the local flag is already in the params.
                processLocal(callParams);
                // The returned call is used only for logging; failures reach the client through
                // the callback handler below.
                ISoftphoneCall softphoneCall = wcsClient.getSoftphone().call(callParams);
                log.info("Call end - "+softphoneCall+" client: "+wcsClient);
            } catch (LicenseRestictionException e) {
                log.info(e.getMessage());
                wcsClient.getCallbackHandler().fail("LICENSE_RESTRICTION", null);
            } catch (PortsBusyException e) {
                wcsClient.getCallbackHandler().fail("MEDIA_PORTS_BUSY", null);
            } catch (SoftphoneException e) {
                // A SoftphoneException caused by SipRequestException is reported as
                // USER_NOT_AVAILABLE and logged at info only. Any other cause, or none, becomes
                // INTERNAL_SIP_ERROR with the full stack trace.
                Throwable se_cause = e.getCause();
                if (se_cause != null) {
                    if (se_cause instanceof SipRequestException) {
                        SipRequestException sre = (SipRequestException) se_cause;
                        log.info("Wrong invite params: " + sre.getMessage());
                        if (log.isDebugEnabled()) {
                            log.debug("Error cause", e);
                        }
                        wcsClient.getCallbackHandler().fail("USER_NOT_AVAILABLE", null);
                        return;
                    }
                }
                log.error(e.getMessage(), e);
                wcsClient.getCallbackHandler().fail("INTERNAL_SIP_ERROR", null);
            }
        }
    }

    /**
     * Marks the call as local if the callee is registered with this server's IP as domain and outbound proxy
     * @param callParams
     */
    private void processLocal(CallParams callParams) {
        // Does nothing unless local videochat is enabled and the callee's login belongs to a
        // registered client. Local means that client's SIP domain and outbound proxy both equal
        // the server's IP setting. For example, with IP setting X, a domain and proxy both X mark
        // the call local, while a proxy on any other host does not.
        if (Settings.ENABLE_LOCAL_VIDEOCHAT.getValue()) {
            WCSClient callee = WCSClients.getInstance().findByLogin(callParams.getCallee());
            if (callee != null) {
                String callee_addr = callee.getClientConfig().getDomain();
                String caller_addr = callee.getClientConfig().getOutboundProxy();
                String local = Settings.IP.getValue();
                if (local.equals(callee_addr) && local.equals(caller_addr)) {
                    WCSClient caller = callee;
                    if (caller != null) {
                        callParams.setLocal(true);
                    }
                }
            }
        }
    }

    /**
     * Method to answer call, initiated by client
     * @param client client object
     * @param call call info: id, hasVideo, sdp
     */
    @Filtered("answer")
    public void answer(IClient client, Call call) {
        String callId = call.getCallId();
        Boolean hasVideo = call.getHasVideo();
        String sdp = call.getSdp();
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("answer callId: " + callId + " hasVideo: " + hasVideo + " client: " + wcsClient + " sdp is not null: " + (sdp != null));
        try {
            // hasVideo, the client SDP and the separate SIP SDP are passed as received. A
            // SoftphoneException is only logged, and the client gets no reply here.
            wcsClient.getSoftphone().answer(callId, hasVideo, sdp, call.getSipSDP());
        } catch (SoftphoneException e) {
            log.error("Can not answer the call", e);
        }
    }

    /**
     * Send "update call to video" request by SIP to remote client
     */
    public void updateCallToVideo(IClient client, CallArguments callArguments) {
        // The call id is the first positional argument, read as a string.
        String callId = callArguments.getArgumentAsString(0);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("updateCallToVideo callId: " + callId + " client: " + wcsClient);
        try {
            wcsClient.getSoftphone().updateCallToVideo(callId);
        } catch (SoftphoneException e) {
            log.error("Can not update call to video", e);
        }
    }

    public void changeMediaRequest(IClient client, CallArguments callArguments) {
        // The call id and new SDP come from the first argument as a transfer object. Errors are
        // logged and not reported to the client.
        TransferObject transferObject = callArguments.getArgumentAsTransferObject(0);
        String callId = transferObject.getString("callId");
        String sdp = transferObject.getString("sdp");
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        try {
            wcsClient.getSoftphone().changeMedia(callId, sdp);
        } catch (SoftphoneException e) {
            log.error("Can not update call to video", e);
        }

    }

    /**
     * Method to transfer call to specified target
     * @param client client object, associated with call
     * @param transfer transfer info: callId and target
     */
    @Filtered("transfer")
    public void transfer(IClient client, Transfer transfer) {
        String callId = transfer.getCallId();
        String target = transfer.getTarget();
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("transfer callId: " + callId + " target: " + target + " client: " + wcsClient);
        try {
            // The target is passed to the softphone as the client sent it; nothing here checks it.
            wcsClient.getSoftphone().transfer(callId, target);
        } catch (SoftphoneException e) {
            log.error("Can not transfer call", e);
        }
    }

    /**
     * Method to hold call
     * @param client client object, associated with call
     * @param call call data with such param as callId
     */
    @Filtered("hold")
    public void hold(IClient client, Call call) {
        String callId = call.getCallId();
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("hold callId: " + callId + " client: " + wcsClient);
        try {
            // The hold-for-transfer flag comes from the request; unhold always passes false for
            // it.
            wcsClient.getSoftphone().hold(callId, true, call.getHoldForTransfer());
        } catch (SoftphoneException e) {
            log.error("Can not hold call", e);
        }
    }

    /**
     * Method to unhold (resume) existing call on hold
     * @param client client object, associated with call
     * @param call call data with such param as callId
     */
    @Filtered("unhold")
    public void unhold(IClient client, Call call) {
        String callId = call.getCallId();
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("unhold callId: " + callId + " client: " + wcsClient);
        try {
            // The same softphone hold method, with the hold flag false, resumes the call.
            wcsClient.getSoftphone().hold(callId, false, false);
        } catch (SoftphoneException e) {
            log.error("Can not hold call", e);
        }
    }

    /**
     * Method to hangup call
     * @param call call info: callId
     */
    @Filtered("hangup")
    public void hangup(IClient client, Call call) {
        String callId = call.getCallId();
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        log.info("hangup callId: " + callId + " client: " + wcsClient);
        try {
            // The call id is passed as received; a SoftphoneException is logged and not sent back.
            wcsClient.getSoftphone().hangup(callId);
        } catch (SoftphoneException e) {
            log.error("Can not hangup call", e);
        }
    }

    /**
     * Method to send message to remote client by SIP
     * @param client sending client
     * @param msg Message {id, to, from, body, contentType}
     */
    @Filtered("sendMessage")
    public void sendMessage(IClient client, Message msg) {
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        InstantMessage instantMessage = new InstantMessage();
        instantMessage.setId(msg.getId());
        instantMessage.setBody(msg.getBody());
        instantMessage.setContentType(msg.getContentType());
        instantMessage.setFrom(msg.getFrom());
        // The To field has all whitespace removed while recipients keep the raw string. For
        // example, "a, b" becomes To "a,b" and recipients "a, b".
        instantMessage.setTo(msg.getTo().replaceAll("\\s",""));
        instantMessage.setImdnRequired(msg.getIsImdnRequired());
        instantMessage.setRecipients(msg.getTo());
        log.info("sendInstantMessage " + instantMessage);
        try {
            wcsClient.getSoftphone().sendInstantMessage(instantMessage);
        } catch (SoftphoneException e) {
            log.error("Can not send instant message", e);
        }
    }

    /**
     * Method to send info message to remote client by SIP
     * @param client sending client
     * @param callArguments info parameters
     */
    public void sendInfo(IClient client, CallArguments callArguments) {
        // Reads contentType, body and callId from the first argument; InfoParams takes them in
        // that order.
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        TransferObject serviceInfo = callArguments.getArgumentAsTransferObject(0);

        InfoParams infoParams = new InfoParams(
                serviceInfo.getString("contentType"),
                serviceInfo.getString("body"),
                serviceInfo.getString("callId")
        );

        log.info("sendInfo callId: " + infoParams.getCallId() + " body: " + infoParams.getBody() + " client: " + wcsClient);

        try {
            wcsClient.getSoftphone().sendInfo(infoParams);
        } catch (SoftphoneException e) {
            log.error("Can not send info", e);
        }
    }

    /**
     * Method to send a SIP subscription
     * @param client sending client
     * @param subscribe subscription parameters
     */
    @Filtered("subscribe")
    public void subscribe(IClient client, Subscribe subscribe) {
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        try {
            // Only the expiry and the event name are copied from the request.
            SubscribeParams subscribeParams = new SubscribeParams();
            subscribeParams.setExpires(subscribe.getExpires());
            subscribeParams.setEvent(subscribe.getEvent());
            wcsClient.getSoftphone().subscribe(subscribeParams);
        } catch (SoftphoneException e) {
            log.error("Can not subscribe", e);
        }
    }

    /**
     * Method to push logs from Client to Server
     * @param client sending client
     * @param shareLogs logs to push to Server
     */
    @Filtered("pushLogs")
    public void pushLogs(IClient client, Log shareLogs) {
        // Logs are appended to the client's buffer. preparePushedLogs reads them back at
        // disconnect, at session debug stop and for bug reports.
        AbstractWCSClient wcsClient = (AbstractWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
        wcsClient.appendLogs(shareLogs.getLogs());
    }


    /**
     * Installs, for HttpsURLConnection, a socket factory backed by the platform's default trust managers
     */
    public static void fixForSelfSignedCertificate() {
        // The factory is static JVM-wide state, so it applies to every HttpsURLConnection created
        // afterwards, not only this handler's.
        if (log.isDebugEnabled()) {
            log.debug("fixForSelfSignedCertificate");
        }
        // Install a socket factory backed by the platform's default trust managers
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust manager arrays make the context use the default managers, so
            // certificate checks follow the platform's default trust store.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            log.error("NoSuchAlgorithmException: " + e);
        } catch (KeyManagementException e) {
            log.error("KeyManagementException: " + e);
        }
    }

    public void notificationResult(IClient client, CallArguments callArguments) {
        TransferObject serviceInfo = callArguments.getArgumentAsTransferObject(0);
        String notificationId = serviceInfo.getString("notificationId");
        log.info("notificationResult " + serviceInfo + " notificationId: " + notificationId);
        // Looks up the pending server notification by id and passes it the whole argument object;
        // an unknown id is only logged.
        IServerNotificationResult notificationResult = ServerNotifyResults.findById(notificationId);
        if (notificationResult != null) {
            notificationResult.onResult(serviceInfo);
        } else {
            log.warn("serverNotificationResult was not found");
        }
    }

    @Filtered("sessionDebug")
    public void sessionDebug(IClient client, SessionDebugReport report) {
        // Session debug is off only when the system property is exactly "false"; when the property
        // is unset, it stays on.
        if ("false".equals(System.getProperty("sessionDebugEnabled"))) {
            log.warn("Session debug disabled");
            return;
        }
        IWSClient wsClient = (IWSClient) client;
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        // Clients that connection never registered are ignored.
        if (wcsClient == null) {
            log.info("No wcsClient. Return.");
            return;
        }
        String command = report.getCommand();
        log.info("Command " + command);
        // Commands are matched ignoring case, so "Start" and "START" both start a session.
        switch (command.toLowerCase()) {
            case "start":
                startSessionDebug(client);
                break;
            case "stop":
                stopSessionDebug(client);
                break;
            default:
                log.warn("Unknown command");
        }
    }

    private void startSessionDebug(IClient client) {
        IWSClient wsClient = (IWSClient) client;
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        // Does nothing when a session is already running, so a repeated start does not replace the
        // listener or resend events.
        if (wcsClient.isSessionDebugEnabled()) {
            return;
        }
        log.info("Start session debug " + client.getClientId());
        Level logLevel = Level.toLevel(Settings.CLIENT_LOG_LEVEL.getValue());
        // In log4j a higher level number is less verbose. A configured INFO or WARN therefore
        // raises this client to DEBUG, while TRACE, which is below DEBUG, is left as is. An
        // unrecognised setting name parses as DEBUG.
        if (logLevel.toInt() >= Level.DEBUG_INT) {
            wcsClient.setLoggerLevel(Level.DEBUG);
        }
        new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The listener starts one dump per stream direction into the client's log folder, named
        // publisher or subscriber. It keeps each process and stream so stopSessionDebug can stop
        // the dumps and judge the outcome.
        wcsClient.setSessionDebugListener(new SessionDebugListener() {
            @Override
            public void onPublishedSessionStarted(Stream stream) {
                this.publisherStream = stream;
                publisherProcess = ThreadDumper.startDump(ThreadDumper.prepareStreamDump(wcsClient, stream, true), wcsClient.getClientConfig().getLogFolder(), "publisher");
            }

            @Override
            public void onSubscribedSessionStarted(Stream stream) {
                this.subscriberStream = stream;
                subscriberProcess = ThreadDumper.startDump(ThreadDumper.prepareStreamDump(wcsClient, stream, false), wcsClient.getClientConfig().getLogFolder(), "subscriber");
            }

            @Override
            public void onPublishedSessionStopped(Stream stream) {
                // Clearing the process after stopping it keeps a later stop callback from acting
                // on it twice.
                if (publisherProcess != null) {
                    ThreadDumper.stopDump(publisherProcess);
                    publisherProcess = null;
                }
            }

            @Override
            public void onSubscribedSessionStopped(Stream stream) {
                if (subscriberProcess != null) {
                    ThreadDumper.stopDump(subscriberProcess);
                    subscriberProcess = null;
                }
            }
        });
        // STARTED is posted to the manager API, and its result becomes the event the client sees.
        // If the REST call fails, the client gets a "fail" status and then still the local STARTED
        // event.
        SessionDebugReport statusEvent = new SessionDebugReport();
        statusEvent.setStatus(SessionDebugStatus.STARTED);
        wsClient.injectRestContext(statusEvent);
        try {
            statusEvent = ManagerApiConnection.instance().getApiMethodResult(wsClient.getRestClientConfig(), "SessionDebugStatusEvent", statusEvent, true);
        } catch (RestResponseException | RemoteFilterException e) {
            Status status = RestUtils.exceptionToStatus(e);
            client.call("fail", AmfConverter.convert(status));
        }
        client.call("notifySessionDebugEvent", AmfConverter.convert(statusEvent));
        // The flag is set last; both the start guard above and stopSessionDebug read it.
        wcsClient.setSessionDebug(true);
    }

    private void stopSessionDebug(IClient client) {
        IWSClient wsClient = (IWSClient) client;
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        // A stop without a running session replies FAILED at once, without contacting the manager
        // API or saving logs.
        if (!wcsClient.isSessionDebugEnabled()) {
            SessionDebugReport statusEvent = new SessionDebugReport();
            statusEvent.setStatus(SessionDebugStatus.FAILED);
            client.call("notifySessionDebugEvent", AmfConverter.convert(statusEvent));
            return;
        }
        log.info("Stop session debug " + client.getClientId());
        // Dumps still running are stopped here; the listener keeps its process references.
        Process publisherProcess = wcsClient.getSessionDebugListener().getPublisherProcess();
        if (publisherProcess != null) {
            ThreadDumper.stopDump(publisherProcess);
        }
        Process subscriberProcess = wcsClient.getSessionDebugListener().getSubscriberProcess();
        if (subscriberProcess != null) {
            ThreadDumper.stopDump(subscriberProcess);
        }
        // Two events reach the client: first STOPPED (the manager API's version when it answers),
        // then the final result with the archive path.
        SessionDebugReport statusEvent = new SessionDebugReport();
        statusEvent.setStatus(SessionDebugStatus.STOPPED);
        wsClient.injectRestContext(statusEvent);
        try {
            statusEvent = ManagerApiConnection.instance().getApiMethodResult(wsClient.getRestClientConfig(), "SessionDebugStatusEvent", statusEvent, true);
        } catch (RestResponseException | RemoteFilterException e) {
            Status status = RestUtils.exceptionToStatus(e);
            client.call("fail", AmfConverter.convert(status));
        }
        client.call("notifySessionDebugEvent", AmfConverter.convert(statusEvent));
        // The result starts as PASSED. It becomes FAILED when either stream was never seen, or
        // when both streams ended FAILED; one failed stream alone still gives PASSED.
        statusEvent.setStatus(SessionDebugStatus.PASSED);
        Stream publisherStream = wcsClient.getSessionDebugListener().getPublisherStream();
        Stream subscriberStream = wcsClient.getSessionDebugListener().getSubscriberStream();

        if (publisherStream == null || subscriberStream == null) {
            //a publisher or subscriber stream is missing
            statusEvent.setStatus(SessionDebugStatus.FAILED);
        } else if (publisherStream.getStatus().equals(StreamStatus.FAILED) && subscriberStream.getStatus().equals(StreamStatus.FAILED)) {
            statusEvent.setStatus(SessionDebugStatus.FAILED);
        }
        // Debug is switched off before logs are written and archived, so a new start is accepted
        // afterwards. The title records the final status, e.g. "Report by session debug. Status
        // PASSED".
        wcsClient.setSessionDebug(false);
        saveLogs(wcsClient, wcsClient.getClientConfig().getLogFolder(), "Report by session debug" + ". Status " + statusEvent.getStatus());
        // The archive path, or null if archiving failed, is attached to the final event.
        String arch = prepareDebugArchive(wcsClient);
        statusEvent.setFile(arch);
        client.call("notifySessionDebugEvent", AmfConverter.convert(statusEvent));
    }

    @Filtered("submitBugReport")
    public void submitBugReport(IClient client, BugReport bugReport) {
        IWSClient wsClient = (IWSClient) client;
        String text = bugReport.getText();
        String type = bugReport.getType();
        log.info("submitBugReport: " + text);
        WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
        if (wcsClient == null) {
            log.info("No flashClient. Return.");
            return;
        }
        // The same log-level raise as at session debug start.
        Level logLevel = Level.toLevel(Settings.CLIENT_LOG_LEVEL.getValue());
        if (logLevel.toInt() >= Level.DEBUG_INT) {
            wcsClient.setLoggerLevel(Level.DEBUG);
        }
        // Reports are grouped in one folder per day, named by the current date in yyyy-MM-dd form
        // under bugreports.
        String folder = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The report text becomes the title in the file. A null file name means nothing was
        // written, and then no event is sent at all.
        String fileName = saveLogsToFile("bugreports/" + folder, text, wcsClient);
        if (fileName != null) {
            BugReport statusEvent = new BugReport();
            statusEvent.setFile(fileName);
            wsClient.injectRestContext(statusEvent);
            try {
                // The manager API result replaces the local event when the REST call succeeds. On
                // failure the client gets "fail" and then the local event carrying the file name.
                statusEvent = ManagerApiConnection.instance().getApiMethodResult(wsClient.getRestClientConfig(), "BugReportStatusEvent", statusEvent, true);
            } catch (RestResponseException | RemoteFilterException e) {
                Status status = RestUtils.exceptionToStatus(e);
                client.call("fail", AmfConverter.convert(status));
            }
            client.call("notifyBugReport", AmfConverter.convert(statusEvent));
            Integer dumpLevel = Settings.CLIENT_DUMP_LEVEL.getValue();
            // A media dump of the current call is started only for reports of type "no_media", in
            // any case, when CLIENT_DUMP_LEVEL is below 2. It is timed by NO_MEDIA_DUMP_INTERVAL
            // and written next to the report under the same file name.
            if ("no_media".equalsIgnoreCase(type) && dumpLevel < 2) {
                SipCallImpl call = (SipCallImpl) wcsClient.getSoftphone().getCurrentCall();
                // No dump is made without a current call, or when the current call is marked fake.
                if (call == null || call.isFake()) {
                    log.info("Current call is not found. Media dump will not be created.");
                    return;
                }
                ThreadDumper.startTimedDump(ThreadDumper.prepareCallDump(wcsClient, call), "bugreports/" + folder, fileName, Settings.NO_MEDIA_DUMP_INTERVAL.getValue());
            }
        }
    }


    /**
     * Returns the report's file name, not its path, or null on any failure. The file goes to
     * logs/<folder> under the install path.
     */
    private String saveLogsToFile(String folder, String text, WCSClient wcsClient) {
        String pushedLogs = preparePushedLogs(wcsClient);

        ClientConfig cfg = wcsClient.getClientConfig();

        StringBuilder sb = new StringBuilder();

        // The same timestamp goes into both the header and the file name.
        String time = Utils.newDate();

        sb.append(time).
                append(" Report login: ").append(cfg.getLogin()).
                append(" authName: ").append(cfg.getAuthenticationName()).
                append(" OS: ").append(cfg.getClientOSVersion()).
                append(" browser: ").append(cfg.getClientBrowserVersion()).
                append("\n");

        sb.append("Folder with logs: ").append(wcsClient.getClientConfig().getLogFolder()).append("\n");
        sb.append("Report Text: ").append(text).append("\n");
        sb.append(pushedLogs);

        // File names take the form client-<login>-<time>-<millis>.report, with the millisecond
        // count appended after the formatted time.
        String fileName = "client-" + cfg.getLogin() + "-" + time + "-" + System.currentTimeMillis() + ".report";
        FileOutputStream os = null;
        try {
            // Missing folders are created together with their parents; if that fails, the method
            // returns null.
            File logDir = new File(com.norvanix.sdk.config.Config.getFullPath("logs/" + folder));
            if (!logDir.exists()) {
                if (!logDir.mkdirs()) {
                    log.error("Can not create directory for reports '" + folder + "' in 'logs'");
                    return null;
                }
            }

            File reportFile = new File(logDir, fileName);
            // The login is part of the file name, so the resolved file must sit strictly inside
            // the report folder. A login such as "a/../../b" resolves one level above the folder,
            // fails the check, and nothing is written.
            if (!isInsideFolder(reportFile, logDir)) {
                log.error("Can not create report: " + fileName + " is outside of '" + folder + "' in 'logs'");
                return null;
            }
            os = new FileOutputStream(reportFile);
            // The report is written as UTF-8. The stream is closed in the finally block whether or
            // not the write succeeded.
            os.write(sb.toString().getBytes("UTF-8"));
            os.flush();
            log.info("Report " + fileName + " is submitted");
            return fileName;
        } catch (Exception ex) {
            log.error("Can not create report: " + fileName, ex);
            return null;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    public void setProperty(IClient client, CallArguments callArguments) {
        TransferObject transferObject = callArguments.getArgumentAsTransferObject(0);
        String name = transferObject.getString("name");
        String value = transferObject.getString("value");
        log.info("setProperty name: " + name + " value: " + value);
        // The name and value are stored on the client config as received; the client must already
        // be registered.
        WCSClients.getInstance().findByClientId(client.getClientId()).getClientConfig().setProperty(name, value);
    }

    @Filtered("sendXcapRequest")
    public void sendXcapRequest(IClient client, Xcap xcapObj) {
        // Null or empty URLs are ignored without any reply.
        if (!Strings.isNullOrEmpty(xcapObj.getUrl())) {
            try {
                // All whitespace is removed, including inside the URL; for example, "a b" becomes
                // "ab".
                String uri = CharMatcher.whitespace().removeFrom(xcapObj.getUrl());
                log.info("sendXcapRequest uri: " + uri);
                WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
                XcapParams xcapParams = new XcapParams();
                xcapParams.setUri(uri);
                wcsClient.getSoftphone().sendXcapRequest(xcapParams);
            } catch (SoftphoneException e) {
                // The stack trace is attached only at debug level; otherwise only the message is
                // logged.
                log.error("Can not send XCAP request", log.isDebugEnabled() ? e : null);
            }
        }
    }

    @Filtered("OnDataEvent")
    public void sendData(IClient client, Data data) {
        // Handled by this handler's own SendDataProcessor instance.
        sendDataProcessor.sendData(client, data);
    }

    /**
     * DataStatusEvent messages are accepted and discarded.
     */
    @Filtered("DataStatusEvent")
    public void DataStatusEvent(IClient client, Status status) {
        //Do nothing
    }

    private boolean isGetCalleeUrlConfigured() {
        String getCalleeUrl = Settings.GET_CALLEE_URL.getValue();
        // True when the setting differs from the default path constant, compared ignoring case.
        return !DEFAULT_GET_CALLEE_BY_TOKEN_URL.equalsIgnoreCase(getCalleeUrl);
    }

    /**
     * Archives the client's log folder into logs/bugreports/<login>.tar. Returns that path
     * relative to the install root, or null when the archive would fall outside the bugreports
     * folder or a command cannot be started.
     */
    private String prepareDebugArchive(WCSClient wcsClient) {
        String fName = wcsClient.getClientConfig().getLogin() + ".tar";
        String bugReportsFolder = Utils.getFullPath("logs/bugreports");
        String reportFolder = Utils.getFullPath("logs/" + wcsClient.getClientConfig().getLogFolder());
        // arguments are passed separately so that spaces in the login can not add extra arguments
        String[] command = {"tar", "cf", bugReportsFolder + "/" + fName, "-C", reportFolder, "."};
        try {
            // The login forms the archive name, so a name that resolves outside bugreports is
            // refused before any command runs.
            if (!isInsideFolder(new File(bugReportsFolder, fName), new File(bugReportsFolder))) {
                log.warn("Debug archive " + fName + " is outside of " + bugReportsFolder);
                return null;
            }
            // The commands run in this order: create the folder, delete any earlier archive for
            // this login, then tar the report folder's contents. Using -C with "." makes the
            // archive entries relative to that folder.
            Runtime.getRuntime().exec(new String[]{"mkdir", "-p", Utils.getFullPath("logs") + "/bugreports"});
            Runtime.getRuntime().exec(new String[]{"/bin/rm", "-rf", bugReportsFolder + "/" + fName});
            Runtime.getRuntime().exec(command);
            return "logs/bugreports/" + fName;
        } catch (Exception e) {
            log.warn("{}", e);
            return null;
        }
    }

    /**
     * Both paths are made canonical first, resolving ".." and links, and are then compared by path
     * elements; the folder itself does not count as inside. For example, with folder /a/b, /a/b/c
     * is inside but /a/bc and /a/b are not. Throws IOException when a canonical form cannot be
     * built, and both callers catch it.
     */
    private static boolean isInsideFolder(File file, File folder) throws IOException {
        java.nio.file.Path base = folder.getCanonicalFile().toPath();
        java.nio.file.Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }
}
