/*
 * Maps softphone calls into Call records, TransferObject key/value bags into Stream records, and
 * any IContext back into a TransferObject by reading its fields through reflection. The three
 * from/to methods hold all the logic. Every other public method is a one-line alias that delegates
 * to one of them, so a mapping change goes only into fromSoftphoneCall, fromTransferObject or
 * toTransferObject. No state is kept between calls apart from the shared logger.
 */
package com.norvanix.util;

import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sip.RequestEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmfConverter {

    private static Logger logger = LoggerFactory.getLogger(AmfConverter.class);

    /**
     * Copies a softphone call field by field into a new Call, so softCall must be non-null. Caller
     * and callee pass through AsciiUtils.hideIfPrivate, so with the HIDE_ALL setting on, both
     * become the literal "private".
     */
    public static Call fromSoftphoneCall(ISoftphoneCall softCall) {
        Call call = new Call();
        call.setCallId(softCall.getId());
        call.setParentCallId(softCall.getParentId());
        call.setCreateDate(softCall.getCreateDate());
        call.setEndDate(softCall.getEndDate());
        call.setHoldForTransfer(softCall.isHoldForTansfer());
        call.setIncoming(softCall.getIncoming());
        // getState() must return a non-null value, because its toString text is what the Call
        // stores as status.
        String status = softCall.getState().toString();
        call.setStatus(status);
        // A missing code or -1 leaves the SIP status at whatever Call starts with, so -1 never
        // reaches the Call.
        if(softCall.getLastResponseStatusCode() != null && softCall.getLastResponseStatusCode() != -1) {
            call.setSipStatus(softCall.getLastResponseStatusCode());
        }
        call.setCallee(AsciiUtils.hideIfPrivate(softCall.getCallee()));
        call.setCaller(AsciiUtils.hideIfPrivate(softCall.getCaller()));
        call.setLocalAudioCodec(softCall.getLocalAudioCodec());
        call.setLocalVideoCodec(softCall.getLocalVideoCodec());
        call.setLocalWidth(softCall.getLocalWidth());
        call.setLocalHeight(softCall.getLocalHeight());
        call.setRemoteAudioCodec(softCall.getRemoteAudioCodec());
        call.setRemoteVideoCodec(softCall.getRemoteVideoCodec());
        call.setRemoteWidth(softCall.getRemoteWidth());
        call.setRemoteHeight(softCall.getRemoteHeight());
        call.setHasVideo(softCall.isVideoCall());
        call.setVisibleName(softCall.getCallerVisibleName());
        call.setMediaProvider(softCall.getMediaProvider());
        // Only a true flag is copied; a false one leaves the Call's own default in place.
        if (softCall.isMsrp()) {
            call.setMsrp(true);
        }
        call.setRtmpUrl(softCall.getRtmpUrl());
        call.setRtmpStream(softCall.getRtmpStream());
        call.setRtmpStreamStatus(softCall.getRtmpStreamStatus());
        // With an original SIP request, the whole request text is kept and its body is stored as
        // SDP, decoded with the platform default charset. Without one, both stay unset.
        RequestEvent requestEvent = softCall.getOriginalRequest();
        if(requestEvent != null) {
            String sipMessageRaw = requestEvent.getRequest().toString();
            call.setSipMessageRaw(sipMessageRaw);
            byte[] sdpBytes = requestEvent.getRequest().getRawContent();
            if(sdpBytes != null) {
                call.setSdp(new String(sdpBytes));
            }
        }
        return call;
    }

    /**
     * Reads fixed keys out of the transfer object. The "status" entry is cast, so any non-null
     * value there that is not a StreamStatus throws ClassCastException.
     */
    public static Stream fromTransferObject(TransferObject transferObject) {
        Stream stream = new Stream();
        stream.setPublished(transferObject.getBoolean("published"));
        stream.setStatus((StreamStatus) transferObject.getObject("status"));
        stream.setHasVideo(transferObject.getBoolean("hasVideo"));
        stream.setMediaSessionId(transferObject.getString("mediaSessionId"));
        stream.setName(transferObject.getString("name"));
        stream.setSdp(transferObject.getString("sdp"));
        stream.setInfo(transferObject.getString("info"));
        return stream;
    }

    /**
     * method uses reflection to convert any {@link IContext} to {@link TransferObject},
     * copying every declared field whose value is not null
     * @param context any {@link IContext} implementation
     * @param <T> any type implementing {@link IContext} interface
     * @return transfer object representing the same entity, or null if a field can't be read
     */
    public static <T extends IContext> TransferObject toTransferObject(T context) {
        // LinkedHashMap keeps the fields in the order getDeclaredFields returned them, and the
        // TransferObject receives them in that order.
        Map<String, Object> params = new LinkedHashMap<>();
        try {
            // getDeclaredFields covers only fields declared on the runtime class itself, static
            // ones included, and none inherited from superclasses.
            Field[] allFields = context.getClass().getDeclaredFields();
            for (Field field : allFields) {
                String name = field.getName();
                field.setAccessible(true);
                Object val = field.get(context);
                // Null fields are dropped, so a missing key in the result means the field was
                // null.
                if (val != null) {
                    params.put(name, val);
                }
            }
        } catch (IllegalAccessException e) {
            logger.error("Failed to convert object!", e);
            return null;
        }
        return TransferObject.create(params);
    }

    /**
     * convert and toCall are aliases. The convert overloads are chosen at compile time by the
     * argument's static type: ISoftphoneCall, IContext or TransferObject.
     */
    public static Call convert(ISoftphoneCall softCall) {
        return fromSoftphoneCall(softCall);
    }

    public static Call toCall(ISoftphoneCall softCall) {
        return fromSoftphoneCall(softCall);
    }

    public static <T extends IContext> TransferObject convert(T context) {
        return toTransferObject(context);
    }

    public static <T extends IContext> TransferObject toAmf(T context) {
        return toTransferObject(context);
    }

    public static <T extends IContext> TransferObject toAmfObject(T context) {
        return toTransferObject(context);
    }

    public static <T extends IContext> TransferObject serialize(T context) {
        return toTransferObject(context);
    }

    public static Stream convert(TransferObject transferObject) {
        return fromTransferObject(transferObject);
    }

    public static Stream toStream(TransferObject transferObject) {
        return fromTransferObject(transferObject);
    }

    public static Stream convertToStream(TransferObject transferObject) {
        return fromTransferObject(transferObject);
    }
}
