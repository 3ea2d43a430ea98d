/*
 * Models an instant message on top of BaseMessage, adding an id, a delivery state, comma-joined
 * recipients, a creation date, an IMDN flag, an inner content type and a list of aggregated
 * messages. Delivery notifications are built through an optional DeliveryNotifier, which must be
 * set first or creation yields null. The message converts to the API Message type and to a legacy
 * TransferObject, and each conversion copies a different set of fields.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.impl.Message;
import com.norvanix.sip.simple.exception.DeliveryNotificationException;
import com.norvanix.sip.simple.BaseMessage;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstantMessage extends BaseMessage implements Cloneable {
    private static final Logger log = LoggerFactory.getLogger(InstantMessage.class);

    private String id;
    private String state;
    private String recipients;
    private Date date;
    private boolean isImdnRequired;
    private List<InstantMessage> aggregatedMessages;

    private DeliveryNotifier deliveryNotifier;

    private String innerContentType = "text/plain";

    public InstantMessage() {
        this.isImdnRequired = false;
        date = new Date();
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public void setDeliveryNotifier(DeliveryNotifier deliveryNotifier) {
        this.deliveryNotifier = deliveryNotifier;
    }

    public BaseMessage convert() {
        return null;
    }

    public boolean isMultiline() {
        // Needs non-null to and contentType. Example: to "a,b" splits into 2 parts, so with a
        // multipart/mixed type this is true; "a," splits into 1, since trailing empty strings are
        // dropped.
        return this.to.split(",").length > 1 && this.contentType.startsWith("multipart/mixed");
    }

    @Override
    public boolean isCpim() {
        // Exact, case-sensitive match; a null content type gives false.
        return "message/cpim".equals(this.contentType);
    }

    /**
     * Unlike the no-argument constructor, this leaves date null; the IMDN flag stays false by
     * field default.
     */
    public InstantMessage(String to, String body, String contentType) {
        this.to = to;
        this.body = body;
        this.contentType = contentType;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getInnerContentType() {
        return innerContentType;
    }

    public void setInnerContentType(String innerContentType) {
        this.innerContentType = innerContentType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Date getDate() {
        return date;
    }

    public boolean isImdnRequired() {
        return isImdnRequired;
    }

    public void setImdnRequired(boolean imdnRequired) {
        isImdnRequired = imdnRequired;
    }

    public InstantMessage createDeliveryNotificationMessage(String state) throws DeliveryNotificationException {
        log.info("createDeliveryNotificationMessage");
        if(this.deliveryNotifier == null){
            log.debug("deliveryNotifier is null");
            // Callers must handle null; NotifyMessageCallbackImpl then sends nothing but still
            // marks the notification as sent.
            return null;
        }
        return this.deliveryNotifier.createDeliveryNotificationMessage(state);
    }

    public void addRecipient(String recipient) {
        // The first recipient is stored as is and later ones are appended after a comma, so adding
        // x then y gives "x,y"; duplicates are kept.
        if(recipients == null){
            recipients = recipient;
        }else {
            recipients += ","+recipient;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public List<InstantMessage> getAggregatedMessages() {
        return aggregatedMessages;
    }

    public void setAggregatedMessages(List<InstantMessage> aggregatedMessages) {
        this.aggregatedMessages = aggregatedMessages;
        // Headers are filled at once, so later changes to this message's from, to or content type
        // do not reach the children; a null list throws here.
        this.fillAggregatedMessagesHeaders();
    }


    void fillAggregatedMessagesHeaders() {
        // Only header fields that are null on a child are filled; values a child already has are
        // kept.
        for (InstantMessage next : this.aggregatedMessages) {
            if (next.getFrom() == null) {
                next.setFrom(this.from);
            }

            if (next.getTo() == null) {
                next.setTo(this.to);
            }

            if (next.getContentType() == null) {
                next.setContentType(this.contentType);
            }
        }

    }

    public Message toApiMessage() {
        // Copies id, sender, receiver, content type, state, IMDN flag and body; date, recipients
        // and inner content type are not carried over.
        Message message = new Message();
        message.setId(this.getId());
        message.setFrom(this.getFrom());
        message.setTo(this.getTo());
        message.setContentType(this.getContentType());
        message.setStatus(this.getState());
        message.setIsImdnRequired(this.isImdnRequired());
        message.setBody(this.getBody());
        return message;
    }

    @Deprecated
    public TransferObject toTransferObject() {
        TransferObject to = new TransferObject();
        to.setString("state", this.state);
        if (this.id != null) {
            to.setString("id", this.id);
        }

        // Sender, receiver, content type and body are included only for a message in the received
        // state; other states carry just the state and, if set, the id.
        if (InstantMessageState.RECEIVED.equals(this.state)) {
            to.setString("from", this.from);
            to.setString("to", this.to);
            to.setString("contentType", this.contentType);
            to.setString("body", this.body);
        }
        return to;
    }

    @Override
    public String toString() {
        return "InstantMessage{" +
                "id='" + id + '\'' +
                ", state='" + state + '\'' +
                ", recipients='" + recipients + '\'' +
                ", date=" + date +
                ", deliveryNotification=" + isImdnRequired +
                ", aggregatedMessages=" + aggregatedMessages +
                ", deliveryNotifier=" + deliveryNotifier +
                ", innerContentType='" + innerContentType + '\'' +
                '}'+" "+
                super.toString();
    }

}
