/*
 * Binds an IMDN namespace to a single recipient URI, so delivery-notification messages can be
 * built from a message id alone.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sip.simple.error.SipProtocolException;
import com.norvanix.sip.simple.namespace.imdn.ImdnNamespace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliveryNotifier {

    private static Logger log = LoggerFactory.getLogger(DeliveryNotifier.class);
    private ImdnNamespace imdnNamespace;
    private String recipientUri;

    public DeliveryNotifier(ImdnNamespace imdnNamespace, String recipientUri) {
        this.imdnNamespace = imdnNamespace;
        this.recipientUri = recipientUri;
    }

    public InstantMessage createDeliveryNotificationMessage(String messageId) throws SipProtocolException {
        InstantMessage msg = imdnNamespace.createDeliveryNotificationMessage(recipientUri, messageId);
        // On every call the full message, as rendered by InstantMessage.toString, is logged at
        // info level.
        log.info("createDeliveryNotificationMessage:\n{}", msg);
        return msg;
    }
}
