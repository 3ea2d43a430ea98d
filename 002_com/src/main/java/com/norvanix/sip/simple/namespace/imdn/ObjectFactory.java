package com.norvanix.sip.simple.namespace.imdn;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in this package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ProcessingNotification.Status object.
     */
    public ProcessingNotification.Status createProcessingNotificationStatus() {
        // Each method returns a new empty instance; JAXB uses this registry to find the classes
        // bound to the package.
        return new ProcessingNotification.Status();
    }

    /**
     * Create a new Imdn object.
     */
    public Imdn createImdn() {
        // Imdn is the root element; anything it references must be reachable through this factory
        // for marshalling.
        return new Imdn();
    }


    /**
     * Create a new ProcessingNotification object.
     */
    public ProcessingNotification createProcessingNotification() {
        return new ProcessingNotification();
    }

    /**
     * Create a new DisplayNotification.Status object.
     */
    public DisplayNotification.Status createDisplayNotificationStatus() {
        return new DisplayNotification.Status();
    }

    /**
     * Create a new DeliveryNotification object.
     */
    public DeliveryNotification createDeliveryNotification() {
        return new DeliveryNotification();
    }

    /**
     * Create a new DeliveryNotification.Status object.
     */
    public DeliveryNotification.Status createDeliveryNotificationStatus() {
        return new DeliveryNotification.Status();
    }

    /**
     * Create a new DisplayNotification object.
     */
    public DisplayNotification createDisplayNotification() {
        return new DisplayNotification();
    }

}
