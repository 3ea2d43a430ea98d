/*
 * Base for converters that each hold one received SIP message and turn it into an instant message
 * when convert is called. Subclasses supply convert.
 */
package com.norvanix.sip.simple.message;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.simple.SimpleMessage;
import com.norvanix.sip.simple.error.MessageConversionException;

/**
 * Abstract parser SIP MESSAGE. <br/>
 * 
 */
public abstract class AbstractMessageConverter implements MessageConverter {

    /**
     * Source message that convert reads. It is set by the constructor.
     */
    protected SimpleMessage simpleMessage;

    public AbstractMessageConverter(SimpleMessage simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    @Override
    public abstract InstantMessage convert() throws MessageConversionException;
}
