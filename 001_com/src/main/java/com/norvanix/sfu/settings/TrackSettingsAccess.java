/*
 * Contract of TrackSettings: each value has a getter and a setter that installs the provider it
 * reads from.
 */
package com.norvanix.sfu.settings;

import com.norvanix.media.video.VideoResolution;

public interface TrackSettingsAccess {
    long getLongValue();
    void setLongProvider(LongProvider provider);
    
    int getIntValue();
    void setIntProvider(IntegerProvider provider);
    
    VideoResolution getPair();
    void setPairProvider(DefaultPairSupplier provider);
    
    boolean isEnabled();
    void setBooleanProvider(BooleanProvider provider);
}
