/*
 * Fixes ValueProvider to String, the source read by StringSetting.
 */
package com.norvanix.sfu.settings;

public interface StringProvider extends ValueProvider<String> {
    
}
