/*
 * Base for transcoders. The constructor fills in a default size, stores the config and decides
 * whether the codec is needed. close hands teardown to a CodecTerminator thread. Subclasses supply
 * getId and the codec operations, and close does nothing unless opened has been set true.
 */
package com.norvanix.media.transcoder;

import com.norvanix.media.codec.Terminatable;
import com.norvanix.media.codec.CodecTerminator;
import com.norvanix.util.Utils;

public abstract class AbstractTranscoder implements Transcoder, Terminatable {
    protected TranscoderConfig transcoderConfig;
    protected boolean needTranscoding = false;
    protected boolean opened = false;
    protected volatile boolean gotNewPacket = false;

    public boolean needTranscoding() {
        return needTranscoding;
    }

    public AbstractTranscoder(TranscoderConfig transcoderConfig) {
        synchronized (this) {
            // Either dimension at zero replaces both with 640x480, which also changes the caller's
            // config object.
            if (transcoderConfig.getWidth() == 0
                    || transcoderConfig.getHeight() == 0) {
                transcoderConfig.setWidth(640);
                transcoderConfig.setHeight(480);

            }
            this.transcoderConfig = transcoderConfig;
            // getFrom must not be null here. Equal formats otherwise skip the codec.
            needTranscoding = !transcoderConfig.getFrom().equals(transcoderConfig.getTo());

            // H264 to H264 still goes through the codec
            if ("H264".equals(transcoderConfig.getFrom()) && "H264".equals(transcoderConfig.getTo())) {
                needTranscoding = true;
            }
        }
    }

    @Override
    public TranscoderConfig getTranscoderConfig() {
        return transcoderConfig;
    }

    @Override
    public synchronized void close() {
        if (!opened || !needTranscoding) {
            return;
        }
        // Cleared before the terminator starts, so a repeated close returns at the check above and
        // starts no second thread.
        opened = false;
        CodecTerminator csd = new CodecTerminator(this);
        Utils.setThreadName("AbstractTranscoder-CodecTerminator", csd);
        csd.start();
    }

    @Override
    public abstract long getId();

    @Override
    public boolean gotNewPacketFlag() {
        return gotNewPacket;
    }

    @Override
    public void resetGotNewPacketFlag() {
        this.gotNewPacket = false;
    }
}
