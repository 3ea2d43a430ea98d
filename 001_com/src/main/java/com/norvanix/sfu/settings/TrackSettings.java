/*
 * Holds four optional providers and reads the current value on each getter call, so a provider may
 * change its answer at any time. Without a provider the getters return 0L, 0, the 0 by 0
 * resolution or false.
 */
package com.norvanix.sfu.settings;

import com.norvanix.media.video.VideoResolution;

public class TrackSettings implements TrackSettingsAccess {
    private LongProvider longProvider;
    private IntegerProvider intProvider;
    private DefaultPairSupplier pairProvider;
    private BooleanProvider booleanProvider;

    @Override
    public long getLongValue() {
        // A provider returning null makes the unboxing here throw NullPointerException; the same
        // holds for the int and boolean getters.
        return longProvider != null ? longProvider.get() : 0L;
    }

    @Override
    public void setLongProvider(LongProvider provider) {
        this.longProvider = provider;
    }

    @Override
    public int getIntValue() {
        return intProvider != null ? intProvider.get() : 0;
    }

    @Override
    public void setIntProvider(IntegerProvider provider) {
        this.intProvider = provider;
    }

    @Override
    public VideoResolution getPair() {
        return pairProvider != null ? pairProvider.get() : DefaultPairSupplier.DEFAULT_VALUE;
    }
    
    @Override
    public void setPairProvider(DefaultPairSupplier provider) {
        this.pairProvider = provider;
    }
    
    @Override
    public boolean isEnabled() {
        return booleanProvider != null ? booleanProvider.get() : false;
    }
    
    @Override
    public void setBooleanProvider(BooleanProvider provider) {
        this.booleanProvider = provider;
    }

}
