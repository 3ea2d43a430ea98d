/*
 * Picks how mixed frames are arranged. computeLayout first looks for a main desktop stream: a name
 * remembered from earlier calls wins, otherwise the alphabetically first name containing the
 * configured key word. With a main stream and at least two frames, the centered or the aligned
 * desktop layout is used, as the configured alignment says; otherwise the subclass's compute
 * arranges the frames. The index found in streamNames is also used in yuvFrames, so the two arrays
 * must be parallel.
 */
package com.norvanix.media.mixer.video.presentation;

import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base video mixer layout, handles common logic, like extracting presentation stream to separate frame.
 */
public abstract class BaseLayout implements IVideoMixerLayout {

    private static final Logger log = LoggerFactory.getLogger(BaseLayout.class);
    /**
     * Defaults come from Settings; setConfig replaces them.
     */
    private BoxSide desktopAlign = Settings.MIXER_DESKTOP_ALIGN.getValue();
    private String desktopKeyWord = Settings.MIXER_VIDEO_LAYOUT_DESKTOP_KEY_WORD.getValue();
    private final DesktopLayoutComputer alignedLayout;
    private final DesktopLayout centeredLayout;
    /**
     * -1 means no main stream; mainStreamName is kept even then, so the same stream is preferred
     * again when it returns.
     */
    private int mainIndex = -1;
    private String mainStreamName = null;
    private MixerConfig config;

    public BaseLayout() {
        alignedLayout = new DesktopLayoutComputer();
        centeredLayout = new DesktopLayout();
    }

    /**
     * Both desktop layouts get the config, so whichever the alignment selects is up to date.
     */
    @Override
    public void setConfig(MixerConfig config) {
        this.config = config;
        this.desktopAlign = config.getMixerDesktopAlign();
        this.desktopKeyWord = config.getMixerVideoLayoutDesktopKeyWord();
        alignedLayout.applyConfig(config);
        centeredLayout.applyConfig(config);
    }

    @Override
    public Layout[] computeLayout(YUVFrame[] yuvFrames, String[] streamNames, int width, int height) {
        if (yuvFrames.length == 0 || streamNames.length == 0) {
            return new Layout[0];
        }

        // When the cached index still holds the cached name, the search is skipped and only the
        // highlight flags are updated.
        boolean hasDesktop;
        // If the previous desktop stream is still at the same index - no need to search again
        if (mainIndex != -1 && mainIndex < streamNames.length && streamNames[mainIndex].equals(mainStreamName)) {
            hasDesktop = true;
            markMainFrame(yuvFrames, mainIndex);
        }
        else {
            hasDesktop = findMainStream(streamNames);
        }

        // A lone desktop frame gets no desktop layout; it goes to compute like any single frame.
        if (hasDesktop && yuvFrames.length > 1) {
            if (desktopAlign.equals(BoxSide.CENTER)) {
                return centeredLayout.computeLayout(yuvFrames, mainIndex, width, height);
            }
            else {
                return alignedLayout.computeLayout(yuvFrames, mainIndex, width, height);
            }
        }
        else {
            return compute(yuvFrames, width, height);
        }
    }

    public abstract Layout[] compute(YUVFrame[] yuvFrames, int width, int height);

    /**
     * Sets mainIndex and returns whether a desktop stream was found. Example: names [cam, desk-b,
     * desk-a] with key word desk and nothing remembered sort to [cam, desk-a, desk-b], so desk-a
     * is picked and mainIndex becomes 2.
     */
    private boolean findMainStream(String[] streamNames) {
        boolean hasDesktop = false;
        boolean savedDesktop = false;
        int desktopIndex = -1;
        int candidateIndex;

        /**
         * Sort copy of array to get fixed names order
         */
        String[] namesList = (String[]) ArrayUtils.clone(streamNames);
        // Sorting makes the key-word pick independent of the order the caller passes names in.
        Arrays.sort(namesList);
        for (int i = 0; i < namesList.length; i++) {
            if (namesList[i].equals(mainStreamName)) {
                desktopIndex = i;
                savedDesktop = true;
                hasDesktop = true;
                break;
            }
            // Otherwise take the first name containing the desktop key word
            else if (desktopIndex == -1 && namesList[i].contains(desktopKeyWord)) {
                hasDesktop = true;
                desktopIndex = i;
            }
        }

        // The match index refers to the sorted copy, so it is mapped back to the caller's array.
        if (hasDesktop) {
            // desktop name inside sorted array
            String desktopStreamName = namesList[desktopIndex];
            // desktop index inside source streams list
            candidateIndex = ArrayUtils.indexOf(streamNames, desktopStreamName);
        }
        else {
            candidateIndex = desktopIndex;
        }
        mainIndex = candidateIndex;

        // Only a key-word pick replaces the remembered name and is logged.
        if (hasDesktop && !savedDesktop) {
            mainStreamName = streamNames[candidateIndex];
            log.info("Changed main desktop stream to " + mainStreamName);
        }

        return hasDesktop;
    }

    /**
     * Each frame's opaque object must be a FrameState, or the cast throws ClassCastException.
     */
    private static void markMainFrame(YUVFrame[] yuvFrames, int ok) {
        for (YUVFrame t : yuvFrames) {
            ((FrameState) t.getOpaque()).setHighlighted(false);
        }
        ((FrameState) yuvFrames[ok].getOpaque()).setHighlighted(true);
    }

}
