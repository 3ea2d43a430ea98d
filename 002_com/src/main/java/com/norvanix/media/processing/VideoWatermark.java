/*
 * Draws a watermark onto decoded frames according to the server license type, which is read again
 * on every call. Under a trial license, a timer toggles a flag so the base picture is drawn only
 * part of the time. Otherwise, a custom watermark from a file is applied whenever a file name is
 * set. stop() cancels the timer and closes the watermark writer.
 */
package com.norvanix.media.processing;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.watermark.WatermarkCache;
import com.norvanix.media.watermark.Watermark;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.google.common.base.Strings;

import java.util.Timer;
import java.util.TimerTask;

public class VideoWatermark {
    private volatile boolean showWatermark = false;
    private Timer timer;
    private long tickCount = 0;
    private Watermark watermarkWriter;
    private String watermarkFile;

    public VideoWatermark() {
        this(null);
    }

    public VideoWatermark(String watermarkFile) {
        if (isTrialLicense()) {
            timer = new Timer("Acme-VideoMarker-Timer");
            // The first tick comes after 1 s, then one every 5 s. Every sixth tick turns the flag
            // on until the next tick, so the mark shows from 26 s to 31 s, from 56 s to 61 s, and
            // so on.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    tickCount++;

                    if (tickCount % 6 == 0) {
                        showWatermark = true;
                    } else {
                        showWatermark = false;
                    }
                }
            }, 1000, 5*1000);
        }

        // A non-empty constructor argument takes precedence over the CUSTOM_WATERMARK_FILENAME
        // setting.
        if (!Strings.isNullOrEmpty(watermarkFile)) {
            this.watermarkFile = watermarkFile;
        } else {
            this.watermarkFile = Settings.CUSTOM_WATERMARK_FILENAME.getValue();
        }
        this.watermarkWriter = WatermarkCache.getWatermark(this.watermarkFile);
    }

    public void watermark(DecoderResult r) {
        if (isTrialLicense()) {
            if (showWatermark) {
                BasePictureCache.getInstance().applyBase(r);
            }
        } else if (!Strings.isNullOrEmpty(watermarkFile)){
            watermarkWriter.apply(r);
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        watermarkWriter.close();
    }

    private boolean isTrialLicense() {
        return Server.licenseManager.getActivationData().getLicenseType().equalsIgnoreCase("trial");
    }
}
