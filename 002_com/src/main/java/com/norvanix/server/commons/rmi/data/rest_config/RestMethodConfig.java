/*
 * Serializable holder of per-method REST settings: two exclusion lists, an overwrite string, an
 * error mode and a policy. Plain getters and setters read and replace each one, with no checks.
 */
package com.norvanix.server.commons.rmi.data.rest_config;

import java.io.Serializable;

public class RestMethodConfig implements Serializable{

    /**
     * Both exclusion lists start as the same comma-separated pair of names, and setting one never
     * changes the other.
     */
    private String restExclude = "sipMessageRaw,sdp";
    private String clientExclude = "sipMessageRaw,sdp";
    private String restOverwrite;
    private RestOnError restOnError = RestOnError.LOG;
    private RestPolicy restPolicy = RestPolicy.NOTIFY;

    public RestMethodConfig(){
        // Starts as an empty string rather than null, so a new config returns "" from
        // getRestOverwrite.
        this.restOverwrite = "";
    }

    public String getRestExclude() {
        return restExclude;
    }

    public void setRestExclude(String restExclude) {
        this.restExclude = restExclude;
    }

    public String getClientExclude() {
        return clientExclude;
    }

    public void setClientExclude(String clientExclude) {
        this.clientExclude = clientExclude;
    }

    public String getRestOverwrite() {
        return restOverwrite;
    }

    public void setRestOverwrite(String restOverwrite) {
        this.restOverwrite = restOverwrite;
    }

    public RestOnError getRestOnError() {
        return restOnError;
    }

    public void setRestOnError(RestOnError restOnError) {
        this.restOnError = restOnError;
    }

    public RestPolicy getRestPolicy() {
        return restPolicy;
    }

    public void setRestPolicy(RestPolicy restPolicy) {
        this.restPolicy = restPolicy;
    }
}
