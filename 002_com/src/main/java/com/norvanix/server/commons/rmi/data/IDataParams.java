/*
 * Generic data exchange parameters within an IContext: an operation id, an untyped payload, and
 * status and info strings.
 */
package com.norvanix.server.commons.rmi.data;

public interface IDataParams extends IContext {
    public void setOperationId(String opId);

    public String getOperationId();

    /**
     * The payload is typed as Object, so readers must cast it to whatever type the sender stored.
     */
    public void setPayload(Object payload);

    public Object getPayload();

    public void setStatus(String status);

    public String getStatus();

    public void setInfo(String info);

    public String getInfo();
}
