/*
 * Unchecked error for MP4 files whose track layout cannot be mixed.
 */
package com.norvanix.tools.offlinemixer;

public class FileNotSupportedForMixer extends RuntimeException {
    FileNotSupportedForMixer(String err) {
        super(err);
    }
}
