/*
 * Implements the remote manager interface with no processing: each operation that returns a value
 * hands back the very parameter object it was given, the two void stats events do nothing, and
 * disconnect returns its context. No method here reads or changes state, throws RemoteException or
 * depends on the order of calls, so calls may come in any sequence and from any thread with the
 * same outcome.
 */
package com.norvanix.media.stats;

import com.norvanix.server.commons.rmi.data.IBugReportParams;
import com.norvanix.server.commons.rmi.data.ICallParams;
import com.norvanix.server.commons.rmi.data.IConnectionParams;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.IDTMFParams;
import com.norvanix.server.commons.rmi.data.IDataParams;
import com.norvanix.server.commons.rmi.data.ILogParams;
import com.norvanix.server.commons.rmi.data.IMediaSessionsStatParams;
import com.norvanix.server.commons.rmi.data.IMessageParams;
import com.norvanix.server.commons.rmi.data.IRecordReportParams;
import com.norvanix.server.commons.rmi.data.ISessionDebugParams;
import com.norvanix.server.commons.rmi.data.IStatusParams;
import com.norvanix.server.commons.rmi.data.IStreamParams;
import com.norvanix.server.commons.rmi.data.IStreamTranscodingGroupsParams;
import com.norvanix.server.commons.rmi.data.ISubscribeParams;
import com.norvanix.server.commons.rmi.data.ITransferParams;
import com.norvanix.server.commons.rmi.data.IXcapParams;
import com.norvanix.server.commons.rmi.operations.IManagerRemote;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager that returns every parameter object unchanged
 */
@Deprecated
public class PassThroughManager implements IManagerRemote{
    private static Logger log = LoggerFactory.getLogger(PassThroughManager.class);

    /**
     * The caller's own object comes back, not a copy, so later changes the caller makes to it show
     * in the result; a null argument simply returns null.
     */
    @Override
    public IConnectionParams connect(IConnectionParams connectionParams) throws RemoteException {
        return connectionParams;
    }

    /**
     * Overloaded with the IStatusParams version below; Java picks one by the argument's static
     * type, and both return the argument as is.
     */
    @Override
    public IConnectionParams ConnectionStatusEvent(IConnectionParams connectionEventParams) throws RemoteException {
        return connectionEventParams;
    }

    @Override
    public IStatusParams ConnectionStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IStatusParams RegistrationStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    /**
     * No XCAP request is sent; the same params object is returned.
     */
    @Override
    public IXcapParams sendXcapRequest(IXcapParams xcapEventParams) throws RemoteException {
        return xcapEventParams;
    }

    /**
     * Pairs with the IStatusParams overload further down; either way the argument comes straight
     * back.
     */
    @Override
    public IXcapParams XcapStatusEvent(IXcapParams xcapEventParams) throws RemoteException {
        return xcapEventParams;
    }

    /**
     * No tones are sent anywhere; the DTMF params are only echoed.
     */
    @Override
    public IDTMFParams sendDtmf(IDTMFParams DTMFParams) throws RemoteException {
        return DTMFParams;
    }

    /**
     * No call is placed; the call params are returned as given, and the same holds for answer,
     * hangup, hold and unhold.
     */
    @Override
    public ICallParams call(ICallParams callParams) throws RemoteException {
        return callParams;
    }

    @Override
    public ICallParams OnCallEvent(ICallParams callEventParams) throws RemoteException {
        return callEventParams;
    }

    @Override
    public ICallParams OnTransferEvent(ICallParams transferEventParams) throws RemoteException {
        return transferEventParams;
    }

    @Override
    public ICallParams answer(ICallParams callEventParams) throws RemoteException {
        return callEventParams;
    }

    @Override
    public ICallParams hangup(ICallParams callEventParams) throws RemoteException {
        return callEventParams;
    }

    @Override
    public ICallParams hold(ICallParams callEventParams) throws RemoteException {
        return callEventParams;
    }

    @Override
    public ICallParams unhold(ICallParams callEventParams) throws RemoteException {
        return callEventParams;
    }

    /**
     * Transfer params come back untouched; nothing is forwarded.
     */
    @Override
    public ITransferParams transfer(ITransferParams transferEventParams) throws RemoteException {
        return transferEventParams;
    }

    /**
     * Overloaded with the IStatusParams form later in the class; the static type of the argument
     * selects the method.
     */
    @Override
    public ICallParams CallStatusEvent(ICallParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IMessageParams sendMessage(IMessageParams messageEventParams) throws RemoteException {
        return messageEventParams;
    }

    @Override
    public IMessageParams OnMessageEvent(IMessageParams messageEventParams) throws RemoteException {
        return messageEventParams;
    }

    /**
     * Has an IStatusParams overload below with the same echo behaviour.
     */
    @Override
    public IMessageParams MessageStatusEvent(IMessageParams eventParams) throws RemoteException {
        return eventParams;
    }

    /**
     * No stream is published or played by this or the following stream methods; each returns its
     * params object.
     */
    @Override
    public IStreamParams publishStream(IStreamParams streamParams) throws RemoteException {
        return streamParams;
    }

    @Override
    public IStreamParams unPublishStream(IStreamParams streamParams) throws RemoteException {
        return streamParams;
    }

    @Override
    public IStreamParams playStream(IStreamParams streamParams) throws RemoteException {
        return streamParams;
    }

    @Override
    public IStreamParams playRTSP(IStreamParams streamParams) throws RemoteException {
        return streamParams;
    }

    @Override
    public IStreamParams playHLS(IStreamParams streamParams) throws RemoteException {
        return streamParams;
    }

    @Override
    public IStreamParams pauseStream(IStreamParams streamParams) throws RemoteException {
        return streamParams;
    }

    @Override
    public IStreamParams stopStream(IStreamParams streamParams) throws RemoteException {
        return streamParams;
    }

    @Override
    public IStreamParams availableStream(IStreamParams streamParams) throws RemoteException {
        return streamParams;
    }

    /**
     * The IStatusParams overload of this event is declared further down and also just returns its
     * argument.
     */
    @Override
    public IStreamParams StreamStatusEvent(IStreamParams streamEventParams) throws RemoteException {
        return streamEventParams;
    }

    /**
     * The stats event is accepted and dropped; nothing is stored or forwarded.
     */
    @Override
    public void StreamsStatEvent(IMediaSessionsStatParams params) throws RemoteException {

    }

    /**
     * Transcoding group updates are discarded in the same way.
     */
    @Override
    public void StreamTranscodingGroupEvent(IStreamTranscodingGroupsParams params) throws RemoteException {

    }

    @Override
    public IStreamParams snapshot(IStreamParams streamParams) throws RemoteException {
        return streamParams;
    }

    @Override
    public ISubscribeParams subscribe(ISubscribeParams subscribeParams) throws RemoteException {
        return subscribeParams;
    }

    /**
     * Overloaded with an IStatusParams form below; both echo the argument.
     */
    @Override
    public ISubscribeParams SubscriptionStatusEvent(ISubscribeParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IDataParams OnDataEvent(IDataParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IStatusParams DataStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    /**
     * No report is submitted; the params object is handed back.
     */
    @Override
    public IBugReportParams submitBugReport(IBugReportParams bugReportParams) throws RemoteException {
        return bugReportParams;
    }

    @Override
    public ISessionDebugParams sessionDebug(ISessionDebugParams debugParams) throws RemoteException {
        return debugParams;
    }

    /**
     * Has an IStatusParams overload later on, with identical echo behaviour.
     */
    @Override
    public IBugReportParams BugReportStatusEvent(IBugReportParams bugReportParams) throws RemoteException {
        return bugReportParams;
    }

    /**
     * The logs are neither stored nor sent; the params come back as given.
     */
    @Override
    public ILogParams pushLogs(ILogParams logParams) throws RemoteException {
        return logParams;
    }

    @Override
    public IRecordReportParams RecordingStatusEvent(IRecordReportParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IStatusParams ErrorStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    /**
     * Overloaded with the IStatusParams version right below; the argument's static type decides
     * which runs.
     */
    @Override
    public ICallParams TransferStatusEvent(ICallParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IStatusParams TransferStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public ISessionDebugParams SessionDebugStatusEvent(ISessionDebugParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IStatusParams XcapStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IStatusParams CallStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IStatusParams MessageStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IStatusParams StreamStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    /**
     * Keep-alive params are echoed; no stream state is refreshed.
     */
    @Override
    public IStreamParams StreamKeepAliveEvent(IStreamParams streamKeepAliveEventParams) throws RemoteException {
        return streamKeepAliveEventParams;
    }

    @Override
    public IStatusParams SubscriptionStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    @Override
    public IStatusParams BugReportStatusEvent(IStatusParams eventParams) throws RemoteException {
        return eventParams;
    }

    /**
     * Unlike the other methods, declares no RemoteException, and returns the context it was given.
     */
    @Override
    public IContext disconnect(IContext context) {
        return context;
    }
}
