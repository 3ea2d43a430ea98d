/*
 * Exposes a NodeApi through the INodeApiRemote remote interface. It covers license activation and
 * checks, load-balancer nodes, connections, calls, streams, CDN data and node settings. Each
 * method forwards its arguments to the NodeApi given at construction and returns its result
 * unchanged. Where NodeApi throws a checked domain exception, the method wraps it in
 * RemoteException with the original as cause, mostly with an empty message, so remote callers see
 * a single exception type.
 */
package com.norvanix.server.rmi;

import com.norvanix.cdn.ICDNNodeInfo;
import com.norvanix.rest.server.NodeApi;
import com.norvanix.server.commons.api.license.exception.ActivationException;
import com.norvanix.server.commons.api.license.exception.DeactivationException;
import com.norvanix.server.commons.api.license.exception.LicenseCheckException;
import com.norvanix.server.commons.rmi.data.ILicenseDetails;
import com.norvanix.server.commons.rmi.data.INodeStatus;
import com.norvanix.server.commons.rmi.data.impl.Call;
import com.norvanix.server.commons.rmi.data.impl.CallConnection;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.commons.rmi.operations.INodeApiRemote;
import com.norvanix.server.commons.rmi.operations.exception.CallNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.ConnectionNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.commons.rmi.operations.exception.UrlConflictException;
import com.norvanix.server.commons.rmi.setting.ISettingModel;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeApiRemote implements INodeApiRemote {
    /**
     * Set once in the constructor and used by every method; if it is null, every call fails with
     * NullPointerException.
     */
    private NodeApi nodeApi;

    public NodeApiRemote(NodeApi nodeApi) {
        this.nodeApi = nodeApi;
    }

    @Override
    public void activate(String licenseKey) throws RemoteException {
        try {
            nodeApi.activate(licenseKey);
        } catch (ActivationException e) {
            throw new RemoteException("", e);
        }
    }

    @Override
    public void deactivate() throws RemoteException {
        try {
            nodeApi.deactivate();
        } catch (DeactivationException e) {
            throw new RemoteException("", e);
        }
    }

    @Override
    public ILicenseDetails licenseDetails() throws RemoteException {
        return nodeApi.licenseDetails();
    }

    @Override
    public boolean checkLicense() throws RemoteException {
        try {
            return nodeApi.checkLicense();
        } catch (LicenseCheckException e) {
            throw new RemoteException("", e);
        }
    }

    @Override
    public boolean isLicenseActivated() throws RemoteException {
        return nodeApi.isLicenseActivated();
    }

    @Override
    public List<LBNode> getNodes() throws RemoteException {
        return nodeApi.getNodes();
    }

    @Override
    public void addNode(LBNode node) throws RemoteException {
        nodeApi.addNode(node);
    }

    @Override
    public void updateNode(LBNode node) throws RemoteException {
        nodeApi.updateNode(node);
    }

    @Override
    public void removeNode(String publicUrl) throws RemoteException {
        nodeApi.removeNode(publicUrl);
    }

    @Override
    public void saveNodes() throws RemoteException {
        try {
            nodeApi.saveNodes();
        } catch (Exception e) {
            throw new RemoteException("Can not save nodes", e);
        }
    }

    @Override
    public Boolean startLoadBalancing() throws RemoteException {
        return nodeApi.startLoadBalancing();
    }

    @Override
    public Boolean stopLoadBalancing() throws RemoteException {
        return nodeApi.stopLoadBalancing();
    }

    @Override
    public Map<String, String> getLoadBalancingStatus() throws RemoteException {
        return nodeApi.getLoadBalancingStatus();
    }

    @Override
    public Boolean isAlive() throws RemoteException {
        return nodeApi.isAlive();
    }

    @Override
    public INodeStatus getServerStatus() throws RemoteException {
        return nodeApi.getServerStatus();
    }

    @Override
    public void sendData(Data data) throws RemoteException {
        nodeApi.sendData(data);
    }

    @Override
    public List<Connection> getConnections() throws RemoteException {
        try {
            return nodeApi.getConnections();
        } catch (ConnectionNotFoundException e) {
            throw new RemoteException("Connections not found", e);
        }
    }

    @Override
    public void call(CallConnection callConnection) throws RemoteException {
        try {
            nodeApi.call(callConnection);
        } catch (UrlConflictException e) {
            throw new RemoteException("", e);
        }
    }

    @Override
    public List<Call> getCalls() throws RemoteException {
        try {
            return nodeApi.getCalls();
        } catch (CallNotFoundException e) {
            throw new RemoteException("", e);
        }
    }

    @Override
    public String getCallStatus(String callID) throws RemoteException {
        try {
            return nodeApi.getCallStatus(callID);
        } catch (CallNotFoundException e) {
            throw new RemoteException("", e);
        }
    }

    @Override
    public void hangup(String callID) throws RemoteException {
        try {
            nodeApi.hangup(callID);
        } catch (CallNotFoundException e) {
            throw new RemoteException("" ,e);
        }
    }

    @Override
    public void disconnect(String sessionID, int code, String reason) throws RemoteException {
        nodeApi.disconnect(sessionID, code, reason);
    }

    @Override
    public Stream getStream(String streamName) throws RemoteException {
        try {
            return nodeApi.getStream(streamName);
        } catch (StreamNotFoundException e) {
            throw new RemoteException("" ,e);
        }
    }

    @Override
    public List<Stream> getStreams() throws RemoteException {
        try {
            return nodeApi.getStreams();
        } catch (StreamNotFoundException e) {
            throw new RemoteException("" ,e);
        }
    }

    @Override
    public List<ICDNNodeInfo> getCDNNodes() throws RemoteException {
        return nodeApi.getCDNNodes();
    }

    @Override
    public Map<String, String> getCDNRoutes() throws RemoteException {
        return nodeApi.getCDNRoutes();
    }

    @Override
    public Set<ISettingModel> getNodeSettings() throws RemoteException {
        return nodeApi.getNodeSettings();
    }

    @Override
    public ISettingModel getNodeSetting(String key) throws RemoteException {
        return nodeApi.getNodeSetting(key);
    }

    @Override
    public boolean updateNodeSetting(ISettingModel settingModel) throws RemoteException {
        try {
            return nodeApi.updateNodeSetting(settingModel);
        } catch (IOException e) {
            throw new RemoteException("", e);
        }
    }

    @Override
    public Collection<ISettingModel> saveNodeSettings() throws RemoteException {
        try {
            return nodeApi.saveNodeSettings();
        } catch (IOException e) {
            throw new RemoteException("", e);
        }
    }

    @Override
    public boolean reloadNodeSettings() throws RemoteException {
        return nodeApi.reloadNodeSettings();
    }

}
