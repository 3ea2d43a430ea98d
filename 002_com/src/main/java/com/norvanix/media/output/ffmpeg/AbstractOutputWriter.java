/*
 * Base for file writers that holds the shared FFOutputWriterTimeHelper and records the wall-clock
 * time of the first audio or video write. Subclasses must call super.writeAudio or
 * super.writeVideo for that time to be stored.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.utils.TimestampUnit;

public abstract class AbstractOutputWriter implements IFileOutputWriter {
    protected FFOutputWriterTimeHelper timeHelper;
    /**
     * Zero means no write has happened yet, so getStartTimeMillis returns 0 until the first write.
     */
    private long startTimeMillis = 0;

    public AbstractOutputWriter(TimestampUnit timescaleOut) {
        this.timeHelper = new FFOutputWriterTimeHelper(timescaleOut);
    }

    @Override
    public void writeAudio(AudioWriterTask task) throws WriteException {
        initStartTimeMillis();
    }

    @Override
    public void writeVideo(VideoWriterTask task) throws WriteException {
        initStartTimeMillis();
    }

    @Override
    public Long getDeltaTime() {
        return timeHelper.getDeltaTime();
    }

    @Override
    public Long getRecordTimestamp() {
        return timeHelper.getRecordTimestamp();
    }

    @Override
    public Long getStartTimeMillis() {
        return startTimeMillis;
    }


    private void initStartTimeMillis() {
        if (startTimeMillis == 0) {
            startTimeMillis = System.currentTimeMillis();
        }
    }
}
