/*
 * Turns the XML body of a registration NOTIFY into Registration objects. The text is parsed as
 * UTF-8 into a DOM with DOCTYPE declarations rejected. Each registration element becomes a
 * Registration carrying its aor, id and state attributes, and each contact element inside it
 * becomes a Contact with id, state and uri.
 */
package com.norvanix.sip.registration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RegistrationParser {

	public List<Registration> parseRegistrations(String notifyMessage) throws ParserConfigurationException, IOException, SAXException {
		List<Registration> rezult = new ArrayList<Registration>();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// reject DOCTYPE declarations so external entities are never resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder builder = factory.newDocumentBuilder();

		InputStream content = new ByteArrayInputStream(notifyMessage.getBytes(Charset.forName("UTF-8")));
		Document document = builder.parse(content);
		Element docElement = document.getDocumentElement();
		
		// getElementsByTagName searches all descendants, so registration elements at any depth are
		// found in document order. A body with none gives an empty list.
		NodeList registrations = docElement.getElementsByTagName("registration");
		
		for (int i = 0; i < registrations.getLength(); i++) {
			Node registration = registrations.item(i);
			
			String aor = getAttribute(registration, "aor");
			String id = getAttribute(registration, "id");
			String state = getAttribute(registration, "state");
			
			Registration result = new Registration();
			
			result.setAor(aor);
			result.setId(id);
			result.setState(state);
			
			rezult.add(result);
			
			NodeList contactsNew = ((Element) registration).getElementsByTagName("contact");
			
			for (int j = 0; j < contactsNew.getLength(); j++) {
				Node contact = contactsNew.item(j);
				
				Contact reg = new Contact();
				
				// The Contact is attached before its fields are set; the list holds the same
				// object, so the later setters still show in the Registration.
				result.addContact(reg);
				
				String id1 = getAttribute(contact, "id");
				String state1 = getAttribute(contact, "state");
				// the uri is taken from the first "uri" element inside the contact
				String uri = ((Element) contact).getElementsByTagName("uri").item(0).getTextContent();
				
				reg.setId(id1);
				reg.setState(state1);
				reg.setUri(uri);
			}
			
		}
		
		return rezult;
	}

    /**
     * A missing attribute makes getNamedItem return null and this call throw NullPointerException,
     * which ends the whole parse.
     */
    private String getAttribute(Node contact, String attribute) {
        return contact.getAttributes().getNamedItem(attribute).getNodeValue();
    }

}
