package com.norvanix.sdk.sip.request_params;

/**
 * Holds the inherited SIP headers together with the event package and the expires value of a
 * SUBSCRIBE request; expires 0 ends the subscription.
 */
public class SubscribeParams extends AbstractParams {

    private String event;
    private int expires;

    /**
     * Leaves event null and expires 0; expires 0 ends a subscription, so set both before sending.
     */
    public SubscribeParams() {
    }

    /**
     * Expires is not range-checked here; a negative value is kept as given.
     */
    public SubscribeParams(String event, int expires) {
        this.event = event;
        this.expires = expires;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public int getExpires() {
        return expires;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    @Override
    public String toString() {
        return "SubscribeParams{event='" + event + "', expires=" + expires + "}";
    }
}
