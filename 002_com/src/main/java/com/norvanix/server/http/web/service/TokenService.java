package com.norvanix.server.http.web.service;

import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import java.security.Key;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class for token manipulating
 *
 */
public class TokenService {
    private static Logger log = LoggerFactory.getLogger("TokenService");

    /**
     * Sixteen random alphanumeric characters are drawn once per JVM. They become 16 key bytes,
     * which gives AES-128. Tokens issued before a restart cannot be decrypted after it.
     */
    private static final String salt = RandomStringUtils.random(16, 0, 0, true, true, null, new SecureRandom());
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A 12-byte IV is the standard GCM nonce size. TAG_LENGTH is in bits, so each ciphertext
     * carries a 16-byte tag.
     */
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;
    private final SecureRandom random = new SecureRandom();
    private static TokenService tokenService;
    private Key key;
    private Cipher cipher;
    /**
     * The single Cipher instance and the SimpleDateFormat are not thread-safe. Every encrypt and
     * decrypt runs under this lock.
     */
    private final Object lock = new Object();
    private SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");

    /**
     * Private constructor
     */
    private TokenService() {
        key = new SecretKeySpec(salt.getBytes(), "AES");
        try {
            this.cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (Exception e) {
            log.error("Error while init cipher", e);
        }
    }

    /**
     * Get instance
     *
     * @return TokenService instance
     */
    public static synchronized TokenService getInstance() {
        if (tokenService == null) {
            tokenService = new TokenService();
        }
        return tokenService;
    }

    /**
     * Create token with entered subject. Expired date will set additionally
     *
     * @param subject - Subject
     * @return Token
     */
    public Token newToken(String subject) {
        return new Token(subject);
    }

    /**
     * Crypto data of Token
     *
     * @return token cipher
     * @throws Exception
     */
    public String encryptToken(Token token) throws Exception {
        // Produces "<subject part>.<expiry part>", with each part encrypted under its own IV. The
        // standard Base64 alphabet has no '.', so decryptToken can split on it.
        synchronized (lock) {
            String subjectCipher = encrypt(("subj:" + token.getSubject()).getBytes());
            // The expiry part is bound to this subject part as additional authenticated data.
            String expireCipher = encrypt(("exp:" + token.getFormattedExpireDate()).getBytes(), subjectCipher.getBytes());
            return subjectCipher + "." + expireCipher;
        }
    }

    private String encrypt(byte[] data) throws Exception {
        return encrypt(data, null);
    }

    private String encrypt(byte[] data, byte[] aad) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV is drawn on every call, because GCM must never reuse a nonce under the
        // same key.
        random.nextBytes(iv);
        this.cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, iv));
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        byte[] encrypted = cipher.doFinal(data);
        // Output layout is the IV followed by the ciphertext with its tag. For example,
        // "subj:admin" is 10 bytes, giving 12 + 10 + 16 = 38 bytes, which is 52 Base64 characters.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return new String(Base64.getEncoder().encode(out));
    }

    private byte[] decrypt(String value) throws Exception {
        return decrypt(value, null);
    }

    private byte[] decrypt(String value, byte[] aad) throws Exception {
        byte[] in = Base64.getDecoder().decode(value);
        // This only guarantees the IV can be read. A truncated or altered body makes doFinal throw
        // when the tag check fails.
        if (in.length < IV_LENGTH) {
            throw new IllegalArgumentException("Invalid token");
        }
        // The IV is taken from the first 12 bytes, matching the layout written by encrypt.
        this.cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, in, 0, IV_LENGTH));
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
    }

    /**
     * Decrypt data from entered token
     *
     * @param tokenCipher - Token cipher
     * @return Token
     * @throws Exception
     */
    public Token decryptToken(String tokenCipher) throws Exception {
        Token token = new Token();
        synchronized (lock) {
            // A null or empty cipher returns a Token whose subject and expiry are both null, not
            // an error.
            if (!Strings.isNullOrEmpty(tokenCipher)) {
                String[] tokens = tokenCipher.split("\\.");
                // Exactly a subject part and an expiry part are required. The expiry part must
                // authenticate against the subject part, and any part that fails to decrypt
                // aborts with an exception.
                if (tokens.length != 2) {
                    throw new IllegalArgumentException("Invalid token");
                }
                for (int i = 0; i < tokens.length; i++) {
                    byte[] res = i == 0 ? decrypt(tokens[0]) : decrypt(tokens[1], tokens[0].getBytes());
                    String resStr = new String(res);
                    if (resStr.startsWith("subj:")) {
                        token.setSubject(resStr.substring("subj:".length()));
                    } else if (resStr.startsWith("exp:")) {
                        // Parses with the same pattern used by getFormattedExpireDate, so a round
                        // trip drops milliseconds.
                        token.setExpire(sdf.parse(resStr.substring("exp:".length())));
                    }
                }
            }
        }
        return token;
    }

    /**
     * Token class.
     */
    public class Token {
        /**
         * Subject
         */
        private String subject;

        /**
         * Expired date
         */
        private Date expire;

        /**
         * Token lifetime
         */
        private long tokenLifeTime = Settings.WEB_TOKEN_LIFE_TIME.getValue().longValue();

        /**
         * Empty constructor
         */
        public Token() {
        }

        /**
         * Constructor with entered subject. Expired date will set additionally
         *
         * @param subject - Subject
         */
        public Token(String subject) {
            this.subject = subject;
            // The lifetime is added as milliseconds. For example, a setting of 3600000 expires the
            // token one hour from now.
            long expireTime = System.currentTimeMillis() + tokenLifeTime;
            this.expire = new Date(expireTime);
        }

        /**
         * Constructor with entered subject and expired date
         *
         * @param subject - Subject
         * @param expire  - Expire
         */
        public Token(String subject, Date expire) {
            this.subject = subject;
            this.expire = expire;
        }

        /**
         * Getter for subject
         *
         * @return subject
         */
        public String getSubject() {
            return subject;
        }

        /**
         * Setter for subject
         *
         * @param subject - Subject
         */
        public void setSubject(String subject) {
            this.subject = subject;
        }

        /**
         * Getter for expired date
         *
         * @return expired date
         */
        public Date getExpire() {
            return expire;
        }

        /**
         * Getter for expired date
         *
         * @return formatted expired date
         */
        public String getFormattedExpireDate() {
            // Uses the enclosing service's formatter. A token built with the empty constructor has
            // a null expiry and cannot be formatted.
            return sdf.format(expire);
        }

        /**
         * Setter for expired date
         *
         * @param expire - Expire
         */
        public void setExpire(Date expire) {
            this.expire = expire;
        }
    }
}
