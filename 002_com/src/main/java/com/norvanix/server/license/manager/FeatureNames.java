/*
 * Shared String constants naming licensable features; as interface fields they are implicitly
 * public static final, so code reads them as FeatureNames.CHAT and so on.
 */
package com.norvanix.server.license.manager;

public interface FeatureNames {
    String CHAT = "chat";
    String G729 = "g729";
    String TRANSFER = "transfer";
    String VIDEO = "video";

    /**
     * Unlike every other value here this one starts with a capital letter, so the exact text
     * "Audio" must be used wherever it is matched.
     */
    String AUDIO = "Audio";

    String DTMF = "dtmf";

    String RTC2RTC_G711_OPUS = "rtc2rtc_g711_opus";
    String RTC2SIP_G711_OPUS = "rtc2sip_g711_opus";
    String RTC2SIP_G729 = "rtc2sip_g729";

    String WS_IM_PLAIN = "ws_im_plain";
    String WS_IM_SIMPLE = "ws_im_simple";

    String RTC_HOLD_TRANSFER = "rtc_hold_transfer";

    String RTC_DTMF = "rtc_dtmf";

    String RTC_AUDIO_RECORDING = "rtc_audio_recording";

    String RTC2RTC_VP8 = "rtc2rtc_vp8";
    String RTC2SIP_VP8 = "rtc2sip_vp8";

    String RTC2SIP_H263 = "rtc2sip_h263";
    String RTC2SIP_H264 = "rtc2sip_h264";

    String FLASH2SIP_H263 = "flash2sip_h263";
    String FLASH2SIP_H264 = "flash2sip_h264";
    String FLASH2FLASH_H264 = "flash2flash_h264";

    String FLASH_FALLBACK_AUDIO = "flash_fallback_audio";
}
