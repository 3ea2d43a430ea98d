/*
 * Read access to the video encoding parameters, plus one setter, for preset, that callers can use
 * through this interface.
 */
package com.norvanix.cdn.profile;

public interface IVideoStreamProfile extends IComponentStreamProfile {
    Integer getWidth();
    Integer getHeight();
    Integer getGop();
    Integer getFps();
    Long getBitrate();
    String getCodec();
    String getCodecImpl();
    Integer getQuality();
    Integer getProfile();
    Integer getLevel();
    String getPreset();
    void setPreset(String preset);
}
