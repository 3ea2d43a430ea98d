package com.norvanix.sip.simple.namespace.imdn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}message-id"/>
 *         &lt;element ref="{}datetime"/>
 *         &lt;element ref="{}recipient-uri"/>
 *         &lt;element ref="{}original-recipient-uri"/>
 *         &lt;element ref="{}subject"/>
 *         &lt;element ref="{}delivery-notification"/>
 *         &lt;element ref="{}display-notification"/>
 *         &lt;element ref="{}processing-notification"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "messageId",
        "datetime",
        "recipientUri",
        "originalRecipientUri",
        "subject",
        "deliveryNotification",
        "displayNotification",
        "processingNotification"
})
@XmlRootElement(name = "imdn")
public class Imdn {

    // Required elements are written in propOrder; a null value simply omits the element when
    // marshalled.
    @XmlElement(name = "message-id", required = true)
    protected String messageId;
    @XmlElement(required = true)
    protected String datetime;
    @XmlElement(name = "recipient-uri", required = true)
    protected String recipientUri;
    @XmlElement(name = "original-recipient-uri", required = true)
    protected String originalRecipientUri;
    @XmlElement(required = true)
    protected String subject;
    // The three notification elements are optional; a message normally sets only the one it
    // reports.
    @XmlElement(name = "delivery-notification")
    protected DeliveryNotification deliveryNotification;
    @XmlElement(name = "display-notification")
    protected DisplayNotification displayNotification;
    @XmlElement(name = "processing-notification")
    protected ProcessingNotification processingNotification;

    /**
     * Gets the value of the messageId property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Sets the value of the messageId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMessageId(String value) {
        this.messageId = value;
    }

    /**
     * Gets the value of the datetime property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getDatetime() {
        return datetime;
    }

    /**
     * Sets the value of the datetime property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDatetime(String value) {
        this.datetime = value;
    }

    /**
     * Gets the value of the recipientUri property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getRecipientUri() {
        return recipientUri;
    }

    /**
     * Sets the value of the recipientUri property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRecipientUri(String value) {
        this.recipientUri = value;
    }

    /**
     * Gets the value of the originalRecipientUri property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getOriginalRecipientUri() {
        return originalRecipientUri;
    }

    /**
     * Sets the value of the originalRecipientUri property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOriginalRecipientUri(String value) {
        this.originalRecipientUri = value;
    }

    /**
     * Gets the value of the subject property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Sets the value of the subject property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSubject(String value) {
        this.subject = value;
    }

    /**
     * Gets the value of the deliveryNotification property.
     *
     * @return possible object is
     *         {@link DeliveryNotification }
     */
    public DeliveryNotification getDeliveryNotification() {
        return deliveryNotification;
    }

    /**
     * Sets the value of the deliveryNotification property.
     *
     * @param value allowed object is
     *              {@link DeliveryNotification }
     */
    public void setDeliveryNotification(DeliveryNotification value) {
        this.deliveryNotification = value;
    }

    /**
     * Gets the value of the displayNotification property.
     *
     * @return possible object is
     *         {@link DisplayNotification }
     */
    public DisplayNotification getDisplayNotification() {
        return displayNotification;
    }

    /**
     * Sets the value of the displayNotification property.
     *
     * @param value allowed object is
     *              {@link DisplayNotification }
     */
    public void setDisplayNotification(DisplayNotification value) {
        this.displayNotification = value;
    }

    /**
     * Gets the value of the processingNotification property.
     *
     * @return possible object is
     *         {@link ProcessingNotification }
     */
    public ProcessingNotification getProcessingNotification() {
        return processingNotification;
    }

    /**
     * Sets the value of the processingNotification property.
     *
     * @param value allowed object is
     *              {@link ProcessingNotification }
     */
    public void setProcessingNotification(ProcessingNotification value) {
        this.processingNotification = value;
    }

}
