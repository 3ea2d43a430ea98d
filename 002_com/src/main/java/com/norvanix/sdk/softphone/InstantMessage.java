/*
 * Extends SimpleMessage with an id, a state string, a comma-joined recipient list, a creation
 * date, an IMDN flag and an optional list of aggregated sub-messages. Passing a list to
 * setAggregatedMessages copies this message's From, To and Content-Type into the sub-messages that
 * lack them. Delivery notifications are built through a DeliveryNotifier, which must be set first;
 * otherwise null is returned. toApiMessage and toTransferObject flatten the message into
 * server-side objects.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.impl.Message;
import com.norvanix.sip.simple.error.SipProtocolException;
import com.norvanix.sip.simple.SimpleMessage;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Мгновенное сообщение с поддержкой IMDN (уведомлений о доставке).
 */
public class InstantMessage extends SimpleMessage implements Cloneable{
    private static final Logger log = LoggerFactory.getLogger(InstantMessage.class);
    private String id;
    private String state;
    private String recipients;
    /**
     * Assigned only in the no-argument constructor and never changed afterwards, so a message made
     * with the three-argument constructor reports a null date.
     */
    private Date date;
    private boolean isImdnRequired = false;
    private List<InstantMessage> aggregatedMessages;
    private DeliveryNotifier deliveryNotifier;
    /**
     * Defaults to text/plain until setInnerContentType replaces it, and is kept apart from the
     * outer contentType.
     */
    private String innerContentType = "text/plain";

    public InstantMessage() {
        super();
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

    public SimpleMessage convert() {
        return null;
    }

    public boolean isMultiline() {
    	// True only when to lists more than one comma-separated address and contentType starts
    	// with multipart/mixed. For example, "a,b" with "multipart/mixed;boundary=x" gives true,
    	// while "a," splits to one element because split drops trailing empty strings. Both fields
    	// must be non-null here.
    	if (to.split(",").length > 1 && contentType.startsWith("multipart/mixed")) {	
        	return true;
        }
    	
        return false;
    }
    
    @Override
    public boolean isCpim() {
        // This is an exact match, so a value with parameters such as "message/cpim; charset=utf-8"
        // gives false, and a null contentType also gives false.
        if ("message/cpim".equals(contentType)) {
        	return true;
        	}
    	return false;
    }
        
    public InstantMessage(String to, String body, String contentType) {
        super();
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
    
    /**
     * Состояние сообщения, одно из значений {@link InstantMessageState}.
     *
     * @return State
     */
    public String getState() {
        return state;
    }

    public void setState(String text) {
        this.state = text;
    }

    public Date getDate() {
        return date;
    }

    public boolean isImdnRequired() {
        return isImdnRequired;
    }

    public void setImdnRequired(boolean isImdnRequired) {
        this.isImdnRequired = isImdnRequired;
    }

    public InstantMessage createDeliveryNotificationMessage(String status) throws SipProtocolException {
        log.info("createDeliveryNotificationMessage");
        if(deliveryNotifier == null) {
            log.debug("deliveryNotifier is null");
            return null;
        }
        // The argument is handed to the notifier as the id of the message being acknowledged.
        return deliveryNotifier.createDeliveryNotificationMessage(status);
    }

    public void addRecipient(String to) {
        if(recipients == null) {
            recipients = to;
        } else {
            // Appends without checking for duplicates: adding "a", then "b", then "a" yields
            // "a,b,a".
            recipients = recipients + "," + to;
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
        // Headers are copied once, at set time, so the parent's From, To and Content-Type must be
        // set beforehand; later changes to the parent do not reach the sub-messages.
        fillAggregatedMessagesHeaders();
    }

    /**
     * Если сообщение не имеет заголовков From, To и Content-Type - берем их у множественного сообщения
     */
    void fillAggregatedMessagesHeaders() {
        // A null list throws NullPointerException here.
        for (InstantMessage message : aggregatedMessages) {
            if (message.getFrom() == null) {
                message.setFrom(this.from);
            }
            if (message.getTo() == null) {
                message.setTo(this.to);
            }
            if (message.getContentType() == null) {
                message.setContentType(this.contentType);
            }
        }
    }

    public Message toApiMessage() {
        // Carries the id, addresses, content type, state, IMDN flag and body; recipients, date and
        // aggregated messages are not copied.
        final Message message = new Message();
        message.setId(getId());
        message.setFrom(getFrom());
        message.setTo(getTo());
        message.setContentType(getContentType());
        message.setStatus(getState());
        message.setIsImdnRequired(isImdnRequired());
        message.setBody(getBody());
        return message;
    }

    @Deprecated
    public TransferObject toTransferObject() {
        final TransferObject to = new TransferObject();
        to.setString("state", state);
        if (this.id != null) {
            to.setString("id", id);
        }
        // Addresses, content type and body are sent only for RECEIVED messages; every other state
        // sends just the state and, if set, the id.
        if (InstantMessageState.RECEIVED.equals(state)) {
            to.setString("from", from);
            to.setString("to", this.to);
            to.setString("contentType", contentType);
            to.setString("body", body);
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
                '}' + " " + super.toString();
    }
}
