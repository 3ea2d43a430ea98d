/*
 * Holds the fields of a generic data exchange on top of what Context carries: an operation id, a
 * payload of any type, and a status with free-text info. Every accessor reads or writes its field
 * directly with no checks, so null values pass through. The payload is stored by reference, not
 * copied.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IDataParams;

/**
 * Arbitrary data sent between clients, the server and the application.
 */
public class Data extends Context implements IDataParams {

    private String operationId;
    private Object payload;
    private String status;
    private String info;

    @Override
    public String getOperationId() {
        return operationId;
    }

    @Override
    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getInfo() {
        return info;
    }

    @Override
    public void setInfo(String info) {
        this.info = info;
    }
}
