/*
 * Holds the SDP-level description of a codec and default behaviour for the Codec and MediaResource
 * contracts. Encode, decode and extradata throw CodecException by default, and the lifecycle
 * methods only log. Subclasses override the coding methods and report each buffer through
 * encodedDataSize or decodedDataSize, which adds to the byte total and raises the new-packet flag.
 * A reader checks the flag with gotNewPacketFlag and clears it with resetGotNewPacketFlag.
 * Equality uses name, rate and channels only, so codecs with different payload types match.
 */
package com.norvanix.media.codec;

import com.norvanix.media.MediaResource;
import com.norvanix.media.NativeResourceMonitor;
import com.norvanix.media.ResourceType;
import com.norvanix.media.codec2.FmtpParams;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State shared by the codecs: the SDP description (name, payload type, rate, channels, fmtp
 * parameters, priority), the amount of data they processed and their registration in the
 * NativeResourceMonitor. Subclasses supply the coding itself.
 */
public abstract class BaseCodec implements Codec, MediaResource {

    private static Logger log = LoggerFactory.getLogger("BaseCodec");

    protected String name;
    /**
     * -1 means no payload type is assigned yet, which also makes isStaticRtpPayloadType false.
     */
    protected int pt = -1;
    protected int sampleRate;
    /**
     * Boxed, so a codec can have no channel count; equals and hashCode treat null as an ordinary
     * value.
     */
    protected Integer channels = 1;
    protected int priority;
    protected int bitrate;
    protected CodecType type = CodecType.AUDIO;
    protected boolean available = false;
    /**
     * May be replaced, or set to null, through setFormats; getFormatByName and addFormats both
     * handle null.
     */
    protected List<FmtpParams> formats = new ArrayList<FmtpParams>();

    /**
     * Identifier reported to the resource monitor; zero until setId is called.
     */
    private long id;
    private volatile long processedDataSize = 0;
    private volatile boolean newPacket = false;

    public BaseCodec() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getPt() {
        return pt;
    }

    @Override
    public void setPt(int pt) {
        this.pt = pt;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public Integer getChannels() {
        return channels;
    }

    @Override
    public void setChannels(Integer channels) {
        this.channels = channels;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int getBitrate() {
        return bitrate;
    }

    @Override
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public CodecType getType() {
        return type;
    }

    public void setType(CodecType type) {
        this.type = type;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    @Override
    public List<FmtpParams> getFormats() {
        return formats;
    }

    @Override
    public void setFormats(List<FmtpParams> formats) {
        this.formats = formats;
    }

    @Override
    public FmtpParams getFormatByName(String name) {
        // Returns the first parameter whose name matches exactly, case included; null when nothing
        // matches or there is no list.
        if (formats != null) {
            for (FmtpParams format : formats) {
                if (format.getName().equals(name)) {
                    return format;
                }
            }
        }
        return null;
    }

    /**
     * Adds the fmtp parameters of an SDP fmtp value such as "minptime=10;useinbandfec=1"; a
     * parameter without '=' is kept bare, with no value.
     */
    public void addFormats(String fmtp) {
        if (fmtp == null) {
            return;
        }
        if (formats == null) {
            formats = new ArrayList<FmtpParams>();
        }
        // Example: " minptime = 10; useinbandfec=1;;stereo" gives minptime with value 10,
        // useinbandfec with value 1 and a bare stereo; the empty piece between ";;" is skipped.
        for (String param : fmtp.split(";")) {
            param = param.trim();
            if (param.isEmpty()) {
                continue;
            }
            int eq = param.indexOf('=');
            if (eq < 0) {
                formats.add(new FmtpParams(param));
            } else {
                formats.add(new FmtpParams(param.substring(0, eq).trim(), param.substring(eq + 1).trim()));
            }
        }
    }

    @Override
    public boolean isStaticRtpPayloadType() {
        // Payload types 0 to 95 form the static range; 96 to 127 are assigned dynamically in SDP.
        return pt >= 0 && pt < 96;
    }

    /**
     * Codecs without an FLV sound format return -1.
     */
    @Override
    public int getSwfBitsAudioType() {
        return -1;
    }

    /**
     * Codecs without native state have nothing to open.
     */
    @Override
    public void init() {
        // The level check avoids building the message when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("init codec " + name);
        }
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("close codec " + name);
        }
    }

    /**
     * Codecs without native state have nothing more to release than close() does.
     */
    @Override
    public void terminate() {
        close();
    }

    @Override
    public byte[] encode(byte[] data) throws CodecException {
        throw new CodecException("Codec " + name + " does not encode");
    }

    @Override
    public byte[] encode(float[] data) throws CodecException {
        // Converts the samples to bytes and hands them to encode(byte[]), so a subclass that
        // overrides only that method also serves float input.
        return encode(NumberUtils.floatToByte(data, data.length));
    }

    @Override
    public byte[] decode(byte[] data) throws CodecException {
        throw new CodecException("Codec " + name + " does not decode");
    }

    /**
     * Only codecs with an encoder configuration record (AAC) have extradata.
     */
    @Override
    public byte[] getEncoderExtradata() throws CodecException {
        throw new CodecException("Codec " + name + " has no encoder extradata");
    }

    @Override
    public boolean gotNewPacketFlag() {
        return newPacket;
    }

    @Override
    public void resetGotNewPacketFlag() {
        newPacket = false;
    }

    @Override
    public abstract Codec clone();

    @Override
    public long getId() {
        return id;
    }

    protected void setId(long id) {
        this.id = id;
    }

    @Override
    public long getProcessedDataSize() {
        return processedDataSize;
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.AUDIO_CODEC;
    }

    /**
     * Codecs do not time their calls.
     */
    @Override
    public int getAverageProcessingTime() {
        return -1;
    }

    @Override
    public void encodedDataSize(byte[] buffer) {
        countData(buffer);
    }

    @Override
    public void decodedDataSize(byte[] buffer) {
        countData(buffer);
    }

    private void countData(byte[] buffer) {
        // The flag is raised even for a null buffer, which adds nothing to the total.
        newPacket = true;
        if (buffer != null) {
            processedDataSize += buffer.length;
        }
    }

    protected void notifyResourceOpened() {
        // Registers this codec with the monitor; notifyResourceClosed removes it again.
        NativeResourceMonitor.getInstance().registerResource(this);
    }

    protected void notifyResourceClosed() {
        NativeResourceMonitor.getInstance().unregisterResource(this);
    }

    /**
     * Same codec: same name (case ignored), clock rate and channel count; the payload type may
     * differ between the two sides of a call.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Codec)) {
            return false;
        }
        Codec other = (Codec) obj;
        // A codec with a null name equals only itself. Example: "OPUS"/48000/2 with payload type
        // 111 equals "opus"/48000/2 with payload type 96.
        return name != null && name.equalsIgnoreCase(other.getName())
                && sampleRate == other.getSampleRate()
                && java.util.Objects.equals(channels, other.getChannels());
    }

    @Override
    public int hashCode() {
        // Lower-casing the name keeps the hash in step with the case-insensitive name test in
        // equals.
        return java.util.Objects.hash(name == null ? null : name.toLowerCase(), sampleRate, channels);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [name=" + name + ", pt=" + pt + ", sampleRate=" + sampleRate
                + ", channels=" + channels + ", priority=" + priority + ", formats=" + formats + "]";
    }
}
