/*
 * Turns SDK softphone and SIP events into calls on the connected client, by method names held in
 * the string constants below, and into notifications to REST hooks through ManagerApiConnection.
 * Most handlers build an API data object, add the REST context with injectRestContext, and query a
 * named REST method asynchronously. On success the hook's returned object goes to the client; on
 * failure the client gets a FAIL call and then, in most handlers, the object as it was built. Call
 * events also publish, stop and remove a callback stream in StreamRegistry and RtmpStreamManager,
 * keyed by getCallbackStreamName(callId). incomingCall and notifyTransferRequest query their hooks
 * synchronously, and can throw RestResponseException back to the SDK caller.
 */
package com.norvanix.server.client.handler.wcs4;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.media.RecordReport;
import com.norvanix.sdk.sip.SipMessageObject;
import com.norvanix.sdk.sip.notification_result.NotifyMessageCallResult;
import com.norvanix.sdk.sip.notification_result.NullNotifyMessageCallResult;
import com.norvanix.sdk.sip.notify_message_callback.INotifyMessageCallback;
import com.norvanix.sdk.softphone.CallbackHandler;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.InstantMessageState;
import com.norvanix.server.client.IWSClient;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.Message;
import com.norvanix.server.commons.rmi.data.impl.SoftphoneCallState;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.Subscribe;
import com.norvanix.server.commons.rmi.data.impl.TransferStatus;
import com.norvanix.server.commons.rmi.data.impl.VideoRateStat;
import com.norvanix.server.commons.rmi.data.impl.Xcap;
import com.norvanix.server.commons.rmi.operations.exception.RestResponseException;
import com.norvanix.server.commons.util.RestUtils;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.streams.Publication;
import com.norvanix.server.rtmfp.streams.StreamRegistry;
import com.norvanix.server.rtmp.connection.RtmpConnection;
import com.norvanix.server.rtmp.rtmp.server.RtmpStreamManager;
import com.norvanix.server.ws.json.JsonUtil;
import com.norvanix.sip.subscribe.Subscription;
import com.norvanix.sip.call.SipCallImpl;
import com.norvanix.util.AmfConverter;
import com.norvanix.media.VideoFormat;

import javax.sip.RequestEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WCS4CallbackHandler extends CallbackHandler {

    /**
     * The logger category is the canonical class name with a leading underscore, so it is separate
     * from a logger named by the plain class name.
     */
    private static final Logger log = LoggerFactory.getLogger("_" + WCS4CallbackHandler.class.getCanonicalName());

    /**
     * Each constant is passed as the first argument of getClient().call, as the name of the
     * client-side method. FAIL is shared by every handler that reports an error.
     */
    private static final String INBOUND_VIDEO_RATE = "inboundVideoRate";
    private static final String OUTBOUND_VIDEO_RATE = "outboundVideoRate";
    private static final String FAIL = "fail";
    private static final String NOTIFY_MESSAGE = "notifyMessage";
    private static final String NOTIFY_AUDIO_CODEC = "notifyAudioCodec";
    private static final String NOTIFY_RECORD_COMPLETE = "notifyRecordComplete";
    private static final String NOTIFY_SUBSCRIPTION = "notifySubscription";
    private static final String NOTIFY_XCAP_RESPONSE = "notifyXcapResponse";
    private static final String REGISTERED = "registered";
    private static final String NOTIFY_INCOMING_CALL = "notifyIncomingCall";
    private static final String HOLD = "hold";
    private static final String FINISH = "finish";
    private static final String BUSY = "busy";
    private static final String NOTIFY_STREAM_STATUS_EVENT = "notifyStreamStatusEvent";
    private static final String NOTIFY_STREAM_EVENT = "notifyStreamEvent";
    private static final String TALK = "talk";
    private static final String SESSION_PROGRESS = "sessionProgress";
    private static final String NOTIFY_TRYING_RESPONSE = "notifyTryingResponse";
    private static final String NOTIFY_TRANSFER_EVENT = "notifyTransferEvent";
    private static final String AVAILABLE_STREAM = "availableStream";
    private static final String BASE_64_BINARY_DATA = "base64BinaryData";
    private static final String SET_REMOTE_PORTS = "setRemotePorts";
    private static final String SET_REMOTE_SDP = "setRemoteSDP";
    private static final String RING = "ring";
    private static final String NOTIFY_VIDEO_FORMAT = "notifyVideoFormat";

    /**
     * The wcsClient used throughout this class is the one stored by the superclass from this
     * argument.
     */
    public WCS4CallbackHandler(WCSClient wcsClient) {
        super(wcsClient);
    }

    @Override
    public String getCallbackStreamName(String streamName) {
        // The name is cut at its first underscore, and then every "CLIENT-" is removed. For
        // example, "CLIENT-abc_123" becomes "CLIENT-abc" and then "abc", giving "IN_abc", or
        // "IN_user1_abc" when a softphone exists and the login is "user1". A null name throws
        // NullPointerException here.
        int s = streamName.indexOf("_");
        if (s >= 0) {
            streamName = streamName.substring(0, s);
        }
        streamName = streamName.replaceAll("CLIENT-", "");
        // When a softphone is present, the login is added to the name, so the same call id under
        // two logins gives two separate stream names.
        if (wcsClient.getSoftphone() != null) {
            return "IN_" + getClientConfig().getLogin() + "_" + streamName;
        }
        return "IN_" + streamName;
    }

    /**
     * The cast fails with ClassCastException if the underlying client is not an IWSClient. Of all
     * the handlers, only notifyAudioCodec and notifyVideoFormat check the result for null.
     */
    public IWSClient getClient() {
        return (IWSClient) wcsClient.getClient();
    }

    @Override
    public void notifyBalance(String uri, SipMessageObject messageObject) {
        // Only logs the event; nothing is sent to the client or to REST.
        log.info("notifyBalance " + getUser());
    }

    @Override
    public void notifyRequest(RequestEvent methodObject) {
    }

    @Override
    public void notifyMessage(final InstantMessage message, SipMessageObject messageObject, final INotifyMessageCallback sipMsgCallback) {
        log.info("notifyMessage: {}, clientId: {} login: {}", message, getClient().getClientId(), getClientConfig().getLogin());
        // toApiMessage gives the API form that the hook and the client receive. The SIP raw text
        // and the REST context are added to this same object before the query.
        final Message msg = message.toApiMessage();
        // The raw SIP text is attached only when a SIP message object with a message is given.
        // Callers may pass null, or an empty object for a message that was never sent.
        if (messageObject != null && messageObject.getMessage() != null) {
            msg.setSipMessageRaw(messageObject.getMessage().toString());
        }
        getClient().injectRestContext(msg);

        // callResult is always non-null. With no SIP callback, NullNotifyMessageCallResult stands
        // in, so the close() and toAmfObj() calls in the lambdas need no null checks.
        final NotifyMessageCallResult callResult;
        if (sipMsgCallback != null) {
            callResult = new NotifyMessageCallResult(sipMsgCallback);
            if (log.isDebugEnabled())
                log.debug("notifyMessageCallResult has been created " + callResult);
        } else {
            callResult = new NullNotifyMessageCallResult();
        }

        // A RECEIVED message goes through the OnMessageEvent hook. Every other state goes through
        // MessageStatusEvent.
        if (message.getState().equals(InstantMessageState.RECEIVED)) {
            ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "OnMessageEvent", msg, true, (msg1, e) -> {
                // When the hook fails, the received message is not forwarded. The result is
                // closed, the SIP sender gets a 403 if there is a callback to reply through, and
                // the client gets only a FAIL status tagged MessageStatusEvent.
                if (e != null) {
                    callResult.close();
                    if (sipMsgCallback != null) {
                        sipMsgCallback.sendResponse(403);
                    }
                    Status status = RestUtils.exceptionToStatus(e);
                    status.setApiMethod("MessageStatusEvent");
                    getClient().call(FAIL, AmfConverter.convert(status));
                } else {
                    // The object returned by the hook is forwarded, so any changes the hook makes
                    // reach the client, together with the callback result.
                    getClient().call(NOTIFY_MESSAGE, AmfConverter.convert(msg1), callResult.toAmfObj());
                }
            });
        } else {
            // A sent "report_sm" message is reported to the hook with status
            // IMDN_NOTIFICATION_SENT instead of SENT.
            if ("report_sm".equals(message.getMessageType()) && message.getState().equals(InstantMessageState.SENT)) {
                msg.setStatus(InstantMessageState.IMDN_NOTIFICATION_SENT);
            }
            // Here a hook failure does not stop delivery. The client gets FAIL, and then
            // NOTIFY_MESSAGE with the message as built, so it receives two calls.
            ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "MessageStatusEvent", msg, true, (msg1, e) -> {
                Message sendMsg;
                if (e != null) {
                    sendMsg = msg;
                    getClient().call(FAIL, AmfConverter.convert(RestUtils.exceptionToStatus(e)));
                } else {
                    sendMsg = msg1;
                }
                getClient().call(NOTIFY_MESSAGE, AmfConverter.convert(sendMsg), callResult.toAmfObj());
            });
        }
    }

    @Override
    public void notifyAudioCodec(String from, String audioCodec) {
        log.info("notifyAudioCodec " + audioCodec + " " + getUser());
        final TransferObject callStatus = new TransferObject();
        // The codec name is lowercased for the client, for example "PCMU" becomes "pcmu". A null
        // codec throws at toLowerCase before the null check on the client below.
        callStatus.setString("name", audioCodec.toLowerCase());

        if (getClient() != null) {
            getClient().call(NOTIFY_AUDIO_CODEC, from, callStatus);
        }
    }

    @Override
    public void notifyOptions(SipMessageObject messageObject) {
    }

    @Override
    public void notifyRecordComplete(RecordReport report) {
        // The class name is written in full because RecordReport is already imported from the SDK.
        // The SDK report goes into this API object only as a JSON string.
        com.norvanix.server.commons.rmi.data.impl.RecordReport recordReport = new com.norvanix.server.commons.rmi.data.impl.RecordReport();
        recordReport.setReport(JsonUtil.getInstance().toJson(report));
        getClient().injectRestContext(recordReport);

        // Same pattern as the other async hooks: on failure, FAIL and then the report as built; on
        // success, the hook's report.
        ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "RecordingStatusEvent", recordReport, true, (msg, e) -> {
            com.norvanix.server.commons.rmi.data.impl.RecordReport report1;
            if (e != null) {
                report1 = recordReport;

                getClient().call(FAIL, AmfConverter.convert(RestUtils.exceptionToStatus(e)));
            } else {
                report1 = msg;
            }
            getClient().call(NOTIFY_RECORD_COMPLETE, AmfConverter.convert(report1));
        });
    }

    @Override
    public void notifySubscription(Subscription subscription, SipMessageObject messageObject) {
        // The REST context is added before the SIP raw text; both end up on the same object sent
        // to SubscriptionStatusEvent.
        final Subscribe s = subscription.toSubscribe();
        getClient().injectRestContext(s);
        if (messageObject != null) {
            s.setSipMessageRaw(messageObject.getMessage().toString());
        }

        ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "SubscriptionStatusEvent", s, true, (msg, e) -> {
            Subscribe sendSubscribe;
            if (e != null) {
                sendSubscribe = s;

                getClient().call(FAIL, AmfConverter.convert(RestUtils.exceptionToStatus(e)));
            } else {
                sendSubscribe = msg;
            }
            getClient().call(NOTIFY_SUBSCRIPTION, AmfConverter.convert(sendSubscribe));
        });
    }

    @Override
    public void notifyXcapResponse(String response, String url) {
        // The whole XCAP response body is logged at info level.
        log.info("notifyXcapResponse:\n" + response);

        // The URL and the response body are both carried to the XcapStatusEvent hook and on to the
        // client as one Xcap object.
        final Xcap xcap = new Xcap();
        xcap.setUrl(url);
        xcap.setResponseBody(response);
        getClient().injectRestContext(xcap);

        ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "XcapStatusEvent", xcap, true, (msg, e) -> {
            Xcap sendXcap;
            if (e != null) {
                sendXcap = xcap;

                getClient().call(FAIL, AmfConverter.convert(RestUtils.exceptionToStatus(e)));
            } else {
                sendXcap = msg;
            }
            getClient().call(NOTIFY_XCAP_RESPONSE, AmfConverter.convert(sendXcap));
        });
    }

    @Override
    public void registered(SipMessageObject messageObject) {
        log.info("registered " + getUser());

        final Status status = new Status();
        // The status string comes from ConnectionStatus.REGISTERED, and the same
        // RegistrationStatusEvent hook also receives UNREGISTERED and AUTHENTICATION_FAIL
        // statuses.
        status.setStatus(ConnectionStatus.REGISTERED.toString());
        getClient().injectRestContext(status);
        if (messageObject != null) {
            status.setSipMessageRaw(messageObject.getMessage().toString());
        }

        ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(),
                "RegistrationStatusEvent", status, true,(msg, e) -> {
            Status sendStatus;
            if (e != null) {
                sendStatus = status;
                getClient().call(FAIL, AmfConverter.convert(RestUtils.exceptionToStatus(e)));
            } else {
                sendStatus = msg;
            }
            getClient().call(REGISTERED, AmfConverter.convert(sendStatus));
        });
    }

    @Override
    public void unregistered(SipMessageObject messageObject) {
        log.info("unregistered");
        final Status status = new Status();
        status.setStatus(ConnectionStatus.UNREGISTERED.toString());
        getClient().injectRestContext(status);
        if (messageObject != null) {
            status.setSipMessageRaw(messageObject.getMessage().toString());
        }

        // Fire-and-forget: the REST hook is told, but unlike registered() the client gets no call
        // from this handler.
        ManagerApiConnection.instance().notifyApiAsync(getClient().getRestClientConfig(), "RegistrationStatusEvent", status, true);
    }

    @Override
    public void fail(String status, SipMessageObject messageObject) {
        // The same status string fills both the status and the info fields.
        final Status err = new Status();
        err.setStatus(status);
        err.setInfo(status);
        if (messageObject != null) {
            err.setSipMessageRaw(messageObject.getMessage().toString());
        }
        // Only the exact string "AUTHENTICATION_FAIL" goes to the RegistrationStatusEvent hook;
        // every other status goes to ErrorStatusEvent. In both branches, a hook failure is only
        // logged at warn, so the client still gets exactly one FAIL call.
        Boolean auth = "AUTHENTICATION_FAIL".equals(status);
        getClient().injectRestContext(err);

        if (auth) {
            ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "RegistrationStatusEvent", err, true, (msg, e) -> {
                Status status1;
                if (e != null) {
                    log.warn("fail: Can't notify REST", e);
                    status1 = err;
                } else {
                    status1 = msg;
                }
                // The api method is set on status1, and status1 is sent to the client. When the hook
                // succeeds, status1 is the hook's object, so its changes and the api method tag
                // reach the client.
                status1.setApiMethod("RegistrationStatusEvent");

                getClient().call(FAIL, AmfConverter.convert(status1));
            });
        } else {
            ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "ErrorStatusEvent", err, true, (msg, e) -> {
                Status status2;
                if (e != null) {
                    log.warn("fail: Can't notify REST", e);
                    status2 = err;
                } else {
                    status2 = msg;
                }
                // As in the authentication branch, the tag is set on whichever object is sent, so
                // the client can tell a general error from a registration failure.
                status2.setApiMethod("ErrorStatusEvent");

                getClient().call(FAIL, AmfConverter.convert(status2));
            });
        }
    }

    @Override
    public void callbackHold(String callId, Boolean on) {
        log.info("callbackHold isHold: " + on + " callId: " + callId + " " + getUser());
        // Passed straight to the client with no REST hook; the flag tells whether hold was turned
        // on or off.
        getClient().call("callbackHold", callId, on);
    }

    @Override
    public void incomingCall(ISoftphoneCall call) {
        // The SDK call is converted to the API Call form that the OnCallEvent hook and the client
        // both use.
        com.norvanix.server.commons.rmi.data.impl.Call connCall = AmfConverter.convert(call);
        getClient().injectRestContext(connCall);

        if (log.isDebugEnabled())
            log.debug("incomingCall() - call.getCaller = " + connCall.getCaller());

        // A call with a parent call id never fails outward: if the hook throws, the converted call
        // is sent unchanged and nothing is thrown.
        if (connCall.getParentCallId() != null) {
            com.norvanix.server.commons.rmi.data.impl.Call transformedCall = connCall;
            try {
                transformedCall = ManagerApiConnection.instance().getApiMethodResult(getClient().getRestClientConfig(), "OnCallEvent", connCall, true);
            } catch (RestResponseException | RemoteFilterException e) {
                // the original call is sent when the REST hook fails
            }
            getClient().call(NOTIFY_INCOMING_CALL, AmfConverter.convert(transformedCall));
        } else {
            try {
                // This hook call is synchronous, so incomingCall returns only after the hook
                // answers, and the hook's result decides what the client sees.
                Call transformedCall = ManagerApiConnection.instance().getApiMethodResult(getClient().getRestClientConfig(), "OnCallEvent", connCall, true);
                // For a "Flash" media provider under API version 2, the callback stream is
                // published and registered here, at the incoming-call stage, using the same naming
                // as talk(). Errors in that step are only logged, and the notification still goes
                // out.
                if (transformedCall.getMediaProvider().equals("Flash") && wcsClient.isApiVersion2() ) {
                    try {
                        StreamRegistry.getInstance().publish(getCallbackStreamName(transformedCall.getCallId()), null);
                        RtmpStreamManager.getInstance().register(getCallbackStreamName(transformedCall.getCallId()), new RtmpConnection());
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
                getClient().call(NOTIFY_INCOMING_CALL, AmfConverter.convert(transformedCall));
            } catch (RestResponseException | RemoteFilterException e) {
                // On hook failure the client gets FAIL tagged CallStatusEvent and no incoming-call
                // notification. The exception is then rethrown to the SDK.
                Status err = RestUtils.exceptionToStatus(e);
                err.setApiMethod("CallStatusEvent");
                getClient().call(FAIL, AmfConverter.convert(err));
                if (e instanceof RestResponseException)
                    throw (RestResponseException) e;
                // A RemoteFilterException is wrapped in a new RestResponseException that keeps
                // only its message, so callers need to handle just one exception type.
                throw new RestResponseException(e.getMessage());
            }
        }
    }

    @Override
    public void notifyTryingResponse(ISoftphoneCall call, SipMessageObject messageObject) {
        if (log.isDebugEnabled())
            log.debug("notifyTryingResponse " + call.getId() + " " + getUser());
        // Delegates to the shared helper, which reports through CallStatusEvent and then calls the
        // client's "notifyTryingResponse".
        notifyCallStatus(call, messageObject, NOTIFY_TRYING_RESPONSE);
    }

    @Override
    public void notifyAcceptedResponse(String method, SipCallImpl c, SipMessageObject messageObject) {
        if (log.isDebugEnabled())
            log.debug("notifyAcceptedResponse " + method);

        // Only a REFER acceptance is reported, as a transfer response with status ACCEPTED;
        // accepted responses to any other method are only logged.
        if ("REFER".equals(method))
            notifyTransferResponse(TransferStatus.ACCEPTED.toString(), c, messageObject);
    }

    @Override
    public void notifyTransferResponse(String status, SipCallImpl c, SipMessageObject messageObject) {
        if (log.isDebugEnabled())
            log.debug("notifyTransferResponse " + status);

        com.norvanix.server.commons.rmi.data.impl.Call connCall = new com.norvanix.server.commons.rmi.data.impl.Call();
        // The status is matched by substring, and the first match wins. For example, "SIP/2.0 180
        // Ringing" becomes RINGING, and an unmatched text such as "486 Busy Here" is passed
        // through unchanged.
        if (status.contains("200 OK"))
            connCall.setStatus(TransferStatus.COMPLETED.toString());
        else if (status.contains("100 Trying"))
            connCall.setStatus(TransferStatus.TRYING.toString());
        else if (status.contains("180 Ringing"))
            connCall.setStatus(SoftphoneCallState.RINGING.toString());
        else if (status.contains("183 Session"))
            connCall.setStatus(SoftphoneCallState.SESSION_PROGRESS.toString());
        else connCall.setStatus(status);

        // A transfer response is marked not incoming; notifyTransferRequest marks the request side
        // as incoming.
        connCall.setIncoming(false);
        // Only the id, the target, the status and the optional SIP text are filled in; the other
        // Call fields stay at their defaults.
        connCall.setCallId(c.getId());
        connCall.setTarget(c.getTarget());
        if (messageObject != null && messageObject.getMessage() != null) {
            connCall.setSipMessageRaw(messageObject.getMessage().toString());
        }
        getClient().injectRestContext(connCall);

        // On failure the client gets FAIL and then the transfer event as built, so it receives two
        // calls for one response.
        ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "TransferStatusEvent", connCall, true, (msg, e) -> {
            com.norvanix.server.commons.rmi.data.impl.Call connCall1;
            if (e != null) {
                connCall1 = connCall;
                getClient().call(FAIL, AmfConverter.convert(RestUtils.exceptionToStatus(e)));
            } else {
                connCall1 = msg;
            }

            getClient().call(NOTIFY_TRANSFER_EVENT, AmfConverter.convert(connCall1));
        });
    }

    @Override
    public void notifyTransferRequest(ISoftphoneCall c, String status) {
        if (log.isDebugEnabled())
            log.debug("notifyTransferRequest " + status);

        // A bare Call carries just the call id, the target, the status and the incoming flag, not
        // the full converted call.
        com.norvanix.server.commons.rmi.data.impl.Call connCall = new com.norvanix.server.commons.rmi.data.impl.Call();
        connCall.setCallId(c.getId());
        connCall.setIncoming(true);
        connCall.setStatus(status);
        connCall.setTarget(c.getTarget());
        getClient().injectRestContext(connCall);
        // A PENDING request must pass the synchronous OnTransferEvent hook, which can turn the
        // transfer down by throwing; other statuses are only reported.
        if (status.equals(TransferStatus.PENDING.toString())) {
            com.norvanix.server.commons.rmi.data.impl.Call transformedCall = null;
            try {
                transformedCall = ManagerApiConnection.instance().getApiMethodResult(getClient().getRestClientConfig(), "OnTransferEvent", connCall, true);
            } catch (RestResponseException | RemoteFilterException e) {
                // When the hook refuses the transfer, the error status goes through the
                // TransferStatusEvent hook, or is sent unchanged if that hook also fails. It
                // reaches the client as a transfer event rather than FAIL, and then the exception
                // is rethrown to the SDK.
                Status err = RestUtils.exceptionToStatus(e);
                getClient().injectRestContext(err);
                try {
                    err = ManagerApiConnection.instance().getApiMethodResult(getClient().getRestClientConfig(), "TransferStatusEvent", err, true);
                } catch (Exception te) {
                    // the unmodified status is sent when the REST hook fails
                }
                getClient().call(NOTIFY_TRANSFER_EVENT, AmfConverter.convert(err));
                if (e instanceof RestResponseException)
                    throw (RestResponseException) e;
                throw new RestResponseException(e.getMessage());
            }
            // Reached only when OnTransferEvent succeeded; the hook's Call is forwarded.
            getClient().call(NOTIFY_TRANSFER_EVENT, AmfConverter.convert(transformedCall));
        } else {
            com.norvanix.server.commons.rmi.data.impl.Call connCall1 = connCall;
            try {
                // For non-pending statuses, a hook failure sends FAIL and then the call as built,
                // so the client gets two calls.
                connCall1 = ManagerApiConnection.instance().getApiMethodResult(getClient().getRestClientConfig(), "TransferStatusEvent", connCall, true);

            } catch (RestResponseException | RemoteFilterException e) {
                Status err = RestUtils.exceptionToStatus(e);
                getClient().call(FAIL, AmfConverter.convert(err));
            }
            getClient().call(NOTIFY_TRANSFER_EVENT, AmfConverter.convert(connCall1));
        }
    }

    @Override
    public void notifyVideoFormat(VideoFormat videoFormat, String id) {
        log.info("notifyVideoFormat format: " + videoFormat + "; user - " + getUser());
        if (getClient() != null) {
            // The format is turned into a transfer object and given the session id and a RESIZE
            // stream status.
            TransferObject videoFormatTransferObject = videoFormat.toTransferObject();
            videoFormatTransferObject.setString("mediaSessionId", id);
            videoFormatTransferObject.setString("status", StreamStatus.RESIZE.toString());

            getClient().call(NOTIFY_VIDEO_FORMAT, videoFormatTransferObject);
        }
    }

    @Override
    public void ring(ISoftphoneCall call, SipMessageObject messageObject) {
        log.info("ring " + call.getId() + " " + getUser());
        // Reported to the client as "ring" after the CallStatusEvent hook runs.
        notifyCallStatus(call, messageObject, RING);
    }

    @Override
    public void ringing(ISoftphoneCall call, SipMessageObject messageObject) {
        // Only logs; unlike ring(), the client gets no call and REST is not told.
        log.info("ringing " + call.getId() + " " + getUser());
    }

    @Override
    public void setRemoteSDP(String id, String sdp, boolean needCreateOffer, SipMessageObject messageObject) {
        log.info("Remote SDP for browser; sessionId " + id + "; setRemoteSDP - " + sdp);
        // Forwarded straight to the client with no REST hook. The messageObject argument is not
        // used.
        getClient().call(SET_REMOTE_SDP, id, sdp, needCreateOffer);
    }

    @Override
    public void setRemotePorts(String id, int aPort, int vPort, boolean needCreateOffer) {
        log.debug("setRemotePorts; audioPort - " + aPort + "; videoPort - " + vPort);
        // Forwarded straight to the client with no REST hook. The audio and video ports travel as
        // separate arguments.
        getClient().call(SET_REMOTE_PORTS, id, aPort, vPort, needCreateOffer);
    }

    @Override
    public void sessionProgress(ISoftphoneCall call, SipMessageObject messageObject) {
        log.info("sessionProgress " + call.getId() + " " + getUser());

        // Reported to the client as "sessionProgress" after the CallStatusEvent hook runs.
        notifyCallStatus(call, messageObject, SESSION_PROGRESS);
    }

    @Override
    public void talk(ISoftphoneCall call, SipMessageObject messageObject) {
        log.info("talk " + call.getId() + " " + getUser());
        try {
            // The callback stream is published with a null second argument and then registered
            // with a new RtmpConnection. Both use the same name, because getCallbackStreamName
            // gives the same result for the same call id. Errors are logged so that the talk
            // notification still goes out.
            StreamRegistry.getInstance().publish(getCallbackStreamName(call.getId()), null);
            RtmpStreamManager.getInstance().register(getCallbackStreamName(call.getId()), new RtmpConnection());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        notifyCallStatus(call, messageObject, TALK);
    }

    @Override
    public void notifyHold(ISoftphoneCall call, SipMessageObject messageObject) {
        log.info("notifyHold " + call.getId() + " " + getUser());
        Publication publication;
        // The publication may not exist, for example if talk() never ran for this call, so only a
        // present one is stopped. Stopping keeps the stream registered, while finish() removes it.
        publication = StreamRegistry.getInstance().getPublication(getCallbackStreamName(call.getId()));
        if (publication != null) {
            publication.stop();
        }
        notifyCallStatus(call, messageObject, HOLD);
    }

    @Override
    public void finish(ISoftphoneCall call, SipMessageObject messageObject) {
        log.info("finish " + call.toString() + " " + getUser());
        // The stream is unpublished and removed from both registries before the client is told, so
        // nothing is left registered under this call's stream name after the finish notification.
        StreamRegistry.getInstance().unpublish(getCallbackStreamName(call.getId()));
        RtmpStreamManager.getInstance().remove(getCallbackStreamName(call.getId()));

        notifyCallStatus(call, messageObject, FINISH);
    }

    @Override
    public void busy(ISoftphoneCall call, SipMessageObject messageObject) {
        log.info("busy " + call.getId() + " " + getUser());
        // Reported to the client as "busy" after the CallStatusEvent hook runs.
        notifyCallStatus(call, messageObject, BUSY);
    }

    @Override
    public void notifyStreamStatusEvent(Stream stream) {
        // At trace level, logs a stack trace built here, which records the path that led to this
        // event without throwing.
        if (log.isTraceEnabled()) log.trace("stack", new Exception());
        getClient().injectRestContext(stream);
        // On failure the client gets FAIL and then the stream as built; otherwise it gets the
        // hook's Stream.
        ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "StreamStatusEvent", stream, true, (msg, e) -> {
            Stream sendStream;
            if (e != null) {
                sendStream = stream;
                getClient().call(FAIL, AmfConverter.convert(RestUtils.exceptionToStatus(e)));
            } else {
                sendStream = msg;
            }
            getClient().call(NOTIFY_STREAM_STATUS_EVENT, AmfConverter.convert(sendStream));
        });
    }

    @Override
    public void notifyStreamEvent(StreamEvent event) {
        getClient().injectRestContext(event);
        // Same flow as notifyStreamStatusEvent, but through the StreamEvent hook and the
        // "notifyStreamEvent" client method.
        ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "StreamEvent", event, true, (msg, e) -> {
            StreamEvent sendEvent;
            if (e != null) {
                sendEvent = event;
                getClient().call(FAIL, AmfConverter.convert(RestUtils.exceptionToStatus(e)));
            } else {
                sendEvent = msg;
            }
            getClient().call(NOTIFY_STREAM_EVENT, AmfConverter.convert(sendEvent));
        });
    }

    @Override
    public void base64BinaryData(String base64BinaryData) {
        // The data is passed straight to the client, unchanged, with no REST hook.
        getClient().call(BASE_64_BINARY_DATA, base64BinaryData);
    }

    @Override
    public void notifyCallStatus(ISoftphoneCall call) {
        // This public overload only tells REST and never calls the client; it also attaches no SIP
        // text.
        com.norvanix.server.commons.rmi.data.impl.Call callStatus = AmfConverter.convert(call);

        getClient().injectRestContext(callStatus);
        ManagerApiConnection.instance().notifyApiAsync(getClient().getRestClientConfig(), "CallStatusEvent", callStatus, true);
    }

    private void notifyCallStatus(final ISoftphoneCall call, SipMessageObject messageObject, final String handlerName) {
        // The handlerName chosen by each caller (for example "talk" or "finish") is the client
        // method used after the hook. The variables are final so the callback lambda can capture
        // them.
        final com.norvanix.server.commons.rmi.data.impl.Call c = AmfConverter.convert(call);
        if (messageObject != null && messageObject.getMessage() != null) {
            c.setSipMessageRaw(messageObject.getMessage().toString());
        }

        getClient().injectRestContext(c);
        // On failure the client gets FAIL and then the call as converted; on success it gets the
        // hook's Call. Either way, handlerName is called exactly once.
        ManagerApiConnection.instance().queryApiAsyncThenDo(getClient().getRestClientConfig(), "CallStatusEvent", c, true, (msg, e) -> {
            com.norvanix.server.commons.rmi.data.impl.Call call1;
            if (e != null) {
                call1 = c;
                getClient().call(FAIL, AmfConverter.convert(RestUtils.exceptionToStatus(e)));
            } else {
                call1 = msg;
            }

            getClient().call(handlerName, AmfConverter.convert(call1));
        });
    }

    @Override
    public void notifyAvailableStream(Status status) {
        if (log.isDebugEnabled()) {
            log.debug("notifyAvailableStream()");
        }
        // The status is passed to the client directly, without a REST hook.
        getClient().call(AVAILABLE_STREAM, AmfConverter.convert(status));
    }

    @Override
    public void notifyInboundVideoRate(VideoRateStat videoRate) {
        if (log.isDebugEnabled()) {
            log.debug("notifyInboundVideoRate() " + videoRate.getVideoRate() + " bits received");
        }
        // The rate statistic goes to the client directly, without a REST hook; the debug line
        // reads the value as bits received.
        getClient().call(INBOUND_VIDEO_RATE, AmfConverter.convert(videoRate));
    }

    @Override
    public void notifyOutboundVideoRate(VideoRateStat videoRate) {
        if (log.isDebugEnabled()) {
            log.debug("notifyOutboundVideoRate() " + videoRate.getVideoRate() + " bits sent");
        }
        // Same as the inbound case, but for the sent direction, under the "outboundVideoRate"
        // client method.
        getClient().call(OUTBOUND_VIDEO_RATE, AmfConverter.convert(videoRate));
    }

}
