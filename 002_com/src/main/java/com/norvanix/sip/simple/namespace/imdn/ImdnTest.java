/*
 * Builds a delivered notification with a sample recipient, a sample message id and the current
 * time, then marshals it through a JAXB context from ObjectFactory and prints the XML. Nothing is
 * asserted, so the test passes unless marshalling throws.
 */
package com.norvanix.sip.simple.namespace.imdn;

import com.norvanix.sip.simple.SipUtils;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.xml.bind.JAXBContext;

import org.testng.annotations.Test;

public class ImdnTest {

    @Test
    public void test() throws Exception {

        Imdn value = new Imdn();
        DeliveryNotification deliveryNotification = new DeliveryNotification();
        DeliveryNotification.Status status = new DeliveryNotification.Status();
        // The empty string makes the delivered element appear in the output.
        status.setDelivered("");
        deliveryNotification.setStatus(status);
        value.setDeliveryNotification(deliveryNotification);
        value.setDatetime(SipUtils.formatDate(new Date()));
        value.setRecipientUri("sip:5550100@sip.example");
        value.setMessageId("7-f-7-3-8-e-6-b05224a9ae52ff0e25935bcea");
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        JAXBContext.newInstance(new Class[]{ObjectFactory.class}).createMarshaller().marshal(value, os);

        System.out.println(os.toString());

    }

}
