/*
 * Composes a mixer output picture: each stream's frame is written into one shared output frame,
 * optionally framed by a voice activity border and labelled with its stream name. writeLayouts
 * sorts the layouts by descending priority and hands them to the subclass's drawLayouts.
 * drawLayouts must call prepareTextLabels before drawLayout, so that each FrameState already
 * carries its label overlay when drawStreamName runs. Labels are cached per stream name in
 * textOverlays, and with autoscaling on, all labels of one media kind share one font sized to the
 * tightest tile. Options are read from MixerConfig at construction, and lock guards the output
 * frame for getCanvas and dispose.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.mixer.video.presentation.FrameState;
import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.media.mixerimpl.session.TextOverlay;
import com.norvanix.media.mixerimpl.session.VerticalAlignment;
import com.norvanix.media.processing.VideoWatermark;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.Arrays;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCanvas implements MixerCanvas {

    private static final Logger log = LoggerFactory.getLogger(AbstractCanvas.class);

    private static final byte[] WHITE = new byte[]{(byte) 234, (byte) 126, (byte) 126};
    /**
     * Three-byte pixel value that clearCanvas, fillColumn and fillRow write into every pixel they
     * touch.
     */
    private static final byte[] BLACK = new byte[]{(byte) 16, (byte) 128, (byte) 128};

    /**
     * Width given to TextOverlay for labels of frames with a real sync time; LARGE_FRAME_WIDTH is
     * used for frames whose sync time is -1.
     */
    private static final int SMALL_FRAME_WIDTH = 320;
    private static final int LARGE_FRAME_WIDTH = 640;
    /**
     * For 24pt font height is 36px
     */
    private static final double FONT_SCALE = 1.5d;
    private final int outsideFramePadding;
    private static final int UNSET = -1;
    /**
     * Shared output picture taken once from BasePictureCache at the canvas resolution; every
     * drawing step writes into it, and getCanvas and dispose touch it only while holding lock.
     */
    protected final DecoderResult outputFrame;
    /**
     * Constructed from outputFrame; drawFrame sends each stream's pixel data through it.
     */
    protected final NativeCanvas nativeCanvas;
    /**
     * Reference overlays, the video one at width 320 and the audio-only one at width 640, which
     * updateScale uses to measure how far each name must shrink.
     */
    protected final TextOverlay videoText;
    protected final TextOverlay audioOnlyText;
    protected final boolean voiceActivityEnabled;
    protected final int voiceActivityThickness;
    protected final boolean voiceActivityInner;
    protected final boolean displayStreamName;
    protected final boolean textAutoscale;
    protected final boolean autoScaleDesktop;
    private final VerticalAlignment textOutsideFrame;
    /**
     * Border colour converted from the configured RGB string, with the setting's default value
     * passed as the fallback.
     */
    protected final byte[] voiceActivityColour;
    protected final CanvasBackground overlay;
    protected final VideoWatermark streamNameRenderer;
    /**
     * Monitor shared by getCanvas, dispose and subclasses such as LoggingCanvas that draw under
     * it.
     */
    protected final Object lock = new Object();

    /**
     * Per-kind minimum fit scale from the latest prepareAutoscaledLabels pass; each starts the
     * pass at 1 and only decreases, so it never exceeds 1.
     */
    private double audioScale;

    private double videoScale;

    private double audioDesktopScale;

    private double videoDesktopScale;

    private MixerConfig mixerConfig;

    /**
     * Label cache keyed by stream name; entries persist across passes and are disposed only in
     * dispose, so layouts with the same stream name share one overlay.
     */
    private HashMap<String, TextOverlay> textOverlays = new HashMap<>();

    /**
     * Copies every option from mixerConfig once, except that createLabel reads font sizes from the
     * stored mixerConfig each time it builds a label.
     */
    public AbstractCanvas(int width, int height, String backgroundPath, String watermarkPath, MixerConfig mixerConfig) {
        outputFrame = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(width, height));
        voiceActivityEnabled = mixerConfig.isMixerVoiceActivity();
        voiceActivityThickness = mixerConfig.getMixerVoiceActivityFrameThickness();
        voiceActivityInner = mixerConfig.isMixerVoiceActivityFramePositionInner();
        displayStreamName = mixerConfig.isMixerDisplayStreamName();
        textAutoscale = mixerConfig.isMixerTextAutoscale();
        autoScaleDesktop = mixerConfig.isMixerAutoScaleDesktop();
        outsideFramePadding = mixerConfig.getMixerTextOutsideFramePadding();
        textOutsideFrame = mixerConfig.getMixerTextOutsideFrame();
        voiceActivityColour = YuvColorUtils.parseRgbToYuv(mixerConfig.getMixerVoiceActivityColour(), Settings.MIXER_VOICE_ACTIVITY_FRAME_COLOUR.getDefaultValue());;
        nativeCanvas = new NativeCanvas(outputFrame);
        // Label height is the font size times FONT_SCALE, truncated to int; for example, a font
        // size of 20 gives 30 px.
        videoText = new TextOverlay(SMALL_FRAME_WIDTH, (int) (mixerConfig.getMixerFontSize() * FONT_SCALE), mixerConfig.getMixerFontSize(), mixerConfig);
        audioOnlyText = new TextOverlay(LARGE_FRAME_WIDTH, 
            (int) (mixerConfig.getMixerFontSizeAudioOnly() * FONT_SCALE), mixerConfig.getMixerFontSizeAudioOnly(), mixerConfig);
        overlay = new CanvasBackground(backgroundPath, mixerConfig);
        streamNameRenderer = new VideoWatermark(watermarkPath);
        this.mixerConfig = mixerConfig;
        // Runs last, so outputFrame is assigned before every pixel is set to BLACK.
        clearCanvas();

    }

    /**
     * Sorts the caller's array in place, so the caller sees the new order; priorities 1, 5, 3
     * become 5, 3, 1. Equal priorities compare as 0, and Arrays.sort on objects is stable, so
     * those keep their relative order.
     */
    @Override
    public void writeLayouts(IVideoMixerLayout.Layout[] layouts) {
        //Order by descending priority value
        Arrays.sort(layouts, (o1, o2) -> (int) Math.signum((o2.getPriority() - o1.getPriority())));
        drawLayouts(layouts);
    }

    /**
     * Receives the already sorted layouts; LoggingCanvas draws them in array order under lock.
     */
    protected abstract void drawLayouts(IVideoMixerLayout.Layout[] layouts);

    /**
     * Draw selected layout to the target frame
     */
    protected void drawLayout(IVideoMixerLayout.Layout layout) {
        drawFrame(layout.getPoint(), layout.getDimension(), layout.getFrame(), layout.isCrop());
    }

    /**
     * Writes the frame into its tile and then, only for frames whose opaque is a FrameState, adds
     * the border and the name label. Frames with any other opaque, such as BlankFrame's null, get
     * neither.
     */
    protected void drawFrame(Point point,
                             Dimension dimension, YUVFrame frame, boolean crop) {
        // Passes the source buffer with its own size, plus the target tile size, the tile position
        // and the crop flag.
        nativeCanvas.write(frame.getData(), frame.getWidth(), frame.getHeight(),
                (int) dimension.getWidth(),
                (int) dimension.getHeight(), (int) point.getX(), (int) point.getY(), crop);
        if (frame.getOpaque() instanceof FrameState) {
            FrameState opaque = (FrameState) frame.getOpaque();
            // Borders are drawn only for frames whose desktop flag is set; callers set it to the
            // stream's voice activity.
            if (voiceActivityEnabled && opaque.getDesktop()) {
                // An outside border needs room around the tile, which is checked here with a fixed
                // 10 px margin. When the tile is too close to an edge, the border is drawn inside
                // instead, so it is still shown.
                boolean outside = !voiceActivityInner;
                if (outside && !fitsInCanvas((int) dimension.getWidth(), (int) dimension.getHeight(), 
                        (int) point.getX(), (int) point.getY(), 10)){
                    if (log.isDebugEnabled()) {
                        log.debug("Cannot draw voice activity frame outside for stream " + opaque.getStreamName());
                    }
                    outside = false;
                }
                // Position and size are those of the tile, not of the source frame.
                drawVoiceActivityFrame(outputFrame,
                        (int) dimension.getWidth(), (int) dimension.getHeight(), (int) point.getX(), (int) point.getY(),
                        voiceActivityThickness, outside);
            }
            // The label depends on the active flag, independently of the border condition above.
            if (displayStreamName && ((FrameState) frame.getOpaque()).getActive()) {
                drawStreamName(point, dimension, frame, opaque);
            }
        }
    }

    /**
     * An inner border covers the outermost thickness pixels of the tile, so the label is pushed in
     * by that much; otherwise padding stays 0. The overlay used is the one createFixedLabels or
     * prepareAutoscaledLabels stored with setAlignment, so label preparation must precede drawing
     * in the same pass.
     */
    private void drawStreamName(Point point, Dimension dimension, YUVFrame frame, FrameState opaque) {
        int padding = 0;
        if (voiceActivityEnabled && voiceActivityInner) {
            padding += voiceActivityThickness;
        }
        // The configured outside-frame alignment applies to frames with a real sync time;
        // toLabelPosition gives the mapping.
        TextOverlay.TextPosition textAlignment = toLabelPosition(textOutsideFrame);
        if (frame.getSyncTime() == -1) {
            // frames without sync time always get centered text
            textAlignment = TextOverlay.TextPosition.CENTER;
            opaque.getAlignment().writeText(outputFrame, opaque.getStreamName(), (int) point.getX(), (int) point.getY(),
                (int) dimension.getWidth(), (int) dimension.getHeight(), textAlignment, padding);
        } else {
            opaque.getAlignment().writeText(outputFrame, opaque.getStreamName(), (int) point.getX(), (int) point.getY(),
                (int) dimension.getWidth(), (int) dimension.getHeight(), textAlignment, padding);
        }
    }

    /**
     * TOP and BOTTOM place the label outside the tile, centred above or below it; any other
     * alignment falls back to BOTTOM_LEFT. A null argument throws NullPointerException at the
     * switch.
     */
    private static TextOverlay.TextPosition toLabelPosition(VerticalAlignment a) {
        TextOverlay.TextPosition textAlignment;
        switch (a) {
            case TOP:
                textAlignment = TextOverlay.TextPosition.EXTERNAL_TOP_CENTER;
                break;
            case BOTTOM:
                textAlignment = TextOverlay.TextPosition.EXTERNAL_BOTTOM_CENTER;
                break;
            default:
                textAlignment = TextOverlay.TextPosition.BOTTOM_LEFT;
        }
        return textAlignment;
    }

    /**
     * Does nothing when stream names are hidden; otherwise it either rescales every label each
     * pass or assigns fixed-size labels.
     */
    protected void prepareTextLabels(IVideoMixerLayout.Layout[] layouts) {
        if (displayStreamName) {
            if (textAutoscale) {
                prepareAutoscaledLabels(layouts);
            } else {
                createFixedLabels(layouts);
            }
        }
    }

    /**
     * Reuses or creates one overlay per stream name and stores it on the FrameState; null frames
     * and frames without a FrameState are skipped.
     */
    protected void createFixedLabels(IVideoMixerLayout.Layout[] layouts) {
        for (IVideoMixerLayout.Layout layout : layouts) {

            YUVFrame frame = layout.getFrame();
            if (frame != null && frame.getOpaque() instanceof FrameState) {
                FrameState frameState = (FrameState) frame.getOpaque();

                TextOverlay textOverlay = textOverlays.get(frameState.getStreamName());
                // The label size is decided by the sync time of the first frame seen with this
                // name; later frames of that name reuse the label even if their sync time differs.
                if (textOverlay == null) {
                    textOverlay = createLabel(frame.getSyncTime());
                    textOverlays.put(frameState.getStreamName(), textOverlay);
                }
                frameState.setAlignment(textOverlay);

            }
        }
    }

    /**
     * A sync time of -1 gets the 640 px overlay with the audio-only font size; any other value
     * gets the 320 px overlay with the video font size.
     */
    private TextOverlay createLabel(long syncTime) {
        if (syncTime == -1) {
            return new TextOverlay(LARGE_FRAME_WIDTH, (int) (mixerConfig.getMixerFontSizeAudioOnly() * FONT_SCALE),
                            mixerConfig.getMixerFontSizeAudioOnly(), mixerConfig);
        }
        return new TextOverlay(SMALL_FRAME_WIDTH, (int) (mixerConfig.getMixerFontSize() * FONT_SCALE), 
            mixerConfig.getMixerFontSize(), mixerConfig);
    }

    /**
     * The scales are reset on every call and recomputed from every stream in the layout, including
     * streams that already have a label.
     */
    protected void prepareAutoscaledLabels(IVideoMixerLayout.Layout[] layouts) {
        // Restarting at 1 means a stream that has left the layout no longer limits the font.
        audioScale = 1d;
        videoScale = 1d;
        audioDesktopScale = 1d;
        videoDesktopScale = 1d;

        for (IVideoMixerLayout.Layout layout : layouts) {
            Dimension dimension = layout.getDimension();
            YUVFrame frame = layout.getFrame();

            // Unlike createFixedLabels, this reads frame without a null check, so every layout
            // passed here must carry a frame.
            if (frame.getOpaque() instanceof FrameState) {
                FrameState frameState = (FrameState) frame.getOpaque();
                TextOverlay textOverlay = textOverlays.get(frameState.getStreamName());
                TextOverlay.MediaKind type = streamKindOf(frame.getSyncTime(),
                    autoScaleDesktop, frameState.getHighlighted());
                updateScale(type, frameState, dimension);
                if (textOverlay == null) {
                    textOverlay = createLabel(frame.getSyncTime());

                    textOverlays.put(frameState.getStreamName(), textOverlay);
                }
                // The type set here decides which shared font the label receives in
                // applyScaledFonts.
                textOverlay.setType(type);
                frameState.setAlignment(textOverlay);
            }
        }
        // Runs after the loop because each kind's scale is final only once every stream has been
        // measured. Example: video tiles whose names fit at 0.8 and 0.6 leave videoScale at 0.6,
        // and both labels get the same font.
        applyScaledFonts();
    }

    /**
     * Audio kinds are measured against audioOnlyText and video kinds against videoText, matching
     * the base overlays createLabel builds; each kind keeps the smallest fit scale seen.
     */
    private void updateScale(TextOverlay.MediaKind kind, FrameState frameState, Dimension d) {
        switch (kind) {
            case AUDIO:
                double newAudioScale = audioOnlyText.fitScale(frameState.getStreamName(),
                    (int) d.getWidth(), (int) d.getHeight());
                if (newAudioScale < audioScale) {
                    audioScale = newAudioScale;
                }
                break;
            case VIDEO:
                double newVideoScale = videoText.fitScale(frameState.getStreamName(),
                    (int) d.getWidth(), (int) d.getHeight());
                if (newVideoScale < videoScale) {
                    videoScale = newVideoScale;
                }
                break;
            case AUDIO_DESKTOP:
                double newAudioDesktopScale = audioOnlyText.fitScale(frameState.getStreamName(),
                    (int) d.getWidth(), (int) d.getHeight());
                if (newAudioDesktopScale < audioDesktopScale) {
                    audioDesktopScale = newAudioDesktopScale;
                }
                break;
            case VIDEO_DESKTOP:
                double newVideoDesktopScale = videoText.fitScale(frameState.getStreamName(),
                    (int) d.getWidth(), (int) d.getHeight());
                if (newVideoDesktopScale < videoDesktopScale) {
                    videoDesktopScale = newVideoDesktopScale;
                }
                break;
        }
    }

    /**
     * A sync time of -1 marks audio; the desktop variants apply only when desktop autoscaling is
     * on and the stream is highlighted. Example: sync time -1 with autoscale on but not
     * highlighted gives AUDIO.
     */
    private static TextOverlay.MediaKind streamKindOf(long syncTime, boolean autoScaleDesktop, boolean highlighted) {
        if (syncTime == -1 && autoScaleDesktop && highlighted) {
            return TextOverlay.MediaKind.AUDIO_DESKTOP;
        } else if (syncTime == -1) {
            return TextOverlay.MediaKind.AUDIO;
        } else if (autoScaleDesktop && highlighted) {
            return TextOverlay.MediaKind.VIDEO_DESKTOP;
        }
        return TextOverlay.MediaKind.VIDEO;
    }

    /**
     * Walks every cached label, including labels of streams absent from the current layout, which
     * keep their last type. The first label of each kind builds that kind's scaled font and the
     * rest reuse the same Font, so one pass creates at most four fonts.
     */
    private void applyScaledFonts() {
        Font font = null;
        Font desktopFont = null;
        
        Font videoFont = null;
        Font videoDesktopFont = null;

        for (TextOverlay label : textOverlays.values()) {
            switch (label.getType()) {
                case AUDIO:
                    if (font == null) {
                        font = label.scaledFont(audioScale);
                    }
                    label.applyFont(font);
                    break;
                case AUDIO_DESKTOP:
                    if (desktopFont == null) {
                        desktopFont = label.scaledFont(audioDesktopScale);
                    }
                    label.applyFont(desktopFont);
                    break;
                case VIDEO:
                    if (videoFont == null) {
                        videoFont = label.scaledFont(videoScale);
                    }
                    label.applyFont(videoFont);
                    break;
                case VIDEO_DESKTOP:
                    if (videoDesktopFont == null) {
                        videoDesktopFont = label.scaledFont(videoDesktopScale);
                    }
                    label.applyFont(videoDesktopFont);
                    break;
            }
        }
    }

    /**
     * Adds padding from all sides of the frame and determine if frame can fit in canvas
     */
    private boolean fitsInCanvas(int width, int height, int x, int y, int padding) {
        // Example on a 1280x720 canvas with padding 10: a tile at x 5 fails here, while a tile at
        // x 10 with width 1260 passes, since 10 + 1260 + 10 equals 1280 exactly.
        if (x - padding < 0) {
            return false;
        }
        if (y - padding < 0) {
            return false;
        }
        if (x + width + padding > outputFrame.getWidth()) {
            return false;
        }
        if (y + height + padding > outputFrame.getHeight()) {
            return false;
        }
        return true;
    }


    /**
     * Draw voice activity border for the frame
     */
    private void drawVoiceActivityFrame(DecoderResult target, int videoWidth, int videoHeight, int xPos, int yPos,
            int thickness, boolean outside) {
        // an outside border surrounds the video, so the drawing area grows by the thickness on each side
        if (outside){
            xPos -= thickness;
            yPos -= thickness;
            videoWidth += 2 * thickness;
            videoHeight += 2 * thickness;
        }
        // Draws the top, left, bottom and right strips in that order; fillRect takes height before
        // width. Example: outside, thickness 4, a 100x50 tile at (20,10) widens to 108x58 at
        // (16,6), the bottom strip covers rows 60 to 63 and the right strip columns 120 to 123.
        // Corners are painted twice.
        fillRect(target, thickness, videoWidth, xPos, yPos, voiceActivityColour);
        fillRect(target, videoHeight, thickness, xPos, yPos, voiceActivityColour);
        fillRect(target, thickness, videoWidth, xPos, yPos + videoHeight - thickness, voiceActivityColour);
        fillRect(target, videoHeight, thickness, xPos + videoWidth - thickness, yPos, voiceActivityColour);
    }

    /**
     * Writes the colour one pixel at a time over height rows and width columns from (xPos, yPos),
     * with no clipping of its own; a zero or negative height or width writes nothing.
     */
    private void fillRect(DecoderResult target, int height, int width, int xPos, int yPos, byte[] pixelData) {
        for (int posY = yPos; posY < yPos + height; posY++) {
            for (int posX = xPos; posX < xPos + width; posX++) {
                target.writePixel(posX, posY, pixelData);
            }
        }
    }

    /**
     * Copies source pixel by pixel with its top-left corner at (xStart, yStart), without scaling
     * and with no clipping of its own.
     */
    protected void copyFrame(YUVFrame source, int xStart, int yStart) {
        for (int y = 0, yPos = yStart; y < source.getHeight(); y++, yPos++) {
            for (int x = 0, xpos = xStart; x < source.getWidth(); x++, xpos++) {
                byte[] pixelData = source.readPixel(x, y);
                outputFrame.writePixel(xpos, yPos, pixelData);
            }
        }
    }

    /**
     * Paints column num over the full canvas height; fillRow does the same for one row across the
     * full width.
     */
    protected void fillColumn(int num) {
        for (int y = 0; y < outputFrame.getHeight(); y++) {
            outputFrame.writePixel(num, y, BLACK);
        }
    }

    protected void fillRow(int num) {
        for (int x = 0; x < outputFrame.getWidth(); x++) {
            outputFrame.writePixel(x, num, BLACK);
        }
    }

    /**
     * Sets every pixel of outputFrame to BLACK, row by row.
     */
    protected void clearCanvas() {
        for (int y = 0; y < outputFrame.getHeight(); y++) {
            for (int x = 0; x < outputFrame.getWidth(); x++) {
                outputFrame.writePixel(x, y, BLACK);
            }
        }
    }

    /**
     * The clone is taken while holding lock, so it cannot be made during a draw pass that also
     * holds lock, such as LoggingCanvas.drawLayouts.
     */
    @Override
    public DecoderResult getCanvas() {
        synchronized (lock) {
            return outputFrame.clone();
        }
    }

    @Override
    public int getHeight() {
        return outputFrame.getHeight();
    }

    @Override
    public int getWidth() {
        return outputFrame.getWidth();
    }

    /**
     * Releases everything under lock so it cannot overlap a draw pass or getCanvas. Afterwards
     * outputFrame's reference has been dropped and nativeCanvas destroyed, so the canvas must not
     * be drawn again.
     */
    @Override
    public void dispose() {
        synchronized (lock) {
            overlay.release();
            streamNameRenderer.stop();
            outputFrame.decrementRef();
            videoText.dispose();
            audioOnlyText.dispose();
            nativeCanvas.destroy();
            // Cached per-stream labels are disposed too, and the map is emptied.
            for (TextOverlay label : textOverlays.values()){
                label.dispose();
            }
            textOverlays.clear();
        }
    }



}
