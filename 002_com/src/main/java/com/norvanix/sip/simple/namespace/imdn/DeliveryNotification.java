package com.norvanix.sip.simple.namespace.imdn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for deliveryNotification complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="deliveryNotification">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}status"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deliveryNotification", propOrder = {
    "status"
})
public class DeliveryNotification {

    // Null means no status element is written when marshalled.
    protected DeliveryNotification.Status status;

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link DeliveryNotification.Status }
     *     
     */
    public DeliveryNotification.Status getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link DeliveryNotification.Status }
     *     
     */
    public void setStatus(DeliveryNotification.Status value) {
        this.status = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{}delivered"/>
     *         &lt;element ref="{}undeliverable"/>
     *         &lt;element ref="{}failed"/>
     *         &lt;element ref="{}forbidden"/>
     *         &lt;element ref="{}error"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
            "delivered",
            "undeliverable",
            "failed",
            "forbidden",
            "error"
    })
    public static class Status {

        // JAXB writes a present element for a non-null field and omits it for null, so an empty
        // string yields an empty marker element such as delivered.
        protected String delivered;
        protected String undeliverable;
        protected String failed;
        protected String forbidden;
        protected String error;

        /**
         * Gets the value of the delivered property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getDelivered() {
            return delivered;
        }

        /**
         * Sets the value of the delivered property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setDelivered(String value) {
            this.delivered = value;
        }

        /**
         * Gets the value of the undeliverable property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getUndeliverable() {
            return undeliverable;
        }

        /**
         * Sets the value of the undeliverable property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setUndeliverable(String value) {
            this.undeliverable = value;
        }

        /**
         * Gets the value of the failed property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getFailed() {
            return failed;
        }

        /**
         * Sets the value of the failed property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setFailed(String value) {
            this.failed = value;
        }

        /**
         * Gets the value of the forbidden property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getForbidden() {
            return forbidden;
        }

        /**
         * Sets the value of the forbidden property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setForbidden(String value) {
            this.forbidden = value;
        }

        /**
         * Gets the value of the error property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getError() {
            return error;
        }

        /**
         * Sets the value of the error property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setError(String value) {
            this.error = value;
        }

        // Null fields print as "null", so every one of the five lines always appears.
        @Override
        public String toString() {
            return "delivered: " + delivered +
                    "\nundeliverable: " + undeliverable +
                    "\nfailed: " + failed +
                    "\nforbidden: " + forbidden +
                    "\nerror: " + error + "\n";
        }
    }

}
