package com.norvanix.server.commons.rmi.data;

import java.io.Serializable;

public interface ISnapshotData extends Serializable {
    /**
     * Get picture as base64 string
     *
     * @return base64 encoded picture
     */
    public java.lang.String getData();

    /**
     * Set picture as base64 string
     *
     * @param data base64 encoded picture
     */
    public void setData(java.lang.String data);
}
