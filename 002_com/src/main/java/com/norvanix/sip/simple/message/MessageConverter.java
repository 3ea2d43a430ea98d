package com.norvanix.sip.simple.message;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.simple.error.MessageConversionException;

/**
 * Parser to parse instant message. <br/>
 * One parser may produce more than one instant message. <br/>
 * 
 */
public interface MessageConverter {

	/**
	 * Parse incoming message and families of messages. <br/>
	 * 
	 * @return InstantMessage parsed instant message
	 * @throws MessageConversionException
	 */
	public InstantMessage convert() throws MessageConversionException;

}
