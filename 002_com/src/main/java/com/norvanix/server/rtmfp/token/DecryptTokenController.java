/*
 * Builds the token document from the first "token" parameter. A missing parameter passes null to
 * decryptToken, and any exception there yields status invalid with an empty subject. A token
 * without a subject is invalid; one whose expiry lies before now is expired and keeps its subject;
 * otherwise it is ok, and a null expiry never expires.
 */
package com.norvanix.server.rtmfp.token;

import com.norvanix.server.http.ParamProcessor;
import com.norvanix.server.http.web.service.TokenService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers action=decrypt_token: decrypts the "token" parameter (a token of this server's
 * TokenService) and returns a token document with its status (ok, expired, invalid), the
 * subject it was issued to, and a description, the form an auto-login reads.
 */
public class DecryptTokenController implements ParamProcessor {

    private static final Logger log = LoggerFactory.getLogger(DecryptTokenController.class);

    @Override
    public String process(Map<String, List<String>> parameters) {
        List<String> values = parameters.get("token");
        // Only the first value counts; further "token" values are ignored.
        String cipher = values == null || values.isEmpty() ? null : values.get(0);
        TokenStatus status;
        String subject = "";
        String description;
        try {
            TokenService.Token token = TokenService.getInstance().decryptToken(cipher);
            if (token.getSubject() == null) {
                status = TokenStatus.invalid;
                description = "No token";
            } else if (token.getExpire() != null && token.getExpire().before(new Date())) {
                status = TokenStatus.expired;
                subject = token.getSubject();
                description = "Token expired at " + token.getFormattedExpireDate();
            } else {
                status = TokenStatus.ok;
                subject = token.getSubject();
                description = "";
            }
        } catch (Exception e) {
            log.info("Failed to decrypt token: " + e.getMessage());
            status = TokenStatus.invalid;
            description = "Token can not be decrypted";
        }
        // The status is an enum name and needs no escaping; subject and description can hold any
        // text.
        return "<token status=\"" + status + "\" subject=\"" + escape(subject) + "\" description=\"" + escape(description) + "\"/>";
    }

    private static String escape(String value) {
        // The ampersand is replaced first, so the entities added after it are not escaped a second
        // time.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
