package com.norvanix.sdk.sip.request_params;

/**
 * Holds the URI of an XCAP request; "%username" in it stands for the identity of the account.
 */
public class XcapParams extends AbstractParams {

    /**
     * Kept as given, placeholder included; nothing here replaces "%username".
     */
    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "XcapParams{uri='" + uri + "'}";
    }
}
