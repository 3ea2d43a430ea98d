/*
 * Builds delivery-notification replies for a held instant message.
 * createDeliveryNotificationMessage looks up the imdn.Message-ID header and fills an Imdn object
 * with a delivered or failed status, the held message's date, the recipient and the message id. It
 * marshals that object to XML and wraps the XML in a new report message that goes back to the held
 * message's sender side. The held message must be set through the constructor or the setter before
 * the call. Any failure, including a missing message, is rethrown as SipProtocolException.
 */
package com.norvanix.sip.simple.namespace.imdn;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.InstantMessageState;
import com.norvanix.sip.simple.error.SipProtocolException;
import com.norvanix.sip.simple.SipHeaderNames;
import com.norvanix.sip.simple.SipUtils;
import com.norvanix.sip.simple.namespace.AbstractNamespace;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import javax.xml.bind.JAXBContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImdnNamespace extends AbstractNamespace {

    private static Logger log = LoggerFactory.getLogger(ImdnNamespace.class);

    public static final String MESSAGE_ID = "Message-ID";
    public static final String DISPOSITION_NOTIFICATION = "Disposition-Notification";

    public static final String PREFIX = "imdn";

    private InstantMessage instantMessage;

    public ImdnNamespace(InstantMessage instantMessage) {
        this();
        this.instantMessage = instantMessage;
    }

    /**
     * prefix and uri are assigned before init because init reads them to build the NS header.
     */
    public ImdnNamespace() {
        prefix = PREFIX;
        uri = "<urn:ietf:params:imdn>";
        init();
    }

    public void setInstantMessage(InstantMessage instantMessage) {
        this.instantMessage = instantMessage;
    }

    @Override
    public InstantMessage createDeliveryNotificationMessage(String toUri, String state) throws SipProtocolException {
        log.info("createDeliveryNotificationMessage toUri: {}",toUri);
        try {
            SipHeaderNames messageIdHeader = findHeaderByName(MESSAGE_ID);
            // Create xml
            Imdn value = new Imdn();
            DeliveryNotification deliveryNotification = new DeliveryNotification();
            DeliveryNotification.Status status = new DeliveryNotification.Status();
            // Any state other than IMDN_DELIVERED, null included, gives a failed status. The empty
            // string makes the marshaller write an empty element, while fields left null are left
            // out.
            if (InstantMessageState.IMDN_DELIVERED.equals(state)) {
                status.setDelivered("");
            } else {
                status.setFailed("");
            }
            deliveryNotification.setStatus(status);
            value.setDeliveryNotification(deliveryNotification);
            value.setDatetime(SipUtils.formatDate(instantMessage.getDate()));
            value.setRecipientUri(toUri);
            // Without a Message-ID header the XML has no message-id element, and only an error is
            // logged.
            if (messageIdHeader != null) {
                value.setMessageId(messageIdHeader.getContentType());
            } else {
                log.error("Message-ID header is null");
            }
            String xml = createImdnXml(value);
            // Create instant message
            InstantMessage msg = new InstantMessage();
            // A UUID string is 36 characters in 8-4-4-4-12 groups. Keeping 28 leaves the first
            // four groups plus the first four characters of the last.
            msg.setId(UUID.randomUUID().toString().substring(0, 28));
            msg.setBody(xml);
            msg.setContentType("message/cpim");
            msg.setInnerContentType("message/imdn+xml");
            // The report's sender is the held message's recipient.
            msg.setFrom(instantMessage.getTo());
            msg.setTo(instantMessage.getToForDeliveryNotification());
            msg.setMessageType("report_sm");
            msg.setImdnRequired(true);
            if (log.isDebugEnabled()) {
                log.debug("DeliveryNotificationMessage created successfully:\n{}", msg);
            }
            return msg;
        } catch (Throwable e) {
            throw new SipProtocolException("Can not create notification message", e);
        }
    }

    /**
     * A new JAXB context is created on each call. On any failure this logs the error and returns
     * null, so the message body becomes null instead of an exception being thrown.
     */
    private String createImdnXml(Imdn value) {
        log.info("createImdnXml");
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            JAXBContext.newInstance(new Class[]{ObjectFactory.class}).createMarshaller().marshal(value, os);
            // Converts the bytes with the platform default charset.
            return os.toString();
        } catch (Throwable e) {
            log.error("Can not create xml", e);
            return null;
        }
    }

}
