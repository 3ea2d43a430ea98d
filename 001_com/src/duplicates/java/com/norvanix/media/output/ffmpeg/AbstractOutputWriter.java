/*
 * Base for file output writers that notes the wall-clock time of the first audio or video write.
 * It hands delta and record timestamps to an FFOutputWriterTimeHelper built from the given time
 * base. A subclass that overrides writeAudio or writeVideo without calling these versions leaves
 * getStartTimeMillis at 0.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.video.FmtpParameter;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.rtp.payload.audio.AacMode;
import com.norvanix.media.utils.TimeBase;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOutputWriter implements IFileOutputWriter {

    protected FFOutputWriterTimeHelper timeHelper;
    private long startTimeMillis = 0;

    public AbstractOutputWriter(TimeBase timeBase) {
        timeHelper = new FFOutputWriterTimeHelper(timeBase);
    }

    @Override
    public void writeAudio(AudioWriterTask audioWriterTask) throws WriteException {
        initStartTimeMillis();
    }

    @Override
    public void writeVideo(VideoWriterTask videoWriterTask) throws WriteException {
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


    /**
     * 0 means not yet set, so only the first write of either kind fixes the start time.
     */
    private void initStartTimeMillis() {
        if (startTimeMillis == 0) {
            startTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Builds an AAC encoder with the sample rate and channel count from the record settings and a
     * fixed 128_000 as the third setting. It adds the fmtp parameters profile-level-id 1 and mode
     * HBR.
     */
    protected static AudioCodec getEncodingAudioCodec() {
        AudioCodec encodingAudioCodec = AACFactory.create(
                new AudioSettings(
                        Settings.RECORD_AUDIO_CODEC_SAMPLE_RATE.getValue(),
                        Settings.RECORD_AUDIO_CODEC_CHANNELS.getValue(),
                        128_000));
        List<FmtpParameter> formatParameters = new ArrayList<>();
        formatParameters.add(new FmtpParameter("profile-level-id", "1"));
        formatParameters.add(new FmtpParameter("mode", AacMode.HBR.toString()));
        encodingAudioCodec.setFormats(formatParameters);
        return encodingAudioCodec;
    }
}
