/*
 * Converts a SIP message whose own body is multipart/mixed, unlike a multipart CPIM body.
 * parseParts splits the SIP body using the boundary from the SIP Content-Type. The inherited
 * convert then turns each part into an instant message and aggregates the results.
 */
package com.norvanix.sip.simple.message.cpim;

import com.norvanix.sip.simple.CpimMessage;
import com.norvanix.sip.simple.SimpleMessage;
import com.norvanix.sip.simple.error.MessageConversionException;
import com.norvanix.sip.simple.error.MultipartParseException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartMessageBodyConverter extends AbstractCpimBodyConverter {
	/**
	 * Logger
	 */
	private static Logger log = LoggerFactory.getLogger("MultipartMessageBodySimpleConverter");

	public MultipartMessageBodyConverter(SimpleMessage simpleMessage) {
		// No CPIM body is needed because parseParts reads only the SIP message, so cpimBody stays
		// null.
		this(simpleMessage, null);
	}

	public MultipartMessageBodyConverter(SimpleMessage simpleMessage, CpimMessage cpimBody) {
		super(simpleMessage, cpimBody);
	}
	/**
	 * Parse body of current message and create CpimMessages for each part.
	 * 
	 * @return List of CpimMessages based on MessageParts
	 */
	@Override
	public List<CpimMessage> parseParts() throws MessageConversionException {
		log.info("parseCpimBodyParts");
		List<CpimMessage> cpimParts;
		try {
			cpimParts = parseMultipartMixedParts(simpleMessage.getContentType(), simpleMessage.getBody());
		} catch (MultipartParseException e) {
			// Boundary failures are rewrapped, so callers only handle MessageConversionException.
			throw new MessageConversionException("Can not parse mixed parts", e);
		}
		return cpimParts;
	}


}
