/*
 * Plain name/value pair with getters and setters. The no-argument constructor leaves both fields
 * null until they are set.
 */
package com.norvanix.rtsp.message.model;

public class ClientInfo {

    private String name;
    private String value;

    public ClientInfo() {

    }

    public ClientInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
