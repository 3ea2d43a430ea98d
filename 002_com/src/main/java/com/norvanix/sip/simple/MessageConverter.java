package com.norvanix.sip.simple;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.simple.error.MessageConversionException;
import com.norvanix.sip.simple.error.MultipartParseException;
import com.norvanix.sip.simple.message.CpimMessageConverter;
import com.norvanix.sip.simple.message.PlainMessageConverter;
import com.norvanix.sip.simple.message.cpim.MultipartMessageBodyConverter;
import com.norvanix.sip.simple.namespace.imdn.ImdnNamespace;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Converts between the SIP MESSAGE form (SimpleMessage) and the instant messages of the softphone
 * API, choosing the converter of the sip.simple.message packages by content type.
 */
public class MessageConverter {

    private final SipUserAgent sipUserAgent;

    public MessageConverter(SipUserAgent sipUserAgent) {
        this.sipUserAgent = sipUserAgent;
    }

    /**
     * message/cpim bodies go through the CPIM converters, multipart/mixed bodies are split into
     * their parts (the text/plain part, if any, gives the body, as in an SMS deliver_sm with an OMA
     * push part), anything else is taken as it is.
     */
    public InstantMessage convertToInstantMessage(SimpleMessage simpleMessage) throws MessageConversionException {
        // The content type is lower-cased once so the prefix checks match any letter case. A
        // missing content type becomes the empty string and falls through to the plain converter.
        String contentType = simpleMessage.getContentType() == null ? "" : simpleMessage.getContentType().toLowerCase();
        // CPIM is tested before multipart, so a message/cpim body is never split here, whatever it
        // contains.
        if (simpleMessage.isCpim()) {
            return new CpimMessageConverter(simpleMessage).convert();
        }
        if (contentType.startsWith(ContentTypes.MULTIPART_MIXED)) {
            InstantMessage im = new MultipartMessageBodyConverter(simpleMessage).convert();
            // When there is no text/plain part, the message keeps the body and content type the
            // multipart converter set.
            if (im.getAggregatedMessages() != null) {
                for (InstantMessage part : im.getAggregatedMessages()) {
                    // Only the first text/plain part gives the body; any later ones stay only in
                    // the aggregated list.
                    if (part.getContentType() != null && part.getContentType().toLowerCase().startsWith(ContentTypes.TEXT_PLAIN)) {
                        // The bare type is set, so parameters of the part's content type such as
                        // charset are not carried over.
                        im.setContentType(ContentTypes.TEXT_PLAIN);
                        im.setBody(part.getBody() == null ? null : part.getBody().trim());
                        break;
                    }
                }
            }
            return im;
        }
        return new PlainMessageConverter(simpleMessage).convert();
    }

    /**
     * The SIP MESSAGE to send for an instant message. A message/cpim message is wrapped in a CPIM
     * body (From, To, DateTime, the imdn namespace with Message-ID and, when delivery notification
     * is required, Disposition-Notification), with the inner content type of the message.
     */
    public SimpleMessage toSimpleMessage(InstantMessage instantMessage) {
        // The generated id is written back into the instant message, so the caller, the
        // SimpleMessage and the CPIM Message-ID all see the same value.
        if (instantMessage.getId() == null) {
            instantMessage.setId(UUID.randomUUID().toString());
        }
        SimpleMessage message = new SimpleMessage();
        message.setId(instantMessage.getId());
        message.setFrom(instantMessage.getFrom() != null ? instantMessage.getFrom() : sipUserAgent.getWCSClient().getClientConfig().getLogin());
        message.setTo(instantMessage.getTo());
        message.setMessageType(instantMessage.getMessageType());
        message.setContentType(instantMessage.getContentType());
        if (instantMessage.isCpim()) {
            CpimMessage cpim = new CpimMessage();
            ImdnNamespace imdn = new ImdnNamespace(instantMessage);
            imdn.addHeader(ImdnNamespace.MESSAGE_ID, instantMessage.getId());
            if (instantMessage.isImdnRequired()) {
                imdn.addHeader(ImdnNamespace.DISPOSITION_NOTIFICATION, "positive-delivery, negative-delivery");
            }
            cpim.addNamespace(imdn);
            // This uses the From already chosen above, so the CPIM From falls back to the account
            // login just as the SIP From does.
            cpim.addHeader("From", "<" + sipUserAgent.getSipFactoryHelper().normalizeSipUri(message.getFrom()) + ">");
            cpim.addHeader("To", "<" + sipUserAgent.getSipFactoryHelper().normalizeSipUri(message.getTo()) + ">");
            // Without a date on the message, the time of sending is used.
            cpim.addHeader("DateTime", SipUtils.formatDate(instantMessage.getDate() != null ? instantMessage.getDate() : new java.util.Date()));
            cpim.addHeader("Content-Type", instantMessage.getInnerContentType());
            cpim.setContent(instantMessage.getBody());
            message.setBody(cpim.encode());
        } else {
            message.setBody(instantMessage.getBody());
        }
        return message;
    }

    /**
     * Splits a comma separated recipient list into SIP or tel URIs; a bare name becomes a SIP URI in
     * the account's domain.
     */
    public List<String> parseRecipients(String recipients) {
        List<String> result = new ArrayList<String>();
        // Blank entries are skipped and duplicates are kept. Example: "alice, tel:+100,,alice"
        // gives three URIs, the tel: one unchanged.
        for (String recipient : recipients.split(",")) {
            String r = recipient.trim();
            if (!r.isEmpty()) {
                result.add(r.startsWith("tel:") ? r : sipUserAgent.getSipFactoryHelper().normalizeSipUri(r));
            }
        }
        return result;
    }

    public List<CpimMessage> parseMultipartParts(String contentType, String body) throws MultipartParseException {
        // No SimpleMessage is needed because only the parsing of the parts is used.
        return new MultipartMessageBodyConverter(null).parseMultipartMixedParts(contentType, body);
    }
}
