/*
 * Holds one optional StringProvider and reads it on each call; with no provider set, getString
 * returns null.
 */
package com.norvanix.sfu.settings;

public class StringSetting implements StringSettingAccess {
    private StringProvider stringProvider;
    
    @Override
    public String getString() {
        return stringProvider != null ? stringProvider.get() : null;
    }
    
    @Override
    public void setStringProvider(StringProvider provider) {
        this.stringProvider = provider;
    }
}
