/*
 * Declares the RMI calls of a manager: request methods such as connect, call, answer and
 * publishStream, and event callbacks whose names start with a capital letter and end in Event.
 * Every method except the two void event methods takes one params object and returns the same
 * type. Under RMI, non-remote arguments and results travel serialized, so changes made on the far
 * side reach the caller only through the returned object. Every method declares RemoteException.
 */
package com.norvanix.server.commons.rmi.operations;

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

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IManagerRemote extends Remote {
    /**
     * Request methods like this one return the params type they receive, so callers read results
     * from the returned object, not from the argument they passed.
     */
    IConnectionParams connect(IConnectionParams connectionParams) throws RemoteException;

    IXcapParams sendXcapRequest(IXcapParams xcapParams) throws RemoteException;

    IDTMFParams sendDtmf(IDTMFParams dtmfParams) throws RemoteException;

    ICallParams call(ICallParams callParams) throws RemoteException;

    ICallParams answer(ICallParams callParams) throws RemoteException;

    ICallParams hold(ICallParams callParams) throws RemoteException;

    ICallParams unhold(ICallParams callParams) throws RemoteException;

    ITransferParams transfer(ITransferParams transferParams) throws RemoteException;

    ICallParams hangup(ICallParams callParams) throws RemoteException;

    IStreamParams publishStream(IStreamParams streamParams) throws RemoteException;

    IStreamParams unPublishStream(IStreamParams streamParams) throws RemoteException;

    IStreamParams playStream(IStreamParams streamParams) throws RemoteException;

    IStreamParams playRTSP(IStreamParams streamParams) throws RemoteException;

    IStreamParams playHLS(IStreamParams streamParams) throws RemoteException;

    IStreamParams pauseStream(IStreamParams streamParams) throws RemoteException;

    IStreamParams stopStream(IStreamParams streamParams) throws RemoteException;

    IStreamParams availableStream(IStreamParams streamParams) throws RemoteException;

    ISubscribeParams subscribe(ISubscribeParams subscribeParams) throws RemoteException;

    IMessageParams sendMessage(IMessageParams messageParams) throws RemoteException;

    IBugReportParams submitBugReport(IBugReportParams bugReportParams) throws RemoteException;

    ISessionDebugParams sessionDebug(ISessionDebugParams sessionDebugParams) throws RemoteException;

    /**
     * Most status events come in pairs overloaded on parameter type. The compiler picks one by the
     * argument's static type, so a value typed IStatusParams reaches the second variant. A class
     * implementing both types, passed under its own type, makes the call ambiguous and it does not
     * compile.
     */
    IConnectionParams ConnectionStatusEvent(IConnectionParams connectionParams) throws RemoteException;

    IStatusParams ConnectionStatusEvent(IStatusParams statusParams) throws RemoteException;

    /**
     * Registration, data and error status events exist only in the IStatusParams form.
     */
    IStatusParams RegistrationStatusEvent(IStatusParams statusParams) throws RemoteException;

    IXcapParams XcapStatusEvent(IXcapParams xcapParams) throws RemoteException;

    IStatusParams XcapStatusEvent(IStatusParams statusParams) throws RemoteException;

    ICallParams CallStatusEvent(ICallParams callParams) throws RemoteException;

    IStatusParams CallStatusEvent(IStatusParams statusParams) throws RemoteException;

    IMessageParams MessageStatusEvent(IMessageParams messageParams) throws RemoteException;

    IStatusParams MessageStatusEvent(IStatusParams statusParams) throws RemoteException;

    IStreamParams StreamStatusEvent(IStreamParams streamParams) throws RemoteException;

    /**
     * One of only two methods with no result; the caller still gets RemoteException on failure.
     */
    void StreamsStatEvent(IMediaSessionsStatParams mediaSessionsStatParams) throws RemoteException;

    void StreamTranscodingGroupEvent(IStreamTranscodingGroupsParams streamTranscodingGroupsParams) throws RemoteException;

    IStreamParams snapshot(IStreamParams streamParams) throws RemoteException;

    IStatusParams StreamStatusEvent(IStatusParams statusParams) throws RemoteException;

    /**
     * Unlike the StreamStatusEvent methods around it, this one has no IStatusParams overload.
     */
    IStreamParams StreamKeepAliveEvent(IStreamParams streamParams) throws RemoteException;

    ISubscribeParams SubscriptionStatusEvent(ISubscribeParams subscribeParams) throws RemoteException;

    IStatusParams SubscriptionStatusEvent(IStatusParams statusParams) throws RemoteException;

    IStatusParams DataStatusEvent(IStatusParams statusParams) throws RemoteException;

    IBugReportParams BugReportStatusEvent(IBugReportParams bugReportParams) throws RemoteException;

    IStatusParams BugReportStatusEvent(IStatusParams statusParams) throws RemoteException;

    ILogParams pushLogs(ILogParams logParams) throws RemoteException;

    /**
     * Recording and session-debug status events take only their own params type, with no
     * IStatusParams overload.
     */
    IRecordReportParams RecordingStatusEvent(IRecordReportParams recordReportParams) throws RemoteException;

    IStatusParams ErrorStatusEvent(IStatusParams statusParams) throws RemoteException;

    ICallParams TransferStatusEvent(ICallParams callParams) throws RemoteException;

    IStatusParams TransferStatusEvent(IStatusParams statusParams) throws RemoteException;

    ISessionDebugParams SessionDebugStatusEvent(ISessionDebugParams sessionDebugParams) throws RemoteException;

    /**
     * Each On...Event callback has a single variant, without the IStatusParams overload that most
     * StatusEvent methods have.
     */
    IMessageParams OnMessageEvent(IMessageParams messageParams) throws RemoteException;

    IDataParams OnDataEvent(IDataParams dataParams) throws RemoteException;

    ICallParams OnCallEvent(ICallParams callParams) throws RemoteException;

    ICallParams OnTransferEvent(ICallParams callParams) throws RemoteException;

    /**
     * Takes and returns the base IContext rather than a specific params type.
     */
    IContext disconnect(IContext context) throws RemoteException;
}
