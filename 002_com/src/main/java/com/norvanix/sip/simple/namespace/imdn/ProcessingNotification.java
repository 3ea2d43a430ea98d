package com.norvanix.sip.simple.namespace.imdn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for processingNotification complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="processingNotification">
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
@XmlType(name = "processingNotification", propOrder = {
    "status"
})
public class ProcessingNotification {

    // Null means no status element is written when marshalled.
    protected ProcessingNotification.Status status;

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link ProcessingNotification.Status }
     *     
     */
    public ProcessingNotification.Status getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProcessingNotification.Status }
     *     
     */
    public void setStatus(ProcessingNotification.Status value) {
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
     *         &lt;element ref="{}processed"/>
     *         &lt;element ref="{}stored"/>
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
            "processed",
            "stored",
            "forbidden",
            "error"
    })
    public static class Status {

        // Set a field to an empty string to emit that element as an empty marker; leave the others
        // null so they are omitted.
        protected String processed;
        protected String stored;
        protected String forbidden;
        protected String error;

        /**
         * Gets the value of the processed property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getProcessed() {
            return processed;
        }

        /**
         * Sets the value of the processed property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setProcessed(String value) {
            this.processed = value;
        }

        /**
         * Gets the value of the stored property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getStored() {
            return stored;
        }

        /**
         * Sets the value of the stored property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setStored(String value) {
            this.stored = value;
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

    }

}
