/*
 * Expands a record file name template for a SIP call by repeatedly replacing the leftmost {token}.
 * {caller} and {callee} take the call parties, swapped for incoming calls; {date} takes the
 * current time; {param:name} takes an INVITE parameter; {callid} takes the call id. Other tokens
 * either become the duration in seconds or lose their braces.
 */
package com.norvanix.media.rtp.recorder;

import com.norvanix.sip.call.SipCallImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordFileNames {

    private static final Logger log = LoggerFactory.getLogger("RecordUtils");

    public static final String DEFAULT_TEMPLATE = "{caller}-{callee}-{date}-{callid}-{time}";

    public static String buildFileName(SipCallImpl call, String recordFileName) {
        log.info("getRecordFileName template: {}", recordFileName);

        if (recordFileName == null || recordFileName.length() == 0) {
            recordFileName = DEFAULT_TEMPLATE;
        }

        Map<String, String> params = call.getInviteParameters();

        int indexOpenPar = 0;
        int indexClosePar = 0;
        int paramsProcessed = 0;
        // Each pass handles only the leftmost '{'. The 100-pass cap ends the loop when a '{' has
        // no closing '}' or replacements bring back braces.
        while (indexOpenPar != -1 && paramsProcessed < 100) {
            indexOpenPar = recordFileName.indexOf("{");
            if (indexOpenPar != -1) {
                indexClosePar = recordFileName.indexOf("}", indexOpenPar);
                if (indexClosePar != -1) {
                    // Lowercasing makes matching case-insensitive, and replaceToken locates the
                    // token in a lowercased copy.
                    String parameterName = recordFileName.substring(indexOpenPar, indexClosePar + 1).trim().toLowerCase();
                    if ("{caller}".equalsIgnoreCase(parameterName)) {
                        recordFileName = replaceToken(recordFileName, parameterName, call.getIncoming()?call.getCallee():call.getCaller());
                    } else if ("{callee}".equalsIgnoreCase(parameterName)) {
                        recordFileName = replaceToken(recordFileName, parameterName, call.getIncoming()?call.getCaller():call.getCallee());
                    } else if ("{date}".equalsIgnoreCase(parameterName)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                        recordFileName = replaceToken(recordFileName, parameterName, sdf.format(new Date()));
                    } else if (parameterName.indexOf("param:") != -1) {
                        String[] parts = parameterName.substring(1, parameterName.length() - 1).split(":");
                        if (params != null) {
                            recordFileName = replaceToken(recordFileName, parameterName, params.get(parts[1]));
                        } else {
                            recordFileName = replaceToken(recordFileName, parameterName, "undefined");
                        }
                    } else if ("{callId}".equalsIgnoreCase(parameterName)) {
                        recordFileName = replaceToken(recordFileName, parameterName, call.getId());
                    } else if (recordFileName.contains("{time}") && call.getDuration() != null) {
                        recordFileName = replaceToken(recordFileName, parameterName, String.valueOf(call.getDuration() / 1000));
                    }  else {
                        // just remove parameter brackets
                        String p = parameterName.substring(1, parameterName.length() - 1);
                        recordFileName = replaceToken(recordFileName, parameterName, p);
                    }
                }
            }
            paramsProcessed++;
        }
        log.info("{} params processed", paramsProcessed);

        log.info("result name: {}", recordFileName);

        return recordFileName;
    }


    private static String replaceToken(String str, String token, String replacement) {
        // Replaces the first occurrence, found in a lowercased copy so the match is
        // case-insensitive.
        int index = str.toLowerCase().indexOf(token);
        return str.substring(0, index) + replacement + str.substring(index + token.length());
    }

}
