package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IContext;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;

public class Context implements IContext {

    /**
     * Starts as an empty map, but setCustomMap can replace it with null, and then every custom
     * accessor throws NullPointerException.
     */
    private Map<String, Object> custom = new HashMap<String, Object>();
    protected String nodeId;
    protected String appKey;
    protected String sessionId;

    /**
     * Reads custom parameter value. Returns default value if no such parameter or if its type is different.
     *
     * @param name         parameter name
     * @param defaultValue returns if no value returned
     * @return String value of the parameter or defaultValue
     */
    public String getCustomAsString(String name, String defaultValue) {
        Object cParamValue = custom.get(name);
        // A value stored under the name with a different type yields the default, not a
        // conversion. For example, the Integer 5 read as a String returns defaultValue.
        return cParamValue != null && cParamValue instanceof String ? (String) cParamValue : defaultValue;
    }

    /**
     * Reads custom parameter value. Returns default value if no such parameter or if its type is different.
     *
     * @param name         parameter name
     * @param defaultValue returns if no value returned
     * @return Integer value of the parameter or defaultValue
     */
    public Integer getCustomAsInteger(String name, Integer defaultValue) {
        Object cParamValue = custom.get(name);
        return cParamValue != null && cParamValue instanceof Integer ? (Integer) cParamValue : defaultValue;
    }

    /**
     * Reads custom parameter value. Returns default value if no such parameter or if its type is different.
     *
     * @param name         parameter name
     * @param defaultValue returns if no value returned
     * @return Double value of the parameter or defaultValue
     */
    public Double getCustomAsNumber(String name, Double defaultValue) {
        Object cParamValue = custom.get(name);
        // Only an actual Double matches. A JSON whole number such as 3 usually arrives as an
        // Integer and returns the default.
        return cParamValue != null && cParamValue instanceof Double ? (Double) cParamValue : defaultValue;
    }

    /**
     * Reads custom parameter value. Returns default value if no such parameter or if its type is different.
     *
     * @param name         parameter name
     * @param defaultValue returns if no value returned
     * @return Boolean value of the parameter or defaultValue
     */
    public Boolean getCustomAsBoolean(String name, Boolean defaultValue) {
        Object cParamValue = custom.get(name);
        return cParamValue != null && cParamValue instanceof Boolean ? (Boolean) cParamValue : defaultValue;
    }

    /**
     * Reads custom parameter value. Returns default value if no such parameter or if its type is different.
     *
     * @param name         parameter name
     * @param defaultValue returns if no value returned
     * @return Object value of the parameter or defaultValue
     */
    public Object getCustomAsObject(String name, Object defaultValue) {
        Object cParamValue = custom.get(name);
        // Every non-null value passes the instanceof Object check, so only a missing or null entry
        // yields the default.
        return cParamValue != null && cParamValue instanceof Object ? cParamValue : defaultValue;
    }

    /**
     * Returns map of custom parameters
     *
     * @return Map of parameter names and values (may be null)
     */
    @JsonAnyGetter
    public Map<String, Object> getCustom() {
        return custom;
    }

    /**
     * Set custom parameter with name and value
     *
     * @param name  name
     * @param value value
     */
    @JsonAnySetter
    public void setCustom(String name, Object value) {
        custom.put(name, value);
    }

    /**
     * Set custom parameters map
     *
     * @param custom map of custom parameter names and values
     */
    @JsonIgnore
    public void setCustomMap(Map<String, Object> custom) {
        this.custom = custom;
    }

    /**
     * Removes custom parameter with given name
     *
     * @param name parameter to remove
     */
    public void removeCustom(String name) {
        if (custom.containsKey(name)) {
            custom.remove(name);
        }
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Null-safe equality on nodeId, appKey and sessionId. The custom map is not compared, and a
     * null that throws NullPointerException.
     */
    @Override
    public boolean contextEquals(IContext that) {
        return (this.nodeId == null ? that.getNodeId() == null : this.nodeId.equals(that.getNodeId())) &&
                (this.appKey == null ? that.getAppKey() == null : this.appKey.equals(that.getAppKey())) &&
                (this.sessionId == null ? that.getSessionId() == null : this.sessionId.equals(that.getSessionId()));
    }

    /**
     * Copies only the three keys, including nulls, and leaves the custom map unchanged.
     */
    @Override
    public void override(IContext that) {
        this.nodeId = that.getNodeId();
        this.appKey = that.getAppKey();
        this.sessionId = that.getSessionId();
    }

    @Override
    public String toString() {
        return "Context{" +
                "custom=" + custom +
                ", nodeId='" + nodeId + '\'' +
                ", appKey='" + appKey + '\'' +
                ", sessionId='" + sessionId + '\'' +
                '}';
    }
}
