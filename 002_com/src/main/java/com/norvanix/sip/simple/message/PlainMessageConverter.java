/*
 * Turns a SIP message whose body is plain text into an instant message without any parsing.
 */
package com.norvanix.sip.simple.message;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.simple.SimpleMessage;
import com.norvanix.sip.simple.error.MessageConversionException;

/**
 * Message encoded in plain text. <br/>
 * 
 */
public class PlainMessageConverter extends AbstractMessageConverter {

    public PlainMessageConverter(SimpleMessage simpleMessage) {
        super(simpleMessage);
    }

    @Override
    public InstantMessage convert() throws MessageConversionException {
        // The SIP message's factory method supplies the base instant message, and the body and
        // content type are then copied from the SIP message verbatim.
        InstantMessage im = simpleMessage.newInstantMessage();
        im.setBody(simpleMessage.getBody());
        im.setContentType(simpleMessage.getContentType());
        return im;
    }
}
