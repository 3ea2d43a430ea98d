/*
 * Holds one load-balancing node's settings and runtime figures. A node is built either from a bare
 * IP, keeping the field defaults, or from a node XML element whose tags override those defaults.
 * toElement writes the same tags back, so a node survives a save and reload. update copies the
 * configured fields from another node but keeps state, calls and lastLoadCpu. getJSONResponse
 * gives the address and three ports as text. Identity rests on ip alone, through equals and
 * hashCode.
 */
package com.norvanix.server.commons.rmi.loadbalancing.impl;

import com.norvanix.server.commons.rmi.data.impl.Context;
import com.norvanix.server.commons.rmi.loadbalancing.ILBNode;
import com.norvanix.server.commons.rmi.loadbalancing.LBNodeState;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LBNode extends Context implements ILBNode {
    private String ip;
    /**
     * An empty string means no return IP is set, and getJSONResponse then reports ip instead.
     */
    private String returnIP = "";
    private short httpPort = 8081;
    private short flash = 1935;
    private short ws = 8080;
    private short wss = 8443;
    /**
     * Default max calls, used when the XML element omits max_calls or leaves it empty.
     */
    private short maxCalls = 9999;
    private boolean enabled = true;
    /**
     * This and the runtime fields below start at UNKNOWN, 0 and 0.0 in both constructors; update
     * does not copy them and toElement does not write them.
     */
    private LBNodeState state;
    /**
     * Not part of ILBNode, so only code holding an LBNode can read or change it.
     */
    private boolean republish;
    private int calls;
    private double lastLoadCpu;

    /**
     * Keeps every other field at its default and stores ip as given; a null ip makes hashCode, and
     * equals against another LBNode, throw NullPointerException.
     */
    public LBNode(String ip) {
        this.state = LBNodeState.UNKNOWN;
        this.republish = true;
        this.calls = 0;
        this.lastLoadCpu = 0.0D;
        this.ip = ip;
    }

    /**
     * getElementsByTagName searches all descendants, so each value comes from the first matching
     * tag anywhere under the element. A tag that is missing or has empty text leaves the field at
     * its default; for example an empty max_calls tag keeps maxCalls at 9999.
     */
    public LBNode(Element lbNodeElement) throws ParserConfigurationException {
        this.state = LBNodeState.UNKNOWN;
        this.republish = true;
        this.calls = 0;
        this.lastLoadCpu = 0.0D;
        // ip is checked before any other tag, so an element with no usable ip fails with
        // ParserConfigurationException and nothing else is parsed.
        if (lbNodeElement.getElementsByTagName("ip").getLength() != 0 && !lbNodeElement.getElementsByTagName("ip").item(0).getTextContent().equals("")) {
            this.ip = lbNodeElement.getElementsByTagName("ip").item(0).getTextContent();
            if (lbNodeElement.getElementsByTagName("return_ip").getLength() != 0 && !lbNodeElement.getElementsByTagName("return_ip").item(0).getTextContent().equals("")) {
                this.returnIP = lbNodeElement.getElementsByTagName("return_ip").item(0).getTextContent();
            }

            if (lbNodeElement.getElementsByTagName("http_port").getLength() != 0 && !lbNodeElement.getElementsByTagName("http_port").item(0).getTextContent().equals("")) {
                // The text is parsed without trimming: " 8081", or a value past 32767 such as
                // 50000, makes Short.parseShort throw NumberFormatException, which is not caught
                // here and leaves the constructor.
                this.httpPort = Short.parseShort(lbNodeElement.getElementsByTagName("http_port").item(0).getTextContent());
            }

            if (lbNodeElement.getElementsByTagName("flash").getLength() != 0 && !lbNodeElement.getElementsByTagName("flash").item(0).getTextContent().equals("")) {
                this.flash = Short.parseShort(lbNodeElement.getElementsByTagName("flash").item(0).getTextContent());
            }

            if (lbNodeElement.getElementsByTagName("ws").getLength() != 0 && !lbNodeElement.getElementsByTagName("ws").item(0).getTextContent().equals("")) {
                this.ws = Short.parseShort(lbNodeElement.getElementsByTagName("ws").item(0).getTextContent());
            }

            if (lbNodeElement.getElementsByTagName("wss").getLength() != 0 && !lbNodeElement.getElementsByTagName("wss").item(0).getTextContent().equals("")) {
                this.wss = Short.parseShort(lbNodeElement.getElementsByTagName("wss").item(0).getTextContent());
            }

            if (lbNodeElement.getElementsByTagName("max_calls").getLength() != 0 && !lbNodeElement.getElementsByTagName("max_calls").item(0).getTextContent().equals("")) {
                this.maxCalls = Short.parseShort(lbNodeElement.getElementsByTagName("max_calls").item(0).getTextContent());
            }

            if (lbNodeElement.getElementsByTagName("republish").getLength() != 0 && !lbNodeElement.getElementsByTagName("republish").item(0).getTextContent().equals("")) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; other
                // non-empty text, such as "yes" or "1", sets false.
                this.republish = Boolean.parseBoolean(lbNodeElement.getElementsByTagName("republish").item(0).getTextContent());
            }

            if (lbNodeElement.getElementsByTagName("enabled").getLength() != 0 && !lbNodeElement.getElementsByTagName("enabled").item(0).getTextContent().equals("")) {
                this.enabled = Boolean.parseBoolean(lbNodeElement.getElementsByTagName("enabled").item(0).getTextContent());
            }

        } else {
            throw new ParserConfigurationException("Can't get node ip!");
        }
    }

    public String getIp() {
        return this.ip;
    }

    public short getHttpPort() {
        return this.httpPort;
    }

    public short getMaxCalls() {
        return this.maxCalls;
    }

    public void setReturnIP(String returnIP) {
        this.returnIP = returnIP;
    }

    public void setHttpPort(short httpPort) {
        this.httpPort = httpPort;
    }

    public String getReturnIP() {
        return this.returnIP;
    }

    public short getFlash() {
        return this.flash;
    }

    public short getWs() {
        return this.ws;
    }

    public short getWss() {
        return this.wss;
    }

    public void setFlash(short flash) {
        this.flash = flash;
    }

    public void setWs(short ws) {
        this.ws = ws;
    }

    public void setWss(short wss) {
        this.wss = wss;
    }

    public void setMaxCalls(short maxCalls) {
        this.maxCalls = maxCalls;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setRepublish(boolean republish) {
        this.republish = republish;
    }

    public boolean isRepublish() {
        return this.republish;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LBNodeState getState() {
        return this.state;
    }

    public void setState(LBNodeState state) {
        this.state = state;
    }

    public int getCalls() {
        return this.calls;
    }

    public void setCalls(int calls) {
        this.calls = calls;
    }

    public void setLastLoadCpu(double lastLoadCpu) {
        this.lastLoadCpu = lastLoadCpu;
    }

    public double getLastLoadCpu() {
        return this.lastLoadCpu;
    }

    public String getJSONResponse() {
        // Uses returnIP and falls back to ip when returnIP is empty. The three ports are written
        // as quoted strings; with the defaults this gives "ws": "8080".
        String serverNode = this.returnIP.equals("") ? this.ip : this.returnIP;
        return "{\n\"server\": \"" + serverNode + "\",\n" + "\"flash\": \"" + this.flash + "\",\n" + "\"ws\": \"" + this.ws + "\",\n" + "\"wss\": \"" + this.wss + "\"\n}";
    }

    /**
     * Copies ip, returnIP, the four ports, maxCalls, enabled and republish, while state, calls and
     * lastLoadCpu keep their values. Because ip is copied, hashCode can change, so a node used in
     * a hash-based set or as a map key must be taken out before the update and put back after.
     */
    public void update(LBNode lbNode) {
        this.ip = lbNode.ip;
        this.returnIP = lbNode.returnIP;
        this.httpPort = lbNode.httpPort;
        this.flash = lbNode.flash;
        this.wss = lbNode.wss;
        this.ws = lbNode.ws;
        this.maxCalls = lbNode.maxCalls;
        this.enabled = lbNode.enabled;
        this.republish = lbNode.republish;
    }

    /**
     * Writes every field that the Element constructor reads. An empty returnIP is written as an
     * empty return_ip tag,
     * which parses back to the default.
     */
    public Element toElement(Document document) {
        // The Element constructor checks only the child tags, never this root tag name.
        Element node = document.createElement("node");
        Element ip = document.createElement("ip");
        ip.appendChild(document.createTextNode(this.ip));
        node.appendChild(ip);
        Element returnIP = document.createElement("return_ip");
        returnIP.appendChild(document.createTextNode(this.returnIP));
        node.appendChild(returnIP);
        Element httpPort = document.createElement("http_port");
        httpPort.appendChild(document.createTextNode(String.valueOf(this.httpPort)));
        node.appendChild(httpPort);
        Element flash = document.createElement("flash");
        flash.appendChild(document.createTextNode(String.valueOf(this.flash)));
        node.appendChild(flash);
        Element ws = document.createElement("ws");
        ws.appendChild(document.createTextNode(String.valueOf(this.ws)));
        node.appendChild(ws);
        Element wss = document.createElement("wss");
        wss.appendChild(document.createTextNode(String.valueOf(this.wss)));
        node.appendChild(wss);
        Element maxCalls = document.createElement("max_calls");
        // Written as decimal text, so any short value, negative ones included, parses back
        // unchanged.
        maxCalls.appendChild(document.createTextNode(String.valueOf(this.maxCalls)));
        node.appendChild(maxCalls);
        Element republish = document.createElement("republish");
        // Booleans are written as "true" or "false", which parseBoolean reads back to the same
        // value.
        republish.appendChild(document.createTextNode(String.valueOf(this.republish)));
        node.appendChild(republish);
        Element enabled = document.createElement("enabled");
        enabled.appendChild(document.createTextNode(String.valueOf(this.enabled)));
        node.appendChild(enabled);
        return node;
    }

    /**
     * Two nodes are equal when both are exactly LBNode (a subclass never matches) and their ip
     * strings match; ports, limits and state are ignored.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            LBNode lbNode = (LBNode)o;
            return this.ip.equals(lbNode.ip);
        } else {
            return false;
        }
    }

    /**
     * Uses ip only, matching equals, so nodes with the same ip count as one key in hash-based
     * collections.
     */
    public int hashCode() {
        return this.ip.hashCode();
    }

    /**
     * Leaves out enabled and lastLoadCpu.
     */
    public String toString() {
        return "LBNode{ip='" + this.ip + '\'' + ", httpPort=" + this.httpPort + ", maxCalls=" + this.maxCalls + ", returnIP='" + this.returnIP + '\'' + ", flash=" + this.flash + ", ws=" + this.ws + ", wss=" + this.wss + ", state=" + this.state + ", calls=" + this.calls + ", republish=" + this.republish + '}';
    }
}
