/*
 * Supplies the base record file name built from a name template.
 */
package com.norvanix.media.rtp.recorder;

public interface RecordNameProvider {

    String getRecordFileName(String template);

}
