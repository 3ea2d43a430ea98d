/*
 * Declares the RMI operations for administering one node: licensing, the load-balancer node list,
 * start and stop of balancing, health and status, live connections, calls and streams, CDN nodes
 * and routes, and node settings. Every method declares RemoteException. The node list is exchanged
 * as concrete LBNode objects, and other data as concrete classes such as Connection, Call and
 * Stream.
 */
package com.norvanix.server.commons.rmi.operations;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.server.commons.rmi.data.ILicenseDetails;
import com.norvanix.server.commons.rmi.data.INodeStatus;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallConnection;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.commons.rmi.setting.ISettingModel;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface INodeApiRemote extends Remote {
    void activate(String licenseKey) throws RemoteException;

    void deactivate() throws RemoteException;

    ILicenseDetails licenseDetails() throws RemoteException;

    boolean checkLicense() throws RemoteException;

    boolean isLicenseActivated() throws RemoteException;

    List<LBNode> getNodes() throws RemoteException;

    /**
     * addNode and updateNode take a whole LBNode, while removeNode needs only the ip string, the
     * one field LBNode.equals compares.
     */
    void addNode(LBNode node) throws RemoteException;

    void updateNode(LBNode node) throws RemoteException;

    void removeNode(String ip) throws RemoteException;

    void saveNodes() throws RemoteException;

    /**
     * These return a boxed Boolean, which can be null, unlike the primitive boolean of
     * checkLicense, so unboxing it can throw NullPointerException.
     */
    Boolean startLoadBalancing() throws RemoteException;

    Boolean stopLoadBalancing() throws RemoteException;

    Map<String, String> getLoadBalancingStatus() throws RemoteException;

    Boolean isAlive() throws RemoteException;

    INodeStatus getServerStatus() throws RemoteException;

    void sendData(Data data) throws RemoteException;

    List<Connection> getConnections() throws RemoteException;

    /**
     * Deprecated, like getCallStatus below; the other call methods are not.
     */
    @Deprecated
    void call(CallConnection callConnection) throws RemoteException;

    List<Call> getCalls() throws RemoteException;

    @Deprecated
    String getCallStatus(String callId) throws RemoteException;

    void hangup(String callId) throws RemoteException;

    void disconnect(String sessionId, int code, String reason) throws RemoteException;

    Stream getStream(String name) throws RemoteException;

    List<Stream> getStreams() throws RemoteException;

    List<ICDNNodeInfo> getCDNNodes() throws RemoteException;

    Map<String, String> getCDNRoutes() throws RemoteException;

    Set<ISettingModel> getNodeSettings() throws RemoteException;

    ISettingModel getNodeSetting(String name) throws RemoteException;

    /**
     * Returns a primitive boolean, while saveNodeSettings returns a collection of settings.
     */
    boolean updateNodeSetting(ISettingModel setting) throws RemoteException;

    Collection<ISettingModel> saveNodeSettings() throws RemoteException;

    boolean reloadNodeSettings() throws RemoteException;
}
