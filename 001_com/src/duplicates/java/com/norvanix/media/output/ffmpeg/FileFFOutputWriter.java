/*
 * Records to a file through the FFOutputWriter pipeline, choosing the stored audio codec from the
 * file name and transcoding any incoming audio that does not match it. The constructor builds the
 * audio config and codec extradata and creates a decoder and encoder for transcoding. When there
 * is no video it opens the writer at once; otherwise the caller runs init later. Each init
 * refreshes the extradata from the encoder. writeAudio either passes matching audio straight
 * through or decodes and re-encodes it, and close releases the native writer before the two
 * coders.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.network.rtp.RtpPacket;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;
import com.norvanix.media.codec.audio.vorbis.Vorbis;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.video.FmtpParameter;
import com.norvanix.media.rtp.encoding.audio.AudioEncoder;
import com.norvanix.media.rtp.encoding.audio.AudioEncoderFactory;
import com.norvanix.media.rtp.encoding.audio.AudioPayloadType;
import com.norvanix.media.rtp.frame.aac.AacMode;
import com.norvanix.media.rtp.decoding.AudioPacketDecoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.media.utils.TimeBase;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileFFOutputWriter extends FFOutputWriter implements OutputTaskWriter {

    private static Logger log = LoggerFactory.getLogger("FileFFOutputWriter");
    private AudioCodec farEndCodec;
    private AudioPacketDecoder audioPacketStreamDecoder;
    private AudioEncoder audioPacketStreamEncoder;
    private FileRecordConfig fileRecordConfig;

    FileFFOutputWriter(String filePath, AudioCodec audioCodec, VideoConfig videoConfig, FileRecordConfig fileRecordConfig) {
        // The audio config is filled in below, so null is passed here; paths containing .mp4 get
        // sample-based timecodes, and all others get milliseconds.
        super(filePath, null, null, videoConfig, filePath.contains(".mp4") ? TimeBase.SAMPLES : TimeBase.MILLISECONDS);
        // With no audio codec, audioConfig, farEndCodec and both coders stay null, so the writer
        // is set up without audio.
        if (audioCodec != null) {
            this.farEndCodec = getEncodingAudioCodec(filePath);
            this.audioConfig = new AudioConfig(
                    farEndCodec.getName(),
                    new AVRational(1, farEndCodec.getSampleRate()),
                    farEndCodec.getChannels()
            );
            // Speex gets no extradata. For other codecs a throwaway clone is initialized only to
            // read its encoder extradata and is then closed; a failure is logged and construction
            // goes on without extradata.
            if (!farEndCodec.getName().equals("speex")) {
                AudioCodec clean = farEndCodec.clone();
                clean.init();
                try {
                    audioConfig.setExtradata(clean.getEncoderExtradata());
                } catch (CodecException e) {
                    log.error(e.getMessage(), e);
                }
                clean.close();
            }
            audioPacketStreamDecoder = new AudioPacketDecoder();
            audioPacketStreamEncoder = AudioEncoderFactory.create(null, farEndCodec);
        }
        this.fileRecordConfig = fileRecordConfig;
        // Runs last so the configs and coders are ready before any native open.
        initIfNoVideo();
    }

    /**
     * Checked in order, so a path containing both .flv and .mp4 gets Speex. Example: rec.mp4 gives
     * AAC built from the configured sample rate, channels and bitrate mode plus the value 128000,
     * while rec.webm falls through to Vorbis with 48000 and 2 channels.
     */
    private static AudioCodec getEncodingAudioCodec(String filePath) {
        if (filePath.contains(".flv")) {
            return SpeexFactory.newSpeexCodec();
        }
        if (filePath.contains(".mp4")) {
            AudioCodec audioCodec = AACFactory.create(
                    new AudioSettings(
                            Settings.RECORD_AUDIO_CODEC_SAMPLE_RATE.getValue(),
                            Settings.RECORD_AUDIO_CODEC_CHANNELS.getValue(),
                            128000,
                            Settings.RECORD_FDK_AAC_BITRATE_MODE.getValue()));
            List<FmtpParameter> params = new ArrayList<>();
            params.add(new FmtpParameter("profile-level-id", "1"));
            params.add(new FmtpParameter("mode", AacMode.HBR.toString()));
            audioCodec.setFormats(params);
            return audioCodec;
        }
        return new Vorbis(new AudioSettings(48000, 2, 0));
    }

    @Override
    public synchronized void init() throws FFInitException {
        super.init();
    }

    @Override
    public synchronized void init(boolean disabledVideo) throws FFInitException {
        // While the encoder is open, its extradata replaces the value set in the constructor, so
        // the native writer gets the encoder's own data; a CodecException here aborts init.
        if (getAudioConfig() != null && audioPacketStreamEncoder.isOpen()) {
            try {
                getAudioConfig().setExtradata(audioPacketStreamEncoder.getExtradata());
            } catch (CodecException e) {
                throw new FFInitException("Vorbis codec already closed, "+e.getMessage());
            }
        }
        super.init(disabledVideo);
    }

    @Override
    public synchronized void writeAudio(AudioWriterTask audioTask) throws WriteException {
        AudioCodec audioCodec = audioTask.getCodec();
        // Passthrough needs both an equal codec and the same channel count; a codec match alone
        // still goes through transcoding.
        if (farEndCodec.equals(audioCodec) && farEndCodec.getChannels().equals(audioCodec.getChannels())) {
            super.writeAudio(audioTask);
        } else {
            AudioDataChunk dataChunk = audioTask.getAudioDataChunk();
            // Null or empty decoder output writes nothing, so that frame is dropped.
            byte[] data = audioPacketStreamDecoder.decode(dataChunk);
            if (data != null && data.length > 0) {
                int pt = AudioPayloadType.fromCodec(audioCodec);
                List<RtpPacket> packets = audioPacketStreamEncoder.encode(
                        data,
                        pt,
                        audioCodec.getChannels(),
                        dataChunk.timestamp,
                        dataChunk.sequenceNumber);
                if (packets != null && packets.size() > 0) {
                    for (RtpPacket packet : packets) {
                        // Each re-encoded packet becomes a new task with farEndCodec as its codec,
                        // keeping the packet's timestamp and sequence number, and the parent
                        // writer writes it.
                        AudioDataChunk encodeChank = new AudioDataChunk(farEndCodec, packet.getPayload(), packet.getTimestamp(), packet.getSequenceNumber());
                        super.writeAudio(new AudioWriterTask(this, encodeChank));
                    }
                }
            }
        }
    }

    @Override
    public void updateWriterQueueSize(int writerQueueSize) {
    }

    @Override
    public synchronized void updateFilePath(String filePath) {
        // Only the Java field changes; a native writer that is already open keeps writing to the
        // path it was opened with.
        this.filePath = filePath;
    }

    @Override
    public synchronized void close() {
        super.close();
        if (audioPacketStreamEncoder != null) {
            audioPacketStreamEncoder.close();
        }
        if (audioPacketStreamDecoder != null) {
            audioPacketStreamDecoder.close();
        }
    }

    private void initIfNoVideo() {
        // Audio-only writers open immediately. A failure is only logged and leaves isInitialized
        // false, so a later init call tries again.
        if (getVideoConfig() == null && !isInitialized()) {
            try {
                init(true);
            } catch (FFInitException e) {
                log.warn("Failed to init FFWriter ",e);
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
