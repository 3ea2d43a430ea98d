package com.norvanix.sip.simple.namespace.imdn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for displayNotification complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="displayNotification">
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
@XmlType(name = "displayNotification", propOrder = {
    "status"
})
public class DisplayNotification {

    // Null means no status element is written when marshalled.
    protected DisplayNotification.Status status;

    /**
     * Gets the value of the status property.
     * 
     * @return
     *     possible object is
     *     {@link DisplayNotification.Status }
     *     
     */
    public DisplayNotification.Status getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value
     *     allowed object is
     *     {@link DisplayNotification.Status }
     *     
     */
    public void setStatus(DisplayNotification.Status value) {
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
     *         &lt;element ref="{}displayed"/>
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
            "displayed",
            "forbidden",
            "error"
    })
    public static class Status {

        // Set a field to an empty string to emit that element as an empty marker; leave the others
        // null so they are omitted.
        protected String displayed;
        protected String forbidden;
        protected String error;

        /**
         * Gets the value of the displayed property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getDisplayed() {
            return displayed;
        }

        /**
         * Sets the value of the displayed property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setDisplayed(String value) {
            this.displayed = value;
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
