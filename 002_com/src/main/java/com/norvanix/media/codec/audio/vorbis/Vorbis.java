/*
 * Configures an FFmpeg-based generic audio codec for Vorbis from an AudioSettings object. The
 * constructor builds one settings object converting VORBIS to PCM_S16LE and another converting the
 * other way, both with the same sample rate, channels and bitrate. It then sets type, priority 50,
 * name and sample rate. setChannels keeps the stored settings, the cached count and both
 * directions in step.
 */
package com.norvanix.media.codec.audio.vorbis;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.ffmpeg.FFAudioGenericCodec;
import com.norvanix.media.codec.audio.ffmpeg.FFAudioGenericSettings;

/**
 * Vorbis FFmpeg based codec
 *
 */
public class Vorbis extends FFAudioGenericCodec {

    /**
     * This object is shared by reference with every clone, because clone passes it to the new
     * instance's constructor.
     */
    private AudioSettings settings;

    /**
     * Channel count this instance's encoder and decoder were last set to.
     */
    private Integer channels;

    public Vorbis(AudioSettings settings) {
        super(
                new FFAudioGenericSettings("VORBIS", "PCM_S16LE", 48000, settings.getSampleRate(), settings.getChannels(), settings.getChannels(), settings.getBitrate()),
                new FFAudioGenericSettings("PCM_S16LE", "VORBIS", 48000, settings.getSampleRate(), settings.getChannels(), settings.getChannels(), settings.getBitrate())
        );
        this.settings = settings;
        this.channels = settings.getChannels();
        setAvailable(true);
        setType(CodecType.AUDIO);
        setPriority(50);
        setName("vorbis");
        setSampleRate(settings.getSampleRate());
    }

    @Override
    public void setChannels(Integer channels) {
        settings.setChannels(channels);
        this.channels = channels;
        setEncoderChannels(channels);
        setDecoderChannels(channels);
    }

    @Override
    public Integer getChannels() {
        return channels;
    }

    @Override
    public Vorbis clone() {
        // The clone's channel count comes from settings.getChannels(), so it reflects the latest
        // setChannels on this instance. Priority, pt, name and sample rate are copied explicitly.
        Vorbis clone = new Vorbis(settings);
        clone.setPriority(this.getPriority());
        clone.setPt(this.getPt());
        clone.setName(this.getName());
        clone.setSampleRate(this.getSampleRate());
        return clone;
    }

    public AudioSettings getSettings() {
        return settings;
    }
}
