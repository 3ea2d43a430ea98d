package com.norvanix.media.rtp.recorder;

import com.norvanix.sip.call.SipCall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to process record file template
 */
public class RecordFileNames {

    /** The logger. */
    private static final Logger logger = LoggerFactory.getLogger("RecordUtils");

    /**
     * Tokens are matched ignoring case; {time} is replaced only once the call has a duration.
     */
    public static final String DEFAULT_TEMPLATE = "{caller}-{callee}-{date}-{callid}-{time}";

    /**
     * Upper bound on loop passes, so a template with many or unresolved tokens cannot loop
     * forever.
     */
    private static final Integer size = 100;

    /**
     * Parse file name template using data from call
     * @param call call providing the template data
     * @param template file name template, default is used if null or empty
     * @return result file name
     */
    public static String getRecordFileName(SipCall call, String template) {
        logger.info("getRecordFileName template: {}", template);
        if (template == null || template.length() == 0) {
            template = DEFAULT_TEMPLATE;
        }

        Map<String, String> map = call.getInviteParameters();
        int paramCounter = 0;
        int index = 0;
        while (index != -1 && paramCounter < size) {
            // Always takes the first remaining "{", so each pass replaces the leftmost token; a
            // "{" with no closing "}" still uses up passes until the limit.
            index = template.indexOf("{");
            if (index != -1) {
                int end = template.indexOf("}", index);
                if (end != -1) {
                    String param = template.substring(index, end + 1);
                    String cleanParam = param.trim().toLowerCase();
                    if ("{caller}".equalsIgnoreCase(cleanParam)) {
                        template = replaceToken(template, cleanParam, fileNamePart(call.getIncoming() ? call.getCallee() : call.getCaller()));
                    } else if ("{callee}".equalsIgnoreCase(cleanParam)) {
                        template = replaceToken(template, cleanParam, fileNamePart(call.getIncoming() ? call.getCaller(): call.getCallee()));
                    } else if ("{date}".equalsIgnoreCase(cleanParam)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                        Date date = new Date();
                        String dateStr = sdf.format(date);
                        template = replaceToken(template, cleanParam, dateStr);
                    } else if (cleanParam.indexOf("param:") != -1) {
                        // For {param:name} the name after the first colon is looked up, in lower
                        // case, in the INVITE parameters.
                        String paramName = cleanParam.substring(1, cleanParam.length() - 1).split(":")[1];
                        if (map != null) {
                            String paramValue = map.get(paramName);
                            template = replaceToken(template, cleanParam, fileNamePart(paramValue));
                        } else {
                            template = replaceToken(template, cleanParam, "undefined");
                        }
                    } else if ("{callId}".equalsIgnoreCase(cleanParam)) {
                        template = replaceToken(template, cleanParam, fileNamePart(call.getId()));
                    } else if (template.contains("{time}") && (call.getDuration() != null)) {
                        // replace cleanParam in template by call duration in seconds
                        template = replaceToken(template, cleanParam, String.valueOf(call.getDuration() / 1000));
                    } else {
                        // replace unknown template param by its name without braces
                        template = replaceToken(template, cleanParam, cleanParam.substring(1, cleanParam.length() - 1));
                    }
                }
            }

            paramCounter++;
        }
        logger.info("{} params processed", paramCounter);
        logger.info("result name: {}", template);
        return template;
    }

    /**
     * Keep a call value within a single file name component
     * @param value value taken from the call
     * @return value with path separators replaced
     */
    private static String fileNamePart(String value) {
        // Null is passed on and joined into the name as the text "null".
        if (value == null) {
            return null;
        }
        // Stops call values from adding directories to the record path.
        return value.replace('/', '_').replace('\\', '_');
    }

    private static String replaceToken(String text, String token, String newToken) {
        // Case-insensitive search; the token must be lower case, which cleanParam is.
        final int id = text.toLowerCase().indexOf(token);
        final int rightBorderId = id + token.length();
        return (text.substring(0, id) + newToken + text.substring(rightBorderId, text.length()));
    }

}
