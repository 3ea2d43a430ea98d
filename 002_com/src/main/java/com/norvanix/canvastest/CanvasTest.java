/*
 * Benchmarks the video mixer canvas. An ignored test times how long it takes to compute a layout
 * and write it for 30 cloned desktop frames over 1000 runs. A further method times two canvases
 * writing the same single-frame layout 1000 times each and asserts that the one measured first is
 * faster. Both depend on setUpClass starting the server once and creating the shared logger, and
 * the comparison gets its layout from createLayout.
 */
package com.norvanix.canvastest;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.mixer.video.presentation.CenterNoPaddingGridLayout;
import com.norvanix.media.mixer.video.presentation.FrameState;
import com.norvanix.media.mixer.video.presentation.GridLayout;
import com.norvanix.media.mixer.video.presentation.canvas.CanvasMode;
import com.norvanix.media.mixer.video.presentation.canvas.MixerCanvas;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.media.watermark.WatermarkCache;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.Server;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanvasTest {

    private static Logger log;

    @BeforeClass
    public static void setUpClass() throws IOException {
        // Runs Server.main with no arguments once before any test in the class, then creates the
        // logger that createLayout and compareNativeAndJavaSpeed write to.
        Server.main(new String[]{});
        log = LoggerFactory.getLogger("CanvasTest");
    }

    @Test
    @Ignore
    public void benchmarkComputeLayout() {
        IVideoMixerLayout layout = new CenterNoPaddingGridLayout();
        MixerConfig mixerConfig = new MixerConfig();
        mixerConfig.setMixerDisplayStreamName(true);
        mixerConfig.setMixerTextAutoscale(true);
        // Width, height and background all come from a default MixerConfig, so the canvas has the
        // same size that computeLayout is later asked to fill.
        MixerCanvas mixerCanvas = MixerCanvas.create(CanvasMode.MULTI_THREADED_NATIVE, mixerConfig.getMixerVideoWidth(), mixerConfig.getMixerVideoHeight(),
                mixerConfig.getBackground(), null, mixerConfig);
        // Template frame scaled to 640x480; each run clones it instead of reusing it, because
        // every clone's reference is dropped at the end of its run.
        DecoderResult base = WatermarkCache.getDefaultWatermark().getCopy(new DecoderVideoResolution(640, 480));
        int framesCount = 30;
        ArrayList<YUVFrame> frames = new ArrayList<>(framesCount);
        ArrayList<String> names = new ArrayList<>(framesCount);
        // The random names are made once, so every run lays out the same 30 stream names.
        for (int i = 0; i < framesCount; i++) {
            names.add(UUID.randomUUID().toString());
        }
        long writeNanos = 0;
        int execCount = 1000;
        long firstLayout = 0;
        long lastLayout = 0;
        for (int j = 0; j < execCount; j++) {
            for (int i = 0; i < framesCount; i++) {
                // Each clone gets its own FrameState, marked as desktop and carrying its stream
                // name as opaque data, and the list is rebuilt from nothing on each run.
                DecoderResult res = base.clone();
                FrameState f = new FrameState();
                f.setStreamName(names.get(i));
                f.setDesktop(true);
                res.setOpaque(f);
                frames.add(res);
            }
            // Timing starts only after the clones are made, so each sample covers the array
            // conversion, computeLayout and writeLayouts.
            long start = System.nanoTime();
            YUVFrame[] framesArray = new YUVFrame[frames.size()];
            String[] namesArray = new String[names.size()];
            IVideoMixerLayout.Layout[] layouts = layout.computeLayout(frames.toArray(framesArray), names.toArray(namesArray), mixerConfig.getMixerVideoWidth(), mixerConfig.getMixerVideoHeight());
            mixerCanvas.writeLayouts(layouts);
            long end = System.nanoTime() - start;
            if (j == 0) {
                firstLayout = end;
                // the first run is left out of the total
                writeNanos -= end;
            } else if (j == execCount - 1) {
                lastLayout = end;
            }
            // On run 0 this addition cancels the subtraction above, so writeNanos ends up holding
            // the sum for runs 1 through 999.
            writeNanos += end;
            for (YUVFrame f : frames) {
                // Drops the reference taken by each clone and then empties the list, so the next
                // run again holds exactly 30 frames.
                f.decrementRef();
            }
            frames.clear();
        }
        // Divides by execCount and then by 1,000,000 to print milliseconds; for example, a total
        // of 2,000,000,000 ns prints 2.0.
        System.out.println("Write took " + (double) writeNanos / execCount / 1000000);
        System.out.println("First took " + (double) firstLayout / 1000000);
        System.out.println("Last took " + (double) lastLayout / 1000000);
    }

    public void compareNativeAndJavaSpeed() {
        IVideoMixerLayout layout = createLayout();
        DecoderResult[] decoderResults = new DecoderResult[1];
        String[] names = new String[1];
        decoderResults[0] = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(640, 480));
        names[0] = "test";
        MixerConfig config = new MixerConfig();
        MixerCanvas javaCanvas = MixerCanvas.create(CanvasMode.NATIVE, config.getMixerVideoWidth(), config.getMixerVideoHeight(), config.getBackground(), null, config);
        MixerCanvas nativeCanvas = MixerCanvas.create(CanvasMode.NATIVE, config.getMixerVideoWidth(), config.getMixerVideoHeight(), config.getBackground(), null, config);

        // The layout is computed once up front, and each canvas writes that same array 1000 times,
        // so only the cost of writing is timed.
        IVideoMixerLayout.Layout[] l = layout.computeLayout(decoderResults, names, config.getMixerVideoWidth(), config.getMixerVideoHeight());
        String[] names1 = new String[l.length];

        long javaTime;
        long nativeTime;
        long javaStartTime;
        // Uses wall-clock milliseconds; nativeCanvas runs first, then javaCanvas, and the
        // assertion requires the first total to be strictly smaller.
        long nativeStartTime = System.currentTimeMillis();
        for (int i = 0; i < 1000; i++) {
            nativeCanvas.writeLayouts(l);
        }
        nativeTime = System.currentTimeMillis() - nativeStartTime;
        javaStartTime = System.currentTimeMillis();
        for (int i = 0; i < 1000; i++) {
            javaCanvas.writeLayouts(l);
        }
        javaTime = System.currentTimeMillis() - javaStartTime;
        log.info("Java impl = " + javaTime + " ms");
        log.info("Native impl = " + nativeTime + " ms");
        Assert.assertTrue(nativeTime < javaTime);
    }

    private IVideoMixerLayout createLayout() {
        Object layout = null;
        MixerConfig config = new MixerConfig();
        try {
            // Instantiates the configured class through its no-argument constructor; if loading
            // fails, the error is logged and layout stays null.
            layout = Class.forName(config.getMixerLayoutClass()).newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            log.error("Can't load class " + config.getMixerLayoutClass(), e);
        }
        // A null layout also fails this check, so both a failed load and a class of the wrong type
        // fall back to a GridLayout set up with the same MixerConfig.
        if (layout instanceof IVideoMixerLayout) {
            log.info(layout.getClass().getSimpleName() + " loaded for mixer video layout");
            ((IVideoMixerLayout) layout).setConfig(config);
            return (IVideoMixerLayout) layout;
        } else {
            log.warn("Custom layout not an instanceof IVideoMixerLayout, loading default layout");
            GridLayout layout1 = new GridLayout();
            layout1.setConfig(config);
            return layout1;
        }
    }
}
