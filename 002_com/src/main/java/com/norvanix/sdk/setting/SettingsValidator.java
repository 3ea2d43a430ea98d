/*
 * Checks a Properties set of server settings and collects one readable message for each problem
 * found, rather than stopping at the first. validateProperties runs every check in a fixed order.
 * Each check is a helper that reads one key, or two for range checks, from the stored Properties
 * and appends to a shared error list. Most helpers skip a key that is not set, but the two media
 * ports are reported when absent. The caller gets the list back, and an empty list means every
 * check passed.
 */
package com.norvanix.sdk.setting;

import com.norvanix.server.commons.rmi.data.impl.DTMFType;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Validates setting values
 */
public class SettingsValidator {
    /**
     * The settings under check, read only through getProperty, so any defaults chained into this
     * Properties object are seen as well.
     */
    private Properties props;

    public SettingsValidator(Properties props) {
        this.props = props;
    }

    /**
     * Validates properties contained in given property object
     */
    public List<String> validateProperties() {
        // Shared by every check below; messages appear in the order the checks run.
        List<String> errors = new ArrayList<>();
        validateOnIP("ip", errors);
        validateOnIP("ip_local", errors);
        // The port checks report a missing key, because Integer.parseInt(null) throws and that
        // marks the value invalid.
        validateOnPort("media_port_from", errors);
        validateOnPort("media_port_to", errors);
        // A missing or unparsable port was already reported above and is skipped here. Example:
        // media_port_from=30000 with media_port_to=20000 adds one message, and equal values pass.
        validateOnIntegerRange("media_port_from", "media_port_to", errors);

        String waiting_answer = props.getProperty("waiting_answer");
        // Missing and empty values are skipped. Example: -5 gets the negative-value message, while
        // 5s fails parsing and gets the same text built from the raw string.
        if (waiting_answer != null && waiting_answer.length() != 0)
            try {
                int w = Integer.parseInt(props.getProperty("waiting_answer"));
                if (w < 0) {
                    errors.add("waiting_answer " + w + " is invalid. It must be positive integer.");
                }
            } catch (Exception e) {
                errors.add("waiting_answer " + waiting_answer + " is invalid. It must be positive integer.");
            }
        String outboundProxy = props.getProperty("outbound_proxy");
        // A missing outbound_proxy passes. Otherwise it must be an IPv4 or IPv6 literal or a name
        // that resolves, so this step may wait on a DNS lookup.
        if (!validateAddress(outboundProxy))
            errors.add("outbound_proxy " + outboundProxy + " property is wrong. It must be valid IP address or FQDN");

        validateOnBoolean("work_around", errors);

        String rtpActivityDetecting = props.getProperty("rtp_activity_detecting");
        if (rtpActivityDetecting != null) {
            String[] parameters = rtpActivityDetecting.split(",");
            // Exactly one comma is required. Example: true,5 passes, true, 5 fails because
            // Integer.parseInt rejects the leading space, and true,5,1 fails the field count.
            if (parameters.length != 2) {
                errors.add("rtp_activity_detecting " + rtpActivityDetecting + " property is wrong. Use such format: boolean,integer. Example: true,5");
            } else {
                try{
                    Boolean.parseBoolean(parameters[0]);
                    Integer.parseInt(parameters[1]);
                } catch (Exception e) {
                    errors.add("rtp_activity_detecting " + rtpActivityDetecting + " property is wrong. Use such format: boolean,integer. Example: true,5");
                }
            }
        }

        String[] codecsSettings = {"codecs", "codecs_exclude_sip", "codecs_exclude_streaming", "codecs_exclude_sip_rtmp"};
        String[] allowedCodecsList = new String[] {"speex16", "alaw", "ulaw", "telephone-event",
                "g729", "h264", "h263", "flv", "opus", "g722",
                "vp8", "h263p", "mpv", "mpeg4-generic"};
        for (String codecSetting: codecsSettings) {
            String codecsList = props.getProperty(codecSetting);
            if (codecsList != null) {
                // Only the whole list is trimmed, and each entry is compared exactly and
                // case-sensitively, so alaw, ulaw fails on the entry with the leading space and
                // ALAW fails on case.
                String[] codecs = codecsList.trim().split(",");
                for (String codec : codecs) {
                    validateOnSupportedValues(codecSetting, codec, errors, allowedCodecsList);
                }
            }
        }

        String listener = props.getProperty("sip_msg_listener");
        if (listener != null)
        try {
            // Class.forName loads and initialises the named class, so any static initialiser in
            // the listener runs during validation.
            Class.forName(listener);
        } catch (ClassNotFoundException ex) {
            errors.add("sip_msg_listener property " + listener + " is wrong. Class not found: " + listener);
        }



        String listener2 = props.getProperty("call_record_listener");
        // Unlike sip_msg_listener, an empty value here counts as not set.
        if (listener2 != null && listener2.length() != 0) {
            try {
                Class.forName(listener2);
            } catch (ClassNotFoundException ex) {
                errors.add("call_record_listener " + listener2 + " is wrong. Class not found: " + listener2);
            }
        }

        // Validate recording dir
        String recordDir = props.getProperty("record");
        if (recordDir != null) {
            if (recordDir.length() == 0) {
                errors.add("record property " + recordDir + " is wrong. It must be an existing directory");
            }
            File dir = new File(recordDir);
            // The directory must already exist; validation never creates it.
            if (!dir.exists() || !dir.isDirectory()) {
                errors.add("record property " + recordDir + " is wrong. It must be an existing directory");
            }
        }



        // Validate SIP request priority
        validateOnUnsignedChar("sip_traffic_class", errors);

        // Validate RTP packet priority
        validateOnUnsignedChar("rtp_traffic_class", errors);

        // Validate DTMF
        validateOnSupportedValues("dtmf", props.getProperty("dtmf"), errors, new String[]{DTMFType.INFO.toString().toLowerCase(), DTMFType.INFO_RELAY.toString().toLowerCase(), DTMFType.RFC2833.toString().toLowerCase()});

        // Validate context logs setting
        validateOnBoolean("enable_context_logs", errors);

        // Validate JitterBuffer
        validateOnBoolean("in_jitter_buffer_enabled", errors);
        validateOnBoolean("out_jitter_buffer_enabled", errors);
        validateOnPositiveFloat("min_drop_rate", errors);
        validateOnPositiveFloat("max_drop_rate", errors);
        // Reports only when both drop rates parse. Example: min 0.2 with max 0.1 adds one message.
        validateOnFloatRange("min_drop_rate", "max_drop_rate", errors);
        validateOnPositiveInteger("min_queue_size", errors);
        validateOnPositiveInteger("max_queue_size", errors);
        validateOnIntegerRange("min_queue_size", "max_queue_size", errors);
        validateOnPositiveInteger("timing_shift", errors);

        // Validate speex in policy
        validateSpeexInPolicy("speex_in_policy", errors);

        // Validate log level
        validateOnMaxPositiveInteger("log_level", errors, 10);

        // Validate strict get callee policy
        validateOnBoolean("strict_get_callee_policy", errors);

        return errors;
    }

    /**
     * Accepts two forms. One is four comma-separated fields
     * quality,dtx,maxHistory,minJitterMargin, with each integer in [0,10]; the other is a preset
     * name. Example: 8,true,5,3 passes and 8,true,11,3 fails the range. Any other field count,
     * such as 8,true,5, falls through to the preset check and reports the supported names.
     */
    void validateSpeexInPolicy(String key, List<String> errors) {
        String policy = props.getProperty(key);
        if (policy != null) {
            String[] params = policy.split(",");
            if (params.length == 4) {
                try {
                    int quality = Integer.parseInt(params[0]);
                    boolean dtxEnabled = Boolean.parseBoolean(params[1]);
                    int maxHistory = Integer.parseInt(params[2]);
                    int minJittermargin = Integer.parseInt(params[3]);
                    if (quality < 0 || quality > 10 || maxHistory < 0 || maxHistory > 10 || minJittermargin < 0 || minJittermargin > 10) {
                        // Thrown only to reach the shared catch, so range failures and parse
                        // failures produce the same message.
                        throw new Exception("out of range [0,10]");
                    }
                } catch (Exception e) {
                    errors.add(key + " property " + policy + " is wrong. It should have such format: int,boolean,int,int  where int in [0,10]");
                }
            } else {
                validateOnSupportedValues(key, policy, errors, new String[]{"normal", "good", "best", "ultimate"});
            }
        }
    }

    /**
     * Stays silent when either key is missing or unparsable, because parseFloat(null) throws and
     * the catch returns; each value's own check reports those cases.
     */
    void validateOnFloatRange(String key1, String key2, List<String> errors) {
        try {
            float f1 = Float.parseFloat(props.getProperty(key1));
            float f2 = Float.parseFloat(props.getProperty(key2));
            if (f2 < f1) {
                errors.add(key2 + " " + f2 + " value must be greater than " + key1 + " " + f1 + " value");
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same rule as the float range: both values must parse, and only a second value below the
     * first is reported.
     */
    void validateOnIntegerRange(String key1, String key2, List<String> errors) {
        try {
            int i1 = Integer.parseInt(props.getProperty(key1));
            int i2 = Integer.parseInt(props.getProperty(key2));
            if (i2 < i1) {
                errors.add(key2 + " " + i2 + " value must be greater than " + key1 + " " + i1 + " value");
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Accepts integers in [1000,65535]. A parse failure leaves port at -1, which also fails the
     * range, so both cases produce one message.
     */
    void validateOnPort(String key, List<String> errors) {
        boolean valid = true;
        String portStr = props.getProperty(key);
        int port = -1;
        try {
            port = Integer.parseInt(portStr);
        } catch (Exception ex) {
            valid = false;
        }
        if (port < 1000 || port > 65535) valid = false;

        if (!valid) errors.add(key + " property " + portStr + " is wrong. It must be integer value [1000,65535]");
    }

    void validateOnIP(String key, List<String> errors) {
        String ip = props.getProperty(key);
        if (!validateIP(ip)) {
            errors.add(key + " property " + ip + " is invalid. "
                    + "It must have IP address format: x.x.x.x, where x in [0,255]");
        }
    }

    void validateNotNull(String key, List<String> errors) {
        String val = props.getProperty(key);
        if (val == null || val.length() == 0) {
            errors.add(key + " property is required");
        }
    }

    /**
     * Checks if given field contains positive number no more than 255
     *
     * @param key
     * @param errors
     */
    void validateOnUnsignedChar(String key, List<String> errors) {
        // A missing key passes. Example: 256 and -1 fail the range, and a non-number fails
        // parsing.
        String valStr = props.getProperty(key);
        if (valStr != null) {
            try {
                int val = Integer.parseInt(valStr);
                if (val < 0 || val > 255) {
                    errors.add(key + " property " + valStr + " is wrong. I must be integer [0,255]");
                }
            } catch (Exception e) {
                errors.add(key + " property " + valStr + " is wrong. I must be integer");
            }
        }
    }

    /**
     * Checks if given value is allowed
     *
     * @param value
     * @param errors
     * @param allowed
     */
    void validateOnSupportedValues(String key, String value, List<String> errors, String[] allowed) {
        // A null value is not checked. The loop builds the comma-separated list for the message
        // while it scans, so it does not stop at the first match.
        if (value != null) {
            boolean isAllowed = false;
            StringBuffer allowedList = new StringBuffer();
            for (int i = 0; i < allowed.length; i++) {
                allowedList.append(allowed[i]);
                if (i != allowed.length - 1) allowedList.append(",");
                String allowedValue = allowed[i];
                if (allowedValue.equals(value)) {
                    isAllowed = true;
                }
            }
            if (!isAllowed) {
                errors.add(key + " property " + value + " is wrong. Supported values: " + allowedList.toString());
            }
        }
    }

    /**
     * Checks if given boolean setting is valid
     *
     * @param key
     * @param errors
     */
    void validateOnBoolean(String key, List<String> errors) {
        String onboundProxyMode = props.getProperty(key);
        if (onboundProxyMode != null) {
            try {
                Boolean.parseBoolean(onboundProxyMode);
            } catch (Exception e) {
                errors.add(key + " property " + onboundProxyMode + " is wrong. Use true/false.");
            }
        }
    }

    /**
     * Checks if given numeric setting is positive integer
     *
     * @param key
     * @param errors
     */
    void validateOnPositiveInteger(String key, List<String> errors) {
        // Zero passes, because only values below zero are rejected.
        String waiting5xxTimeoutStr = props.getProperty(key);
        if (waiting5xxTimeoutStr != null) {
            try {
                int i = Integer.parseInt(waiting5xxTimeoutStr);
                if (i < 0) {
                    errors.add(key + " property " + i  + " is wrong. It must be positive value");
                }
            } catch (Exception e) {
                errors.add(key + " property " + waiting5xxTimeoutStr + " is wrong. It must be integer value");
            }
        }
    }

    /**
     * Checks if given numeric setting is positive integer in interval 0 - max (inclusive)
     *
     * @param key
     * @param errors
     */
    void validateOnMaxPositiveInteger(String key, List<String> errors, int max) {
        String settingStr = props.getProperty(key);
        if (settingStr != null) {
            try {
                int i = Integer.parseInt(settingStr);
                // Both ends are inclusive: with max 10, the values 0 and 10 pass and 11 fails.
                if (i < 0 || i > max) {
                    errors.add(key + " property " + i  + " is wrong. It must be positive value, less than " + max);
                }
            } catch (Exception e) {
                errors.add(key + " property " + settingStr + " is wrong. It must be integer value");
            }
        }
    }

    /**
     * Checks if given numeric setting is positive float
     *
     * @param key
     * @param errors
     */
    void validateOnPositiveFloat(String key, List<String> errors) {
        String waiting5xxTimeoutStr = props.getProperty(key);
        if (waiting5xxTimeoutStr != null) {
            try {
                // Float.parseFloat also accepts forms such as 1e-3 and 0.5f, and these pass.
                float i = Float.parseFloat(waiting5xxTimeoutStr);
                if (i < 0) {
                    errors.add(key + " property " + i  + " is wrong. It must be positive value");
                }
            } catch (Exception e) {
                errors.add(key + " property " + waiting5xxTimeoutStr + " is wrong. It must be float value. Example: 0.5");
            }
        }
    }

    /**
     * Validates FQDN/IP address
     *
     * @param outboundProxy
     */
    boolean validateAddress(String outboundProxy) {
        // Null means the proxy is not configured and counts as valid.
        if (outboundProxy == null) {
            return true;
        }
        return validateIP(outboundProxy) || validateDomainName(outboundProxy);
    }

    boolean validateDomainName(String outboundProxy) {
        boolean res = true;
        try {
            // getByName accepts IP literals and otherwise resolves the name, so the result depends
            // on DNS from this host at validation time.
            InetAddress addr = InetAddress.getByName(outboundProxy);
        } catch (UnknownHostException e) {
            res = false;
        }
        return res;
    }

    boolean validateIP(String outboundProxy) {
        // Either literal form is accepted; no name lookup happens here.
        return InetAddressUtils.isIPv4Address(outboundProxy) || InetAddressUtils.isIPv6Address(outboundProxy);
    }

}
