/*
 * Holds player-side and streamer-side video sizes, plus bitrates, quality, flags and rotation.
 * Sizes are nullable Integers that stay null until set. toTransferObject exports only the four
 * sizes that are set, under the key names below; bitrates, quality, flags and rotation are not
 * exported. applyMetaData can overwrite the player size from publisher metadata.
 */
package com.norvanix.media;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.remote.rtmp.PlayMetaData.VideoParameters;

public class VideoFormat {
    /**
     * Key names that toTransferObject writes; package-private, so other classes in this package
     * can use the same names.
     */
    static final String PLAYER_WIDTH_KEY = "playerVideoWidth";
    static final String PLAYER_HEIGHT_KEY = "playerVideoHeight";
    static final String STREAMER_WIDTH_KEY = "streamerVideoWidth";
    static final String STREAMER_HEIGHT_KEY = "streamerVideoHeight";

    /**
     * Null until set; toTransferObject skips sizes that are null.
     */
    protected Integer playerWidth;
    protected Integer playerHeight;
    protected Integer streamerHeight;
    protected Integer streamerWidth;
    
    /**
     * Primitives that default to 0 when never set; toTransferObject does not export them.
     */
    protected long playerMinBitrate;
    protected long playerMaxBitrate;
    protected long streamerBitrate;

    protected int quality;

    private int flags;

    /** Quarter turns clockwise (0 to 3) the received picture is to be rotated by. */
    private int rotation;

    public Integer getPlayerWidth() {
        return playerWidth;
    }

    public void setPlayerWidth(Integer width) {
        this.playerWidth = width;
    }
    
    public Integer getPlayerHeight() {
        return playerHeight;
    }

    public void setPlayerHeight(Integer height) {
        this.playerHeight = height;
    }

    public Integer getStreamerHeight() {
        return streamerHeight;
    }

    public void setStreamerHeight(Integer streamerHeight) {
        this.streamerHeight = streamerHeight;
    }

    public Integer getStreamerWidth() {
        return streamerWidth;
    }

    public void setStreamerWidth(Integer streamerWidth) {
        this.streamerWidth = streamerWidth;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public long getPlayerMinBitrate() {
        return playerMinBitrate;
    }

    public void setPlayerMinBitrate(long playerMinBitrate) {
        this.playerMinBitrate = playerMinBitrate;
    }

    public long getPlayerMaxBitrate() {
        return playerMaxBitrate;
    }

    public void setPlayerMaxBitrate(long playerMaxBitrate) {
        this.playerMaxBitrate = playerMaxBitrate;
    }

    public long getStreamerBitrate() {
        return streamerBitrate;
    }

    public void setStreamerBitrate(long streamerBitrate) {
        this.streamerBitrate = streamerBitrate;
    }

    /**
     * Takes the rotation from a video orientation (CVO) value, whose two low bits are the
     * quarter turns.
     */
    public void setOrientation(short orientation) {
        // Keeps only the two low bits, so an orientation of 0x0B gives rotation 3; any higher bits
        // are dropped.
        this.rotation = orientation & 0x3;
    }

    public int getRotation() {
        return rotation;
    }

    /** The size a publisher announces in its metadata is the size of the video received from it. */
    public void applyMetaData(VideoParameters parameters) {
        // Both dimensions must be positive; otherwise, or when parameters is null, the player size
        // is left as it was, so a 0x0 announcement cannot wipe out a known size.
        if (parameters != null && parameters.getWidth() > 0 && parameters.getHeight() > 0) {
            playerWidth = parameters.getWidth();
            playerHeight = parameters.getHeight();
        }
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public TransferObject toTransferObject() {
        TransferObject obj = new TransferObject();
        // Null sizes are left out rather than written, so a receiver sees missing keys for sizes
        // that are not known.
        if (getPlayerWidth() != null) {
            obj.setInteger(PLAYER_WIDTH_KEY, getPlayerWidth());
        }
        if (getPlayerHeight() != null) {
            obj.setInteger(PLAYER_HEIGHT_KEY, getPlayerHeight());
        }
        if (getStreamerWidth() != null) {
            obj.setInteger(STREAMER_WIDTH_KEY, getStreamerWidth());
        }
        if (getStreamerHeight() != null) {
            obj.setInteger(STREAMER_HEIGHT_KEY, getStreamerHeight());
        }
        return obj;
    }

    @Override
    public String toString() {
        // Flags and rotation are not included.
        return "VideoFormat{" +
                "playerVideoWidth=" + playerWidth +
                ", playerVideoHeight=" + playerHeight +
                ", streamerVideoHeight=" + streamerHeight +
                ", streamerVideoWidth=" + streamerWidth +
                ", playerMinBitrate=" + playerMinBitrate +
                ", playerMaxBitrate=" + playerMaxBitrate +
                ", streamerBitrate=" + streamerBitrate +
                ", quality=" + quality +
                '}';
    }
}
