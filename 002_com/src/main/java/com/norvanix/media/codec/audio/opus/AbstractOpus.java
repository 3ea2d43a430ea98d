/*
 * Holds the defaults and the open and packet state shared by the Opus codec variants: 48 kHz, two
 * channels, payload type 111, priority 70, and formats taken from settings. Subclasses set opened
 * when their native open succeeds, and close() hands off to their terminate.
 */
package com.norvanix.media.codec.audio.opus;

import com.norvanix.media.codec.CodecType;
import com.norvanix.media.codec.BaseCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOpus extends BaseCodec implements Codec {
    private static Logger log = LoggerFactory.getLogger("AbstractOpus");

    protected volatile boolean opened = false;
    /**
     * Set by codec calls and cleared by resetGotNewPacketFlag; it is volatile so another thread
     * reading gotNewPacketFlag sees the change.
     */
    protected volatile boolean gotNewPacket = false;

    public AbstractOpus() {
        setAvailable(true);
        setType(CodecType.AUDIO);
        setPriority(70);
        setPt(111);
        setName("opus");
        setSampleRate(48000);
        setChannels(2);
        formats = new ArrayList<>();
        addFormats(Settings.OPUS_FORMATS.getValue());
    }

    @Override
    public abstract Codec clone();


    @Override
    public synchronized void close() {
        if (log.isDebugEnabled()) log.info("Close codec " + getName());
        // opened is cleared before terminate runs, so a second close does nothing.
        if (opened) {
            opened = false;
            terminate();
        }
    }

    @Override
    public boolean gotNewPacketFlag() {return gotNewPacket;    }

    @Override
    public void resetGotNewPacketFlag() {
        gotNewPacket = false;
    }

    public void setGotNewPacketFlag() {
        this.gotNewPacket = true;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }
}
