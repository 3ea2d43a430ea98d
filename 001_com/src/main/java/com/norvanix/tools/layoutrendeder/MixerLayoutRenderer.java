/*
 * Command-line tool that renders the layouts in a mixer layout directory to PNG files. main parses
 * the arguments, checks that the directory exists and builds a MixerConfig. It then fills a
 * reference frame with the text background colour and creates the canvas, layout provider, writer
 * and clock. renderForParticipants runs once per participant count: it clones the reference frame
 * into fake participants, computes a layout, draws it and writes one PNG. The static fields hold
 * this shared state, so renderForParticipants depends on main's setup having run first.
 */
package com.norvanix.tools.layoutrendeder;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.video.VideoFrameWriter;
import com.norvanix.media.mixer.video.presentation.provider.DescriptorLayoutProvider;
import com.norvanix.media.mixer.video.presentation.FrameState;
import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.media.mixer.video.presentation.canvas.CanvasMode;
import com.norvanix.media.mixer.video.presentation.canvas.MixerCanvas;
import com.norvanix.media.mixer.video.presentation.xml.VideoType;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ServerConfig;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.util.Utils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MixerLayoutRenderer {

    private static String generatedUserPrefix;
    private static MixerConfig configuration;
    private static DescriptorLayoutProvider layoutProvider;
    private static MixerCanvas canvas;
    private static VideoFrameWriter frameWriter;
    private static boolean isAudioFrameEnabled;
    private static DecoderResult refFrame;
    private static MixerClock clock;
    private static double forwardedTime;

    public static void main(String[] args) throws Exception {
        // With no arguments at all, the usage text is printed and the process exits with status 1.
        if (args.length < 1) {
            System.out.println("Usage: -n=<number of participants> -N=<array of names> -o=<output directory> " +
                    "-p=<generated user prefix> -s=<size of frames in format width:height> -a <layout directory>");
            System.exit(1);
        }

        final String separator = "=";
        // n, N, o, p and s need "=value", while a and h are bare flags; the layout directory comes
        // from the single token without a dash.
        ArgumentParser parser = new ArgumentParser(separator, new String[]{"n", "N", "o", "p", "s"}, new String[]{"a", "h"});
        Map<String, String> argMap = parser.parseArgs(args);
        // Help is checked only after parsing, so a malformed argument elsewhere throws before the
        // usage text is shown.
        if (argMap.containsKey("h")) {
            System.out.println("Usage: -n=<number of participants> -N=<array of names> -o=<output directory> " +
                    "-p=<generated user prefix> -s=<size of frames in format width:height> -a <layout directory>");
            System.exit(0);
        }

        String layoutDir = argMap.get(ArgumentParser.EMPTY_KEY);
        if (layoutDir != null) {
            // A path starting with "/" is used as is; otherwise it is resolved under "conf/". Only
            // this existence check uses the resolved path, and the layout provider later receives
            // layoutDir as given.
            String confDir = layoutDir.startsWith("/") ? layoutDir : Utils.getFullPath("conf/" + layoutDir);
            if (!Files.isDirectory(Paths.get(confDir))) {
                System.err.println("Layout path " + layoutDir + " not found");
                System.exit(1);
            }
        } else {
            System.err.println("No given layout directory");
            System.exit(1);
        }

        generatedUserPrefix = argMap.getOrDefault("p", "stream");
        // -1 means no count was given, so every count the layout provider reports is rendered.
        int numOfParticipants = argMap.containsKey("n") ? Integer.parseInt(argMap.get("n")) : -1;
        // Names are comma-separated, so "-N=A,B" gives two names; without -N all names are
        // generated from the prefix.
        String[] names = argMap.containsKey("N") ? argMap.get("N").split(",") : new String[0];
        String outputDir = argMap.getOrDefault("o", ".");

        Thread.currentThread().setName("MixerLayoutRenderer");
        ServerConfig.getInstance();
        SettingsLoader.init();

        configuration = new MixerConfig();
        // layoutDir is non-null here because of the exit above; an empty positional token falls
        // back to the configured layout directory setting.
        configuration.setMixerLayoutDir(layoutDir.isEmpty() ? Settings.MIXER_LAYOUT_DIR.getValue() : layoutDir);
        configuration.setMixerDisplayStreamName(true);
        configuration.setMixerTextBackgroundColour("#696969");

        // -s changes only the size of the reference frame; computeLayout below still receives the
        // configuration's own width and height.
        int width = configuration.getMixerVideoWidth();
        int height = configuration.getMixerVideoHeight();
        if (argMap.containsKey("s")) {
            String[] sizes = argMap.get("s").split(":");
            // "640:480" sets 640 by 480, while "640x480" splits into one part and keeps the
            // defaults. With "640:abc", width is already 640 when the height parse fails, so the
            // height keeps its default.
            if (sizes.length == 2) {
                try {
                    width = Integer.parseInt(sizes[0]);
                    height = Integer.parseInt(sizes[1]);
                } catch (NumberFormatException e) {
                    System.err.println("Setting -s has received incorrect format of numbers");
                }
            } else {
                System.err.println("Setting -s has received incorrect format of numbers");
            }
        }

        // The -a flag sets the desktop marker on every fake participant's FrameState.
        isAudioFrameEnabled = argMap.containsKey("a");
        refFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(width, height));
        byte[] yuv = YuvColorUtils.parseRgbToYuv(configuration.getMixerTextBackgroundColour(), configuration.getMixerTextBackgroundColour());
        // Each pixel is written with writePixel(x, y), so j walks the columns and i the rows.
        for (int i = 0; i < refFrame.getHeight(); i++) {
            for (int j = 0; j < refFrame.getWidth(); j++) {
                refFrame.writePixel(j, i, yuv);
            }
        }
        // The frame is kept by the reference taken below, which is released at the end of main.
        refFrame.setSyncTime(0L);
        refFrame.incrementRef();

        frameWriter = new VideoFrameWriter(outputDir);
        canvas = MixerCanvas.create(CanvasMode.NATIVE, configuration);
        layoutProvider = new DescriptorLayoutProvider(layoutDir, configuration);
        clock = new MixerClock();
        VideoType.DEBUG = true;

        if (numOfParticipants != -1) {
            renderForParticipants(numOfParticipants, names);
        } else {
            for (Integer participants : layoutProvider.getParticipantCounts()) {
                renderForParticipants(participants, names);
            }
        }

        // The reference taken above is released only after all counts are rendered, and the canvas
        // and writer are then closed before exiting.
        refFrame.decrementRef();
        canvas.dispose();
        frameWriter.close();
        System.exit(0);
    }

    /**
     * Pads or truncates the names to the participant count. For example, names {"A"} with 3
     * participants and prefix "stream" become {"A", "stream0", "stream1"}; generated numbers start
     * at 0 after the given names.
     */
    private static void renderForParticipants(int participants, String[] names) {
        if (names.length != participants) {
            List<String> newNames = new ArrayList<>();
            for (int i = 0; i < participants; i++) {
                if (i < names.length) {
                    newNames.add(names[i]);
                } else {
                    newNames.add(generatedUserPrefix + (i - names.length));
                }
            }
            names = newNames.toArray(new String[0]);
        }

        DecoderResult[] layoutsForMixing = new DecoderResult[participants];
        for (int i = 0; i < layoutsForMixing.length; i++) {
            // Each participant gets its own clone of the filled reference frame, carrying a
            // FrameState with its name, and the clones are released at the end of the method.
            YUVFrame copyOfFrame = refFrame.clone();
            FrameState opaque = new FrameState();
            opaque.setStreamName(names[i]);
            opaque.setHighlighted(false);
            opaque.setDesktop(isAudioFrameEnabled);
            opaque.setActive(true);
            copyOfFrame.setOpaque(opaque);
            layoutsForMixing[i] = (DecoderResult) copyOfFrame;
        }

        IVideoMixerLayout.Layout[] layouts;
        try {
            layouts = layoutProvider.computeLayout(layoutsForMixing, names, configuration.getMixerVideoWidth(), configuration.getMixerVideoHeight());
        } catch (Exception e) {
            System.err.println("Computed layout would produce exception: " + e);
            System.err.println("Please check configuration for this set of participants: " + Arrays.toString(names));
            return;
        }
        canvas.writeLayouts(layouts);

        DecoderResult frame = canvas.getCanvas();
        if (forwardedTime == -1) {
            forwardedTime = clock.getTime();
        } else {
            // Each rendered frame moves the timeline on by one frame period; at 25 fps that adds
            // 40 ms.
            forwardedTime += (1000.0 / (double) configuration.getMixerVideoFps());
        }
        // milliseconds to 90 kHz timecode
        long forwardedTimecode = Math.round(forwardedTime) * 90L;
        frame.setTimecode(forwardedTimecode);
        frame.setSyncTime(forwardedTimecode);
        // The PNG is named after the layout descriptor, with ".mix" removed.
        frameWriter.writePng(frame, layoutProvider.getDescriptorName().replace(".mix", ""));

        for (DecoderResult f : layoutsForMixing) {
            f.decrementRef();
        }
    }
}
