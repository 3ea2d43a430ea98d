package com.norvanix.sdk.sip.request_params;

/**
 * Holds the body and content type of an INFO request sent inside the dialog of the call with the
 * given id.
 */
public class InfoParams extends AbstractParams {

    private String contentType;
    private String body;
    private String callId;

    /**
     * Nothing here checks the arguments; any of them may be null.
     */
    public InfoParams(String contentType, String body, String callId) {
        this.contentType = contentType;
        this.body = body;
        this.callId = callId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getBody() {
        return body;
    }

    public String getCallId() {
        return callId;
    }

    @Override
    public String toString() {
        // The whole body goes into the string, however long.
        return "InfoParams{callId='" + callId + "', contentType='" + contentType + "', body='" + body + "'}";
    }
}
