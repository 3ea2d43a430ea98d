/*
 * Holds Speex encoder and decoder parameters and builds them from a comma-separated policy string.
 * parseSpeexPolicy reads SPEEX_IN_POLICY and substitutes DEFAULT_SPEEX_POLICY when the setting is
 * null or empty. It parses through createSpeexSettingsByPolicy and retries with the default on any
 * failure. Named levels such as "good" are not mapped here: they fail parsing and fall back to the
 * default.
 */
package com.norvanix.media.codec.audio.speex2;

import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeexSettings {

    private static Logger log = LoggerFactory.getLogger(SpeexSettings.class);

    private int quality; // Speex encoder quality setting
    private boolean variableBitrateEncoding; // Variable Bit Rate (VBR) encoding switch
    private int variableBitrateQuality; // VBR quality
    private int algorithmicComplexity; // Speex encoder complexity
    private boolean enhancedDecoder; // Perceptual enhancement in the decoder

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public boolean isVariableBitrateEncoding() {
        return variableBitrateEncoding;
    }

    public void setVariableBitrateEncoding(boolean variableBitrateEncoding) {
        this.variableBitrateEncoding = variableBitrateEncoding;
    }

    public int getVariableBitrateQuality() {
        return variableBitrateQuality;
    }

    public void setVariableBitrateQuality(int variableBitrateQuality) {
        this.variableBitrateQuality = variableBitrateQuality;
    }

    public int getAlgorithmicComplexity() {
        return algorithmicComplexity;
    }

    public void setAlgorithmicComplexity(int algorithmicComplexity) {
        this.algorithmicComplexity = algorithmicComplexity;
    }

    public boolean isEnhancedDecoder() {
        return enhancedDecoder;
    }

    public void setEnhancedDecoder(boolean enhancedDecoder) {
        this.enhancedDecoder = enhancedDecoder;
    }

    /**
     * Returns null only if both the configured policy and the default fail to parse. These log
     * messages appear only when debug is enabled.
     */
    public static SpeexSettings parseSpeexPolicy() {

        if(log.isDebugEnabled()) {
            log.info("Parse speex policy");
        }
        String speexPolicy = Settings.SPEEX_IN_POLICY.getValue();
        if (speexPolicy == null || speexPolicy.length() == 0) {
            speexPolicy = DEFAULT_SPEEX_POLICY;
        }

        // Stays null if both parse attempts throw.
        SpeexSettings speexSettings = null;
        try {
            speexSettings = createSpeexSettingsByPolicy(speexPolicy);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.info("Policy is wrong: " + speexPolicy);
                log.info("Trying default policy: " + DEFAULT_SPEEX_POLICY);
            }
            try {
                speexSettings = createSpeexSettingsByPolicy(DEFAULT_SPEEX_POLICY);
            } catch (Exception ex) {
                log.error("Default policy is wrong", e);
            }
        }
        if(log.isDebugEnabled()) {
            log.info("Result speexSettings: " + speexSettings);
        }
        return speexSettings;
    }

    /**
     * Five fields: quality, VBR switch, VBR quality, complexity, enhanced decoder. Traced through
     * the parser, this gives 8, false, 8, 4 and true.
     */
    public static String DEFAULT_SPEEX_POLICY = "8,false,8,4,true";

    public static SpeexSettings createSpeexSettingsByPolicy(String speexPolicy) throws Exception {
        if (log.isDebugEnabled()) {
            log.info("createSpeexSettingsByPolicy: " + speexPolicy);
        }
        // Fewer than four fields throw ArrayIndexOutOfBoundsException. A fifth field is never
        // read.
        String[] split = speexPolicy.split(",");

        SpeexSettings speexSettings = new SpeexSettings();
        // Trimming accepts spaced input, so "8, false, 8, 4" parses the same as the default.
        speexSettings.setQuality(Integer.parseInt(split[0].trim()));
        // parseBoolean never throws. Any text other than "true", in any case, yields false, so a
        // typo here silently turns VBR off.
        speexSettings.setVariableBitrateEncoding(Boolean.parseBoolean(split[1].trim()));
        speexSettings.setVariableBitrateQuality(Integer.parseInt(split[2].trim()));
        speexSettings.setAlgorithmicComplexity(Integer.parseInt(split[3].trim()));
        // Always true, whatever the policy string contains.
        speexSettings.setEnhancedDecoder(true);

        return speexSettings;

    }

    @Override
    public String toString() {
        return "SpeexSettings{" +
                "quality=" + quality +
                ", variableBitrateEncoding=" + variableBitrateEncoding +
                ", variableBitrateQuality=" + variableBitrateQuality +
                ", algorithmicComplexity=" + algorithmicComplexity +
                ", enhancedDecoder=" + enhancedDecoder +
                '}';
    }
}
