/*
 * Writes recorded audio, with video handled by the parent writer, to a file whose audio codec is
 * chosen from the path. A path containing ".flv" gets Speex, ".mp4" gets AAC configured from
 * Settings, and any other path gets Vorbis at 48 kHz stereo. Incoming audio that already uses the
 * target codec with the same channel count goes straight to the parent. Other audio is decoded to
 * PCM and re-encoded into the target codec first. With no video config, the constructor
 * initializes the muxer at once for audio-only output. close releases the parent writer, then the
 * transcoding encoder and decoder.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.decoder.AudioPacketDecoder;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.audio.encoder.SampleRateResolver;
import com.norvanix.media.rtp.aac.AuMode;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimestampUnit;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;
import com.norvanix.media.codec.audio.vorbis.Vorbis;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileFFOutputWriter extends FFOutputWriter implements OutputTaskWriter {
    private static Logger log = LoggerFactory.getLogger("FileFFOutputWriter");

    private Codec farEndCodec;

    private AudioPacketDecoder audioPacketStreamDecoder;

    private AudioEncoder audioPacketStreamEncoder;

    private FileRecordConfig fileRecordConfig;


    /**
     * Constructor
     *
     * @param filePath        destination file to write
     */
    FileFFOutputWriter(final String filePath,
                       final Codec endpointCodec,
                       final VideoConfig videoConfig,
                       FileRecordConfig fileRecordConfig) {

        // Timestamps are counted in samples for paths containing ".mp4" and in milliseconds
        // otherwise. The audio config is passed as null here and filled in below.
        super(filePath, null, null, videoConfig, filePath.contains(".mp4") ? TimestampUnit.SAMPLES : TimestampUnit.MILLISECONDS);

        // The endpoint codec is only tested for null; the codec actually recorded is chosen from
        // the file path. When it is null, no audio config, decoder or encoder is created.
        if (endpointCodec != null) {
            this.farEndCodec = getEncodingAudioCodec(filePath);
            // The time base is one over the sample rate, e.g. 1/48000 for the Vorbis case.
            this.audioConfig = new AudioConfig(this.farEndCodec.getName(),
                    new AVRational(1, this.farEndCodec.getSampleRate()),
                    this.farEndCodec.getChannels());
            // For codecs other than Speex, a temporary clone is initialized only to read its
            // encoder extradata, then closed. An extradata error is logged and construction
            // continues without it.
            if (!farEndCodec.getName().equals("speex")) {
                Codec audioEncoder = farEndCodec.clone();
                audioEncoder.init();
                try {
                    this.audioConfig.setExtradata(audioEncoder.getEncoderExtradata());
                } catch (CodecException e) {
                    log.error(e.getMessage(), e);
                }
                audioEncoder.close();
            }

            this.audioPacketStreamDecoder = new AudioPacketDecoder();
            this.audioPacketStreamEncoder = AudioEncoderFactory.createEncoder(null, this.farEndCodec);
        }

        this.fileRecordConfig = fileRecordConfig;

        // Check if we need to init muxer for audio recording without video
        initIfNoVideo();
    }

    private static Codec getEncodingAudioCodec(final String filePath) {
        Codec endpointCodec;
        // These are substring matches, so ".flv" or ".mp4" anywhere in the path selects that
        // codec.
        if (filePath.contains(".flv")) {
            endpointCodec = SpeexFactory.newSpeexCodec();
        } else if (filePath.contains(".mp4")) {
            // The bitrate argument is fixed at 128000, while the sample rate, channel count and
            // bitrate mode come from Settings. The fmtp entries mark the stream as high bit-rate
            // AU mode.
            endpointCodec = AACFactory.create(new AudioSettings(Settings.RECORD_AUDIO_CODEC_SAMPLE_RATE.getValue(), Settings.RECORD_AUDIO_CODEC_CHANNELS.getValue(), 128000, Settings.RECORD_FDK_AAC_BITRATE_MODE.getValue()));
            List<FmtpParams> formats = new ArrayList<FmtpParams>();
            formats.add(new FmtpParams("profile-level-id", "1"));
            formats.add(new FmtpParams("mode", AuMode.HBR.toString()));
            endpointCodec.setFormats(formats);
        } else {
            endpointCodec = new Vorbis(new AudioSettings(48000, 2, 0));
        }
        return endpointCodec;
    }

    @Override
    public synchronized void init() throws FFInitException {
        super.init();
    }

    @Override
    public synchronized void init(boolean disableVideo) throws FFInitException {
        // When the transcoding encoder is ready, its extradata replaces the one set in the
        // constructor, so the muxer header matches the encoder that produces the frames. A
        // CodecException aborts init.
        if (this.getAudioConfig() != null) {
            if (this.audioPacketStreamEncoder.isReady()) {
                try {
                    this.getAudioConfig().setExtradata(this.audioPacketStreamEncoder.getExtradata());
                } catch (CodecException e) {
                    throw new FFInitException("Vorbis codec already closed, " + e.getMessage());
                }
            }
        }

        super.init(disableVideo);
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask audioWriterTask) throws WriteException {
        final Codec audioCodec = audioWriterTask.getCodec();
        // Passthrough needs both an equal codec and an equal channel count; for example, mono AAC
        // written into a stereo AAC file is transcoded.
        if (this.farEndCodec.equals(audioCodec) && this.farEndCodec.getChannels().equals(audioCodec.getChannels())) {
            super.writeAudio(audioWriterTask);
        } else {
            final AudioDataChunk audioDataChunk = audioWriterTask.getAudioDataChunk();
            byte[] pcmLinear = this.audioPacketStreamDecoder.decode(audioDataChunk);
            // A null or empty decode result leaves nothing to write, so the chunk is dropped
            // without an error.
            if ( pcmLinear != null && pcmLinear.length > 0) {
                int sampleRate = SampleRateResolver.resolveSampleRate(audioCodec);
                // The PCM is re-encoded using the source codec's resolved sample rate and
                // channels, keeping the chunk's timecode and sync. Each resulting packet is
                // rewrapped as a chunk of the target codec and written through the parent.
                List<RtpPacket> result = this.audioPacketStreamEncoder.encode(
                        pcmLinear,
                        sampleRate,
                        audioCodec.getChannels(),
                        audioDataChunk.timecode,
                        audioDataChunk.sync);
                if (result != null && result.size() > 0) {
                    for (RtpPacket packet : result) {
                        final AudioDataChunk audioChunk = new AudioDataChunk(
                                this.farEndCodec,
                                packet.getPayload(),
                                packet.getTimecode(),
                                packet.getSync());
                        final AudioWriterTask task = new AudioWriterTask(this, audioChunk);
                        super.writeAudio(task);
                    }
                }
            }
        }
    }

    @Override
    public void updateWriterQueueSize(int size) {
    }

    @Override
    public synchronized void updateFilePath(String filePath) {
        // Only replaces the stored path; it does not reopen the output.
        this.filePath = filePath;
    }

    @Override
    public synchronized void close() {
        super.close();

        // The null checks cover writers built without an endpoint codec, for which no transcoder
        // was created.
        if (this.audioPacketStreamEncoder != null) {
            this.audioPacketStreamEncoder.close();
        }
        if (this.audioPacketStreamDecoder != null) {
            this.audioPacketStreamDecoder.close();
        }
    }

    /**
     * Called from the constructor. A failed init is only logged, so the object is still built but
     * left uninitialized.
     */
    private void initIfNoVideo() {
        // Check if we have no video config
        if (getVideoConfig() == null && !isInitialized()) {
            // Try to init
            try {
                init(true);
            } catch (FFInitException ex) {
                log.warn("Failed to init FFWriter ", ex);
            }
        }
    }

    @Override
    public FileRecordConfig getFileRecordConfig() {
        return fileRecordConfig;
    }

    @Override
    public String toString() {
        return "FileFFOutputWriter{" +
            "audioConfig=" + audioConfig +
            ", videoConfig=" + videoConfig +
            ", initialized=" + initialized +
            ", destroyed=" + destroyed +
            ", filePath='" + filePath + '\'' +
            '}';
    }
}
