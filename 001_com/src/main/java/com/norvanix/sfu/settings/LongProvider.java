/*
 * Fixes ValueProvider to Long, the source for TrackSettings.getLongValue.
 */
package com.norvanix.sfu.settings;

public interface LongProvider extends ValueProvider<Long> {
}
