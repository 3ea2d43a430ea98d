/*
 * Turns a CPIM body that may hold several parts into one instant message. convert first asks
 * parseParts for the parts, which the multipart subclasses override to split a body with
 * parseMultipartMixedParts. It then converts every part with a fresh CpimBodyConverter that shares
 * the same SIP message. One converted part is returned as is, several are wrapped in one aggregate
 * message, and none is an error. Subclasses fill simpleMessage and cpimBody through the
 * constructor and read them in parseParts.
 */
package com.norvanix.sip.simple.message.cpim;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.InstantMessageState;
import com.norvanix.sip.simple.CpimMessage;
import com.norvanix.sip.simple.SimpleMessage;
import com.norvanix.sip.simple.error.MessageConversionException;
import com.norvanix.sip.simple.error.MultipartParseException;
import com.norvanix.sip.simple.message.MessageConverter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base converter for CPIM bodies that may consist of several parts.
 */
public abstract class AbstractCpimBodyConverter implements MessageConverter {
	/**
	 * Logger
	 */
	private static Logger log = LoggerFactory.getLogger("AbstractCpimBodyConverter");
	/**
	 * Current SIP Message.
	 */
	protected SimpleMessage simpleMessage;

	/**
	 * CPIM body.
	 */
	protected CpimMessage cpimBody;
	
	protected AbstractCpimBodyConverter(SimpleMessage simpleMessage, CpimMessage cpimBody){
		this.simpleMessage = simpleMessage;
		this.cpimBody = cpimBody;
	}
	

	/**
	 * Split CpimMessage to few CpimMessages.
	 * 
	 * @return Families of CpimMessage.
	 */
	protected List<CpimMessage> parseParts() throws MessageConversionException {
		// The default yields no parts, so convert on a subclass that keeps it always fails with
		// the "no messages parsed" error.
		List<CpimMessage> parts = new ArrayList<CpimMessage>();
		return parts;
	}

	@Override
	public InstantMessage convert() throws MessageConversionException {
		List<CpimMessage> parts = parseParts();
		return aggregateParts(parts);
	}

	/**
	 * For example, three parts give a new RECEIVED message holding the three converted messages as
	 * its aggregate, while one part gives that part's own message. A failing part aborts the whole
	 * conversion because its exception is not caught here.
	 */
	private InstantMessage aggregateParts(List<CpimMessage> parts) throws MessageConversionException {
		List<InstantMessage> result = new ArrayList<InstantMessage>();
		for (CpimMessage part : parts) {
			CpimBodyConverter parser = new CpimBodyConverter(simpleMessage, part);
			InstantMessage msg = parser.convert();
			result.add(msg);
		}
		InstantMessage im;
		if (result.size() == 0) {
			throw new MessageConversionException("MultipartMixed is presented but no messages parsed");
		} else if (result.size() > 1) {
			im = simpleMessage.newInstantMessage();
			im.setState(InstantMessageState.RECEIVED);
			im.setAggregatedMessages(result);
		} else {
			im = result.get(0);
		}
		return im;
	}
	
	
	
	/**
	 * Splits a multipart body into CPIM parts using the boundary from contentType. For example,
	 * with 'multipart/mixed; boundary="b1"' the parameter ' boundary="b1"' splits at its first '='
	 * into '"b1"', and the surrounding quotes are stripped to give b1.
	 */
	public List<CpimMessage> parseMultipartMixedParts(String contentType, String body) throws MultipartParseException {
		log.info("parseMultipartMixedParts {} {}", contentType, body);
		String marker = null;
		String[] headerParams = contentType.split(";");
		for (String headerParam : headerParams) {
			// Only the first parameter containing "boundary" is used; if it has no "=",
			// the marker stays null and parsing fails.
			if (headerParam.contains("boundary")) {
				String[] keyValue = headerParam.split("=", 2);
				if (keyValue.length == 2) {
					marker = keyValue[1];
					if (marker.startsWith("\"") && marker.endsWith("\"")) {
						marker = marker.substring(1, marker.length() - 1);
					}
				}
				break;
			}
		}
		if (marker != null) {
			log.debug("Found boundary - " + marker);
		} else {
			throw new MultipartParseException("Boundary not found: " + contentType);
		}
		List<CpimMessage> parts = new ArrayList<CpimMessage>();
		int start = 0;
		int index = 0;
		// Trace for body '--b1\r\nA\r\n--b1--'. The delimiter at 0 only sets start to 4. The next
		// delimiter, at 9, yields substring(6, 9), which is 'A\r\n' and skips the two characters
		// after the boundary. Text before the first delimiter never becomes a part because start
		// is still 0 then.
		while (index != -1) {
			index = body.indexOf("--" + marker, start);
			if (index != -1) {
				if (index > start && start > 0) {
					CpimMessage part = CpimMessage.parse(body.substring(start + 2, index));
					parts.add(part);
				}
				// start moves just past the delimiter, so the next search and the next part both
				// begin after it.
				start = index + 2 + marker.length();
			} else {
				break;
			}
		}
		return parts;
	}

}
