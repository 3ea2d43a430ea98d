package com.norvanix.server.commons;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names of the REST hook methods the server calls on an application: the client requests that
 * handlers pass through @Filtered, the events the server reports, and the playHLS / playRTSP checks.
 * An app gets all of them unless conf/database.yml narrows its list.
 */
public final class APIMethods {

    /**
     * Unmodifiable, so no caller can change the shared list: add, remove or set throw
     * UnsupportedOperationException. Lookups are case-sensitive, and the event names start with a
     * capital letter while the request names do not.
     */
    public static final List<String> REST_METHODS = Collections.unmodifiableList(Arrays.asList(
            "connect",
            "ConnectionStatusEvent",
            "publishStream",
            "unPublishStream",
            "playStream",
            "stopStream",
            "pauseStream",
            "availableStream",
            "StreamStatusEvent",
            "StreamEvent",
            "StreamKeepAliveEvent",
            "StreamTranscodingGroupEvent",
            "sendStreamEvent",
            "call",
            "answer",
            "hangup",
            "hold",
            "unhold",
            "transfer",
            "sendDtmf",
            "CallStatusEvent",
            "TransferStatusEvent",
            "RegistrationStatusEvent",
            "sendMessage",
            "MessageStatusEvent",
            "OnMessageEvent",
            "OnDataEvent",
            "DataStatusEvent",
            "sendXcapRequest",
            "XcapStatusEvent",
            "subscribe",
            "SubscriptionStatusEvent",
            "RecordingStatusEvent",
            "snapshot",
            "submitBugReport",
            "sessionDebug",
            "pushLogs",
            "ErrorStatusEvent",
            "fail",
            "playHLS",
            "playRTSP"));

    /**
     * The class only holds constants, so its constructor is private and never called.
     */
    private APIMethods() {
    }
}
