/*
 * Holds the mixer's output frame and the drawing steps its canvas subclasses share. setLayouts
 * sorts layouts by descending priority, updates watermark statistics from each layout's frame,
 * hands the array to the subclass's writeLayouts, then records the finished output under a
 * watermark key. Subclasses draw each layout through writeLayout and writeFrame, which paint the
 * frame through the native canvas and then add a voice-activity border and the stream name to
 * output. Name renderers are cached per stream name. With autoscale on, all renderers of one
 * source kind share one font, shrunk to fit the tightest tile. getFrame and release hold lock,
 * which MultiThreadedCanvas also holds while drawing.
 */
package com.norvanix.media.mixer.video.presentation.canvas;

import com.norvanix.media.decoder.factory.DecoderFactory;
import com.norvanix.media.mixer.streams.TextOverlay;
import com.norvanix.media.mixer.streams.TextOverlay.SourceType;
import com.norvanix.media.mixer.streams.TextOverlay.TextAlign;
import com.norvanix.media.mixer.video.presentation.OpaqueInfo;
import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.media.processing.FrameStatistics;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Methods common for all MixerCanvas implementations.
 */
public abstract class AbstractCanvas implements MixerCanvas {
    private static final Logger logger = LoggerFactory.getLogger(AbstractCanvas.class);
    private static final byte[] WHITE_PIXEL = new byte[]{(byte) 234, (byte) 126, (byte) 126};
    /**
     * Fill used by clearCanvas, fillRow and fillColumn, given as the three bytes writePixel takes.
     */
    private static final byte[] BLACK_PIXEL = new byte[]{(byte) 16, (byte) 128, (byte) 128};
    /**
     * Text-box width for video sources; audio-only sources get LARGE_WIDTH instead.
     */
    private static final int SMALL_WIDTH = 320;
    private static final int LARGE_WIDTH = 640;
    /**
     * The text-box height is the font size times this, truncated: a font size of 15 gives a height
     * of 22.
     */
    private static final double FONT_SCALE = 1.5;
    private final int textPadding;
    /**
     * Sync time an audio-only frame reports; it selects the audio font, centred names and the
     * AUDIO kinds.
     */
    private static final int NO_SYNC_TIME = -1;

    /**
     * Output frame
     */
    protected final DecoderResult output;
    /**
     * Writes frames into output; it is built on output in the constructor.
     */
    protected final NativeCanvas nativeCanvas;
    /**
     * Measuring renderers: updateScale asks videoText for VIDEO kinds and audioText for AUDIO
     * kinds how far a name must shrink to fit a tile.
     */
    protected final TextOverlay videoText;
    protected final TextOverlay audioText;
    protected final boolean voiceActivity;
    protected final int voiceActivityThickness;
    protected final boolean voiceActivityInner;
    protected final boolean displayStreamName;
    protected final boolean textAutoscale;
    protected final boolean autoScaleDesktop;
    protected final byte[] voiceActivityColour;
    protected final BackgroundPicture background;
    /**
     * FrameStatistics per watermark key. The constructor seeds it with the config's watermark, so
     * the fallback lookup in setLayouts finds an entry.
     */
    protected final Map<String, FrameStatistics> watermarks;

    /**
     * Monitor held while output is drawn, cloned or released, so getFrame never copies a frame
     * that is only half written.
     */
    protected final Object lock = new Object();
    /**
     * Per-kind minimum fit scales. computeFontScales resets them to 1.0, so fonts can only shrink,
     * never grow.
     */
    private double audioFontScale, videoFontScale, audioDesktopFontScale, videoDesktopFontScale;
    private MixerConfig config;
    /**
     * Renderer cache keyed by stream name, reused across frames while the stream's kind is
     * unchanged and disposed in release.
     */
    private HashMap<String, TextOverlay> textOverlays = new HashMap<String, TextOverlay>();

    /**
     * output must exist before nativeCanvas is built on it and before clearCanvas, which sets
     * every pixel to BLACK_PIXEL so the first frame starts uniform.
     */
    public AbstractCanvas(MixerConfig config) {
        this.config = config;
        output = DecoderFactory.getInstance().createDecoder(new DecoderVideoResolution(config.getMixerVideoWidth(), config.getMixerVideoHeight()));
        voiceActivity = config.isMixerVoiceActivity();
        voiceActivityThickness = config.getMixerVoiceActivityFrameThickness();
        voiceActivityInner = config.isMixerVoiceActivityFramePositionInner();
        displayStreamName = config.isMixerDisplayStreamName();
        textAutoscale = config.isMixerTextAutoscale();
        autoScaleDesktop = config.isMixerAutoScaleDesktop();
        textPadding = config.getMixerTextOutsideFramePadding();
        voiceActivityColour = YuvColorUtils.parseColour(config.getMixerVoiceActivityColour(), Settings.MIXER_VOICE_ACTIVITY_FRAME_COLOUR.getDefaultValue());
        nativeCanvas = new NativeCanvas(output);
        videoText = new TextOverlay(SMALL_WIDTH, (int) (config.getMixerFontSize() * FONT_SCALE), config.getMixerFontSize(), config);
        audioText = new TextOverlay(LARGE_WIDTH, (int) (config.getMixerFontSizeAudioOnly() * FONT_SCALE), config.getMixerFontSizeAudioOnly(), config);
        background = new BackgroundPicture(config.getBackground(), config);
        watermarks = new HashMap<>();
        watermarks.put(config.getWatermark(), new FrameStatistics(config.getWatermark()));
        clearCanvas();
    }

    @Override
    public void setLayouts(Layout[] layout, MixerConfig config) {
        // Sorts the caller's array in place, higher priority first: priorities 1 and 3 sort as 3,
        // 1. MultiThreadedCanvas.splitByPriority relies on equal priorities being adjacent after
        // this sort.
        Arrays.sort(layout, (left, right) -> (int) Math.signum(right.getPriority() - left.getPriority()));
        for (Layout l : layout) {
            // Each layout with a watermark key updates that key's statistics with its input frame,
            // cast to DecoderResult; the entry is created on first use.
            if (l.getWatermark() != null) {
                watermarks.computeIfAbsent(l.getWatermark(), FrameStatistics::new).update((DecoderResult) l.getFrame());
            }
        }
        writeLayouts(layout);
        // The composed output is recorded under the passed config's watermark. If that config or
        // its watermark is null, it goes under the constructor config's watermark, whose entry the
        // constructor created.
        if (config != null && config.getWatermark() != null) {
            watermarks.computeIfAbsent(config.getWatermark(), FrameStatistics::new).update(output);
        } else {
            watermarks.get(this.config.getWatermark()).update(output);
        }
    }

    /**
     * Subclasses draw the sorted layouts into output here; MultiThreadedCanvas does so through
     * writeLayout.
     */
    protected abstract void writeLayouts(Layout[] layout);

    protected void writeLayout(final Layout l) {
        writeFrame(l.getPoint(), l.getDimension(), l.getFrame(), l.isCrop());
    }

    /**
     * Paints the frame into rectangle d at p, passing crop through. Only frames whose opaque is an
     * OpaqueInfo then get a border (voice activity on and stream flagged opaque) and a name
     * (display on and info modified).
     */
    protected void writeFrame(Point p, Dimension d, YUVFrame frame, boolean crop) {
        nativeCanvas.write(frame.getData(), frame.getWidth(), frame.getHeight(), (int) d.getWidth(),
                (int) d.getHeight(), (int) p.getX(), (int) p.getY(), crop);
        if (frame.getOpaque() instanceof OpaqueInfo) {
            OpaqueInfo i = (OpaqueInfo) frame.getOpaque();
            if (voiceActivity && i.isOpaque()) {
                // The flag named inner is true when voiceActivityInner is off, and drawBorder then
                // grows the border outward around the tile. If a 10-pixel margin around the tile
                // does not fit in output (a tile at x=5, say), the border is drawn on the tile's
                // own edges instead.
                boolean inner = !voiceActivityInner;
                if (inner && !fitsInside((int) d.getWidth(), (int) d.getHeight(), (int) p.getX(), (int) p.getY(), 10)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Cannot draw voice activity frame outside for stream " + i.getName());
                    }
                    inner = false;
                }
                drawBorder(output, (int) d.getWidth(), (int) d.getHeight(), (int) p.getX(), (int) p.getY(), voiceActivityThickness, inner);
            }

            if (displayStreamName && ((OpaqueInfo) frame.getOpaque()).isModified()) {
                drawStreamName(p, d, frame, i);
            }
        }
    }

    private void drawStreamName(Point p, Dimension d, YUVFrame frame, OpaqueInfo i) {
        // With the border inside the tile, the text starts thickness pixels lower so it clears the
        // top border strip.
        int topOffset = 0;
        if (voiceActivity && voiceActivityInner) {
            topOffset = voiceActivityThickness;
        }
        final TextAlign align = config.getMixerTextAlign();
        if (frame.getSyncTime() == NO_SYNC_TIME) { //center the name of audio-only sources
            final TextAlign textAlign = TextAlign.CENTER;
            i.getAlign().writeText(output, i.getName(), (int) p.getX(), (int) p.getY(), (int) d.getWidth(), (int) d.getHeight(), textAlign, topOffset);
        } else {
            i.getAlign().writeText(output, i.getName(), (int) p.getX(), (int) p.getY(), (int) d.getWidth(), (int) d.getHeight(), align, topOffset);
        }
    }

    /**
     * Runs before any drawing. With autoscale, renderers are assigned and their fonts shrunk;
     * otherwise renderers are only assigned and keep their built-in sizes.
     */
    protected void prepareText(Layout[] layout) {
        if (displayStreamName) {
            if (textAutoscale) {
                computeFontScales(layout);
            } else {
                assignTextRenderers(layout);
            }
        }
    }

    /**
     * Gives each frame that has OpaqueInfo its cached renderer, or a new one chosen by sync time.
     * Missing frames and other opaque types are skipped.
     */
    protected void assignTextRenderers(Layout[] layout) {
        for (Layout l : layout) {
            YUVFrame frame = l.getFrame();
            if (frame != null && frame.getOpaque() instanceof OpaqueInfo) {
                OpaqueInfo i = (OpaqueInfo) frame.getOpaque();
                SourceType c = streamKind(frame.getSyncTime(), autoScaleDesktop, i.isScaled());
                TextOverlay traits = findTextRenderer(i, c);
                if (traits == null) {
                    traits = createTextRenderer(frame.getSyncTime());
                    textOverlays.put(i.getName(), traits);
                }
                i.setAlign(traits);
            }
        }
    }

    /**
     * Returns the cached renderer only if its mode still equals the stream's current kind. A
     * mismatch yields null, so the caller builds a fresh renderer.
     */
    private TextOverlay findTextRenderer(OpaqueInfo i, SourceType c) {
        TextOverlay traits = textOverlays.get(i.getName());
        if (traits != null && !c.equals(traits.getMode())) {
            textOverlays.remove(traits);
            traits = null;
        }
        return traits;
    }

    /**
     * Audio-only sources get the 640-wide box with the audio font size; all others get the
     * 320-wide box with the normal size. A normal size of 20 gives a box height of 30.
     */
    private TextOverlay createTextRenderer(long syncTime) {
        TextOverlay traits;
        if (syncTime == NO_SYNC_TIME) { // use bigger font for audio-only sources
            traits = new TextOverlay(LARGE_WIDTH, (int) (config.getMixerFontSizeAudioOnly() * FONT_SCALE), config.getMixerFontSizeAudioOnly(), config);
        } else { // use smaller font for all Video elements
            traits = new TextOverlay(SMALL_WIDTH, (int) (config.getMixerFontSize() * FONT_SCALE), config.getMixerFontSize(), config);
        }
        return traits;
    }

    /**
     * Recomputes the four scales from scratch on each call, then applyFonts pushes one font per
     * kind to every cached renderer. Every layout here must carry a frame.
     */
    protected void computeFontScales(Layout[] layout) {
        audioFontScale = 1.0;
        videoFontScale = 1.0;
        audioDesktopFontScale = 1.0;
        videoDesktopFontScale = 1.0;
        for (Layout l : layout) {
            Dimension d = l.getDimension();
            YUVFrame frame = l.getFrame();
            if (frame.getOpaque() instanceof OpaqueInfo) {
                OpaqueInfo i = (OpaqueInfo) frame.getOpaque();

                SourceType c = streamKind(frame.getSyncTime(), autoScaleDesktop, i.isScaled());
                TextOverlay traits = findTextRenderer(i, c);
                // Every source lowers the scale, also those whose renderer is already cached.
                updateScale(c, i, d);
                if (traits == null) {
                    traits = createTextRenderer(frame.getSyncTime());
                    textOverlays.put(i.getName(), traits);
                    // Only new renderers need their mode set; a cached one already matched c in
                    // findTextRenderer.
                    traits.setMode(c);
                }

                i.setAlign(traits);
            }
        }
        applyFonts();
    }

    /**
     * Keeps the minimum fitScale per kind. VIDEO names scoring 0.8 and 0.6 leave videoFontScale at
     * 0.6, so every video name uses the size that fits the tightest tile; scores above 1.0 never
     * raise it.
     */
    private void updateScale(SourceType c, OpaqueInfo i, Dimension d) {
        double scale;
        switch (c) {
            case AUDIO:
                scale = audioText.fitScale(i.getName(), (int) d.getWidth(), (int) d.getHeight());
                if (scale < audioFontScale) {
                    audioFontScale = scale;
                }
                break;
            case VIDEO:
                scale = videoText.fitScale(i.getName(), (int) d.getWidth(), (int) d.getHeight());
                if (scale < videoFontScale) {
                    videoFontScale = scale;
                }
                break;
            case AUDIO_DESKTOP:
                scale = audioText.fitScale(i.getName(), (int) d.getWidth(), (int) d.getHeight());
                if (scale < audioDesktopFontScale) {
                    audioDesktopFontScale = scale;
                }
                break;
            case VIDEO_DESKTOP:
                scale = videoText.fitScale(i.getName(), (int) d.getWidth(), (int) d.getHeight());
                if (scale < videoDesktopFontScale) {
                    videoDesktopFontScale = scale;
                }
                break;
        }
    }

    /**
     * Two tests decide the kind: audio-only (NO_SYNC_TIME) or video, and desktop when
     * autoScaleDesktop is on and the stream is scaled. For example, an audio-only stream that is
     * scaled, with autoscale on, gives AUDIO_DESKTOP.
     */
    private static SourceType streamKind(long syncTime, boolean autoScaleDesktop, boolean scaled) {
        if (syncTime == NO_SYNC_TIME && autoScaleDesktop && scaled) {
            //desktop audio stream
            return SourceType.AUDIO_DESKTOP;
        } else if (syncTime == NO_SYNC_TIME) {
            //ordinary audio stream
            return SourceType.AUDIO;
        } else if (autoScaleDesktop && scaled) {
            //desktop video stream
            return SourceType.VIDEO_DESKTOP;
        } else {
            //ordinary video stream
            return SourceType.VIDEO;
        }
    }

    /**
     * The first renderer seen of each kind scales its own font, and that Font is reused for the
     * rest of the kind, so names of one kind share one size. This covers every cached renderer,
     * including those of streams absent from the current layout.
     */
    private void applyFonts() {
        Font audioFont = null, videoFont = null, audioDesktopFont = null, videoDesktopFont = null;
        for (TextOverlay traits : textOverlays.values()) {
            switch (traits.getMode()) {
                case AUDIO:
                    if (audioFont == null) {
                        audioFont = traits.scaleFont(audioFontScale);
                    }
                    traits.applyFont(audioFont);
                    break;
                case VIDEO:
                    if (videoFont == null) {
                        videoFont = traits.scaleFont(videoFontScale);
                    }
                    traits.applyFont(videoFont);
                    break;
                case AUDIO_DESKTOP:
                    if (audioDesktopFont == null) {
                        audioDesktopFont = traits.scaleFont(audioDesktopFontScale);
                    }
                    traits.applyFont(audioDesktopFont);
                    break;
                case VIDEO_DESKTOP:
                    if (videoDesktopFont == null) {
                        videoDesktopFont = traits.scaleFont(videoDesktopFontScale);
                    }
                    traits.applyFont(videoDesktopFont);
                    break;
            }
        }
    }

    /**
     * True only when a margin of i pixels on every side of the tile stays within output. With a
     * 640-wide output, a tile at x=600 of width 40 and i=10 gives 650 > 640, so the result is
     * false.
     */
    private boolean fitsInside(int width, int height, int x, int y, int i) {
        if (x - i < 0) {
            return false;
        }
        if (y - i < 0) {
            return false;
        }
        if (x + width + i > output.getWidth()) {
            return false;
        }
        if (y + height + i > output.getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * When inner is set, the rectangle grows outward. Thickness 4 and a 100x80 tile at (50,40)
     * give 108x88 at (46,36), so the strips cover rows 36–39 and 120–123 and columns 46–49 and
     * 150–153, just outside the tile. Otherwise the strips cover the tile's own edge pixels.
     */
    private void drawBorder(DecoderResult frame, int width, int height, int x, int y, int thickness, boolean inner) {
        if (inner) {
            x -= thickness;
            y -= thickness;
            width += thickness * 2;
            height += thickness * 2;
        }

        // Write horizontal line - top
        fillRect(frame, thickness, width, x, y, voiceActivityColour);
        // Write vertical line - left
        fillRect(frame, height, thickness, x, y, voiceActivityColour);
        // Write horizontal line - bottom
        fillRect(frame, thickness, width, x, y + height - thickness, voiceActivityColour);
        // Write vertical line - right
        fillRect(frame, height, thickness, x + width - thickness, y, voiceActivityColour);
    }

    /**
     * Height comes before width in the parameters, matching the calls in drawBorder.
     */
    private void fillRect(DecoderResult frame, int height, int width, int x, int y, byte[] colour) {
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                frame.writePixel(col, row, colour);
            }
        }
    }

    /**
     * Copies frame 1:1 with its top-left corner at (x,y), one pixel at a time with no scaling. y
     * advances once per source row.
     */
    protected void copyFrame(YUVFrame frame, final int x, int y) {
        for (int h = 0; h < frame.getHeight(); h++) {
            for (int w = 0, xIndex = x; w < frame.getWidth(); w++, xIndex++) {
                byte[] pixel = frame.readPixel(w, h);
                output.writePixel(xIndex, y, pixel);
            }
            y++;
        }
    }

    protected void fillColumn(int x) {
        for (int y = 0; y < output.getHeight(); y++) {
            output.writePixel(x, y, BLACK_PIXEL);
        }
    }

    protected void fillRow(int y) {
        for (int x = 0; x < output.getWidth(); x++) {
            output.writePixel(x, y, BLACK_PIXEL);
        }
    }

    /**
     * Fills the whole output pixel by pixel; the constructor and ScalingCanvas call it before
     * drawing.
     */
    protected void clearCanvas() {
        for (int h = 0; h < output.getHeight(); h++) {
            for (int w = 0; w < output.getWidth(); w++) {
                output.writePixel(w, h, BLACK_PIXEL);
            }
        }
    }

    @Override
    public DecoderResult getFrame() {
        // Cloning under lock keeps the copy from being taken while a locked draw is writing
        // output.
        synchronized (lock) {
            return output.clone();
        }
    }

    @Override
    public int getHeight() {
        return output.getHeight();
    }

    @Override
    public int getWidth() {
        return output.getWidth();
    }

    @Override
    public void release() {
        // Holding lock keeps release from overlapping a draw or getFrame. Afterwards output, the
        // native canvas and all renderers are disposed and every watermark's statistics are
        // finished, so the canvas must not draw again.
        synchronized (lock) {
            background.release();
            output.decrementRef();
            videoText.dispose();
            audioText.dispose();
            nativeCanvas.destroy();
            for (TextOverlay traits : textOverlays.values()) {
                traits.dispose();
            }
            textOverlays.clear();

            for (FrameStatistics statistics: watermarks.values()) {
                statistics.finish();
            }
        }
    }
}
