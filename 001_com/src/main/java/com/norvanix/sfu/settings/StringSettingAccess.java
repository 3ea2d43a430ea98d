/*
 * Read and provider-injection contract implemented by StringSetting.
 */
package com.norvanix.sfu.settings;

public interface StringSettingAccess {
    String getString();
    
    void setStringProvider(StringProvider provider);
}
