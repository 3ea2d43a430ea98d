/*
 * Contract for a load-balancing node seen as an IContext: an IP with an optional return IP, four
 * port numbers held as short, a call limit, an enable flag, an LBNodeState, a call count and the
 * last CPU load.
 */
package com.norvanix.server.commons.rmi.loadbalancing;

import com.norvanix.server.commons.rmi.data.IContext;

public interface ILBNode extends IContext {
    String getIp();

    short getHttpPort();

    short getMaxCalls();

    void setReturnIP(String returnIP);

    void setHttpPort(short httpPort);

    String getReturnIP();

    short getFlash();

    short getWs();

    short getWss();

    void setFlash(short flash);

    void setWs(short ws);

    void setWss(short wss);

    void setMaxCalls(short maxCalls);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    LBNodeState getState();

    void setState(LBNodeState state);

    int getCalls();

    void setCalls(int calls);

    void setLastLoadCpu(double lastLoadCpu);

    double getLastLoadCpu();
}
