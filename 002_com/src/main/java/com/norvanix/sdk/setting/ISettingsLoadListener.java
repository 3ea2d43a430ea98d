/*
 * Callback that SettingsLoader schedules after it reloads or saves settings.
 */
package com.norvanix.sdk.setting;

public interface ISettingsLoadListener {

    void settingsLoaded();
}
