/*
 * Splits a multipart CPIM body into its parts for the inherited convert, which converts each part
 * and aggregates the results.
 */
package com.norvanix.sip.simple.message.cpim;

import com.norvanix.sip.simple.CpimMessage;
import com.norvanix.sip.simple.SimpleMessage;
import com.norvanix.sip.simple.error.MessageConversionException;
import com.norvanix.sip.simple.error.MultipartParseException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartMixedConverter extends AbstractCpimBodyConverter {
	/**
	 * Logger
	 */
	private static Logger log = LoggerFactory.getLogger("CpimBodyMultipartMixedConverter");

	public MultipartMixedConverter(SimpleMessage simpleMessage, CpimMessage cpimBody) {
		super(simpleMessage, cpimBody);
	}

	@Override
	public List<CpimMessage> parseParts() throws MessageConversionException {
		try {
			// The boundary comes from the CPIM body's Content-Type and the parts from its content,
			// not from the SIP message. Boundary failures are rewrapped as
			// MessageConversionException.
			return parseMultipartMixedParts(cpimBody.getContentType(), cpimBody.getContent());
		} catch (MultipartParseException e) {
			throw new MessageConversionException("Can not parse mixed parts", e);
		}
	}

}
