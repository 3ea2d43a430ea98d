/*
 * Binds an IMDN namespace to one recipient URI, so that a delivery notification can be built from
 * its state alone; InstantMessage delegates to it, and the namespace's
 * DeliveryNotificationException passes straight through.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sip.simple.exception.DeliveryNotificationException;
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

    /**
     * A null result from the namespace is logged and returned unchanged.
     */
    public InstantMessage createDeliveryNotificationMessage(String state) throws DeliveryNotificationException {
        InstantMessage message = imdnNamespace.createDeliveryNotificationMessage(recipientUri, state);
        log.info("createDeliveryNotificationMessage:\n{}", message);
        return message;
    }
}
