/*
 * Converts a CPIM-wrapped SIP message by parsing its body once, then handing the parsed result to
 * a converter chosen by whether it is multipart. The chosen converter's result is returned
 * unchanged, and its conversion errors propagate.
 */
package com.norvanix.sip.simple.message;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.simple.CpimMessage;
import com.norvanix.sip.simple.SimpleMessage;
import com.norvanix.sip.simple.error.MessageConversionException;
import com.norvanix.sip.simple.message.cpim.CpimBodyConverter;
import com.norvanix.sip.simple.message.cpim.MultipartMixedConverter;

public class CpimMessageConverter extends AbstractMessageConverter {
    public CpimMessageConverter(SimpleMessage simpleMessage) {
        super(simpleMessage);
    }

    @Override
    public InstantMessage convert() throws MessageConversionException {
        CpimMessage cpimMessage = CpimMessage.parse(simpleMessage.getBody());
        MessageConverter converter;
        // Multipart bodies are split into parts and each part is converted. A single body goes
        // straight to CpimBodyConverter.
        if (cpimMessage.isMultipart()) {
            converter = new MultipartMixedConverter(simpleMessage, cpimMessage);
        } else {
            converter = new CpimBodyConverter(simpleMessage, cpimMessage);
        }
        return converter.convert();
    }

}
