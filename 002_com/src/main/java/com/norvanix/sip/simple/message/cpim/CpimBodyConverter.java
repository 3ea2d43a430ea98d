/*
 * Converts one parsed CPIM body into an instant message. convert sends bodies that the CPIM
 * message reports as IMDN to parseImdnBody, which reads the XML notification and maps its status
 * to a delivery state. All other bodies go to convertCpimBody, which copies the id, content type
 * and content, and attaches a DeliveryNotifier when the body carries an imdn namespace. Both paths
 * start from the SIP message's newInstantMessage, and AbstractCpimBodyConverter also uses this
 * class for each part of a multipart body.
 */
package com.norvanix.sip.simple.message.cpim;

import com.norvanix.sdk.softphone.DeliveryNotifier;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.InstantMessageState;
import com.norvanix.sip.simple.CpimMessage;
import com.norvanix.sip.simple.SimpleMessage;
import com.norvanix.sip.simple.SipHeaderNames;
import com.norvanix.sip.simple.SipUtils;
import com.norvanix.sip.simple.error.MessageConversionException;
import com.norvanix.sip.simple.namespace.AbstractNamespace;
import com.norvanix.sip.simple.namespace.imdn.Imdn;
import com.norvanix.sip.simple.namespace.imdn.ImdnNamespace;
import com.norvanix.sip.simple.namespace.imdn.ObjectFactory;

import java.io.StringReader;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * CPIM parser. <br/>
 * 
 *
 */
public class CpimBodyConverter extends AbstractCpimBodyConverter {

	/**
	 * Class logger
	 */
	private static Logger log = LoggerFactory.getLogger(CpimBodyConverter.class);
	

	public CpimBodyConverter(SimpleMessage simpleMessage, CpimMessage cpimBody) {
		super(simpleMessage, cpimBody);
	}

	@Override
	public InstantMessage convert() throws MessageConversionException {
		InstantMessage im;
		if (this.cpimBody.isImdnMessage()) {
			im = parseImdnBody(this.cpimBody);
		} else {
			im = convertCpimBody(this.cpimBody);
		}
		return im;
	}

	/**
	 * The id comes from the value of the imdn namespace's Message-ID header and stays null when
	 * either the namespace or the header is absent.
	 */
	public InstantMessage convertCpimBody(CpimMessage cpimBody) throws MessageConversionException {
		log.info("convert simpleMessage: " + simpleMessage + " cpimBody: " + cpimBody);
		InstantMessage instantMessage = simpleMessage.newInstantMessage();
		log.info("CPIM message without ContentType.MESSAGE_IMDN_XML");
		String id = null;

		AbstractNamespace baseNamespace = cpimBody.findNamespaceByPrefix("imdn");
		log.debug("cpimNamespace: {}", baseNamespace);
		if (baseNamespace != null) {
			SipHeaderNames imnMsgId = baseNamespace.findHeaderByName("Message-ID");
			if (imnMsgId != null) {
				id = imnMsgId.getContentType();
				log.debug("id="+id);
			}
		}
		instantMessage.setId(id);

		SipHeaderNames contentTypeHeader = cpimBody.findHeaderByName("Content-Type");
		// The content type is that of the inner CPIM Content-Type header, not that of the SIP
		// message.
		instantMessage.setContentType(contentTypeHeader.getContentType());
		instantMessage.setBody(cpimBody.getContent());

		// The same imdn lookup is repeated and cast to ImdnNamespace. When present, the namespace
		// is linked to this message, and a DeliveryNotifier is built for it with the SIP To value
		// as the recipient.
		ImdnNamespace imdn = (ImdnNamespace) cpimBody.findNamespaceByPrefix("imdn");
		if(log.isDebugEnabled()){
			log.debug("imdnNamespace: {}", imdn);
		}
		if (imdn != null) {
			if(log.isDebugEnabled()){
				log.debug("imdnNamespace not null, preparing delivery notification report");
			}
			imdn.setInstantMessage(instantMessage);
			String recipientSipUri = simpleMessage.getTo();
			// Any exception from building the notifier is wrapped, so the whole conversion fails
			// rather than returning a message without a notifier.
			try {
				DeliveryNotifier deliveryNotifier = new DeliveryNotifier(imdn, recipientSipUri);
				instantMessage.setDeliveryNotifier(deliveryNotifier);
			} catch (Exception e) {
				throw new MessageConversionException("Can not send deliveryNotificationMessage", e);
			}
		}
		return instantMessage;
	}

	public InstantMessage parseImdnBody(CpimMessage cpimBody) throws MessageConversionException {
		InstantMessage message = simpleMessage.newInstantMessage();
		try {
			// The JAXB context is built from the imdn ObjectFactory on every call, and
			// unmarshalling goes through a SAX reader so that the parser features below apply.
			JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			SAXParserFactory sax = SAXParserFactory.newInstance();

			sax.setNamespaceAware(false);
			// Do not resolve external entities from received XML
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			XMLReader xmlReader = sax.newSAXParser().getXMLReader();
			// Content is trimmed because XML parsers reject any whitespace before an XML
			// declaration.
			InputSource inputSource = new InputSource(new StringReader(cpimBody.getContent().trim()));
			SAXSource source = new SAXSource(xmlReader, inputSource);
			Object unmarshalledObject = unmarshaller.unmarshal(source);
			Imdn imdn = null;
			// JAXB returns a JAXBElement wrapper when the root element is declared through the
			// ObjectFactory rather than on the class, so both forms are unwrapped to Imdn.
			if (unmarshalledObject instanceof JAXBElement) {
				@SuppressWarnings("unchecked")
				JAXBElement<Imdn> rootElement = (JAXBElement<Imdn>) unmarshalledObject;
				imdn = rootElement.getValue();
			} else {
				imdn = (Imdn) unmarshalledObject;
			}

			message.setId(imdn.getMessageId());
			// The content type is taken from the SIP message in lower case, and To and From are
			// reduced to plain addresses by SipUtils.
			message.setContentType(simpleMessage.getContentType().toLowerCase());
			message.setTo(SipUtils.toPlainAddress(simpleMessage.getTo()));
			message.setFrom(SipUtils.toPlainAddress(simpleMessage.getFrom()));
			// Add recipient
			message.addRecipient(imdn.getRecipientUri());
			// update status
			if (imdn.getDeliveryNotification() != null) {
				// Status checks run in this order: delivered, error, failed or undeliverable,
				// forbidden. The first one present sets the state, so a status with both delivered
				// and error becomes IMDN_DELIVERED, and a status with none keeps the state
				// newInstantMessage gave.
				if (imdn.getDeliveryNotification().getStatus().getDelivered() != null) {
					message.setState(InstantMessageState.IMDN_DELIVERED);
				} else if (imdn.getDeliveryNotification().getStatus().getError() != null) {
					message.setState(InstantMessageState.IMDN_ERROR);
				} else if (imdn.getDeliveryNotification().getStatus().getFailed() != null
						|| imdn.getDeliveryNotification().getStatus().getUndeliverable() != null) {
					message.setState(InstantMessageState.IMDN_FAILED);
				} else if (imdn.getDeliveryNotification().getStatus().getForbidden() != null) {
					message.setState(InstantMessageState.IMDN_FORBIDDEN);
				}
			}
			return message;
		} catch (Throwable e) {
			throw new MessageConversionException("Received wrong message/imdn+xml", e);
		}
	}

}
