/*
 * Read-only view of the four audio fields that AudioStreamProfile implements.
 */
package com.norvanix.cdn.profile;

public interface IAudioStreamProfile extends IComponentStreamProfile {
    Long getBitrate();
    String getCodec();
    Integer getRate();
    Integer getChannels();
}
