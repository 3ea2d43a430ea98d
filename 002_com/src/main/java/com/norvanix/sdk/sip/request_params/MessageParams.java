/*
 * Adds the SimpleMessage to send to the common SIP header values held by AbstractParams.
 */
package com.norvanix.sdk.sip.request_params;

import com.norvanix.sip.simple.SimpleMessage;

public class MessageParams extends AbstractParams {

    private SimpleMessage simpleMessage;

    public SimpleMessage getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(SimpleMessage simpleMessage) {
        this.simpleMessage = simpleMessage;
    }
}
