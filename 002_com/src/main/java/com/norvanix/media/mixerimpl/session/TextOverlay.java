/*
 * Draws a text label, such as a stream name, into a region of a YUV frame. The text is first drawn
 * white on a black grayscale BufferedImage through AWT, and TextLayout places a padded box for it
 * inside or just outside the region. drawText then copies the canvas rows into the frame, using
 * the text colour where a sample is fully white and the background colour elsewhere. The canvas is
 * not redrawn when text, font and right edge match the previous call. Autoscaling runs fitScale,
 * then scaledFont, then applyFont, whose change flag the next writeText reads.
 */
package com.norvanix.media.mixerimpl.session;

import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norvanix.sdk.setting.Settings.MIXER_AUTO_CREATE_DELIMITER;
import static com.norvanix.sdk.setting.Settings.MIXER_TEXT_BACKGROUND_COLOUR;
import static com.norvanix.sdk.setting.Settings.MIXER_TEXT_COLOUR;
import static java.lang.Math.floor;
import static java.lang.Math.min;

/**
 * Utility class to overlay text on YUV frame
 */
public class TextOverlay {

    private static final Logger log = LoggerFactory.getLogger(TextOverlay.class);
    /**
     * Guards the canvas, plane buffers, cache and last-draw state inside writeText, on top of the
     * method monitor.
     */
    private final Object lock = new Object();

    private final int cutTop;
    private final int paddingLeft;
    private final int paddingRight;
    private final int paddingTop;
    private final int paddingBottom;
    private final int outsidePadding;
    private final boolean showStreamName;
    private final boolean autoscale;
    private final int minFontSize;
    private final String fontName;
    /**
     * Each colour holds three bytes, Y, U and V, converted from the configured RGB colour. Opacity
     * is the configured percent divided by 100, so 100 gives exactly 1.0f.
     */
    private byte[] textColour;
    private byte[] backgroundColour;
    private float backgroundOpacity;
    private final boolean outsideFrame;
    private final boolean displayRoom;
    private final String delimiter = MIXER_AUTO_CREATE_DELIMITER.getValue();
    private final boolean bulkWrite;
    private final boolean bulkWriteBuffered;
    /*
     * Image that will be rendered to YUV frame. It is grayscale.
     */
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Font baseFont;
    private MediaKind type = MediaKind.VIDEO;
    private Font currentFont;
    /**
     * lastText and lastWidth keep the stripped text and right edge of the previous draw;
     * fontChanged and drawn also feed needsRedraw.
     */
    private String lastText = null;
    private int lastWidth;
    private boolean fontChanged = true;
    private boolean drawn = false;
    private TextCache cache = new TextCache();

    /**
     * Background row buffers for drawCachedText: one Y row plus half-width U and V rows, filled by
     * allocatePlanes.
     */
    ByteBuffer yPlane = null;
    ByteBuffer uPlane = null;
    ByteBuffer vPlane = null;

    public enum TextPosition {
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        CENTER,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT,
        EXTERNAL_TOP_CENTER,
        EXTERNAL_BOTTOM_CENTER
    }

    /**
     * Define what overlay represents: video or audio
     */
    public enum MediaKind {
        AUDIO,
        AUDIO_DESKTOP,
        VIDEO,
        VIDEO_DESKTOP;
    }

    /**
     * Computes the top-left corner of the text box in target-frame coordinates from the region
     * origin, the region size, the box size and the position.
     */
    class TextLayout {
        private static final int PADDING = 2;
        int top;
        int left;

        public TextLayout(int x, int y, int frameWidth, int frameHeight, int width, int height, TextPosition pos,
                          int margin, int paddingLeft) {

            // Every constant sets both top and left; switching on a null position throws
            // NullPointerException.
            switch (pos) {
                case TOP_LEFT:
                    top = y + margin + PADDING;
                    left = x + margin + PADDING;
                    break;
                case TOP_CENTER:
                    top = y + margin + PADDING;
                    left = x + (frameWidth / 2) - (int)floor(width / 2.0);
                    break;
                case EXTERNAL_TOP_CENTER:
                    // The EXTERNAL cases push the box outside the region by outsidePadding less a
                    // fifth of it. For example, outsidePadding 30 gives 2*30/10 = 6, so top = y +
                    // margin - 24.
                    top = y + margin + 2 * outsidePadding / 10 - outsidePadding;
                    left = x + (frameWidth / 2) - (int)floor(width / 2.0);
                    break;
                case TOP_RIGHT:
                    top = y + margin + PADDING;
                    left = x + frameWidth - width - margin - PADDING;
                    break;
                case CENTER:
                    left = x + (frameWidth / 2) - (int)floor(width / 2.0);
                    top = y + (frameHeight / 2) - (int)floor(height / 2.0);
                    break;
                case BOTTOM_LEFT:
                    top = y + frameHeight - height - margin - PADDING;
                    left = x + margin + PADDING;
                    break;
                case BOTTOM_CENTER:
                    top = y + frameHeight - height - margin - PADDING;
                    left = x + (frameWidth / 2) - (int)floor(width / 2.0);
                    break;
                case EXTERNAL_BOTTOM_CENTER:
                    top = y + frameHeight - height - margin - 2 * outsidePadding / 10 + outsidePadding;
                    left = x + (frameWidth / 2) - (int)floor(width / 2.0);
                    break;
                case BOTTOM_RIGHT:
                    top = y + frameHeight - height - margin - PADDING;
                    left = x + frameWidth - width - margin - PADDING;
                    break;
            }

            // A box wider than the region centres to a left edge before x, and is then pinned to x
            // + margin + paddingLeft. For example, a 200-wide region and a 260-wide box give x -
            // 30, which is reset.
            if (left < x) {
                left = x + margin + paddingLeft;
            }

            // When text may go outside, the box can sit up to outsidePadding above y; only a box
            // higher than that is moved to y + margin. Otherwise any box above y is moved down.
            if (outsideFrame) {
                if (top + outsidePadding < y) {
                    top = y + margin;
                }
            } else {
                if (top < y) {
                    top = y + margin;
                }
            }
        }
    }

    /**
     * Create TextOverlay instance.
     */
    public TextOverlay(int width, int height, int fontSize, MixerConfig config) {
        cutTop = config.getMixerTextCutTop();
        paddingLeft = config.getMixerTextPaddingLeft();
        paddingRight = config.getMixerTextPaddingRight();
        paddingTop = config.getMixerTextPaddingTop();
        paddingBottom = config.getMixerTextPaddingBottom();
        showStreamName = config.isMixerDisplayStreamName();
        autoscale = config.isMixerTextAutoscale();
        minFontSize = config.getMixerMinimalFontSize();
        fontName = config.getMixerTextFont();
        outsideFrame = config.getMixerTextOutsideFrame() != VerticalAlignment.NO;
        outsidePadding = config.getMixerTextOutsideFramePadding();

        textColour = YuvColorUtils.parseRgbToYuv(config.getMixerTextColour(), MIXER_TEXT_COLOUR.getDefaultValue());
        backgroundColour = YuvColorUtils.parseRgbToYuv(config.getMixerTextBackgroundColour(), MIXER_TEXT_BACKGROUND_COLOUR.getDefaultValue());
        backgroundOpacity = config.getMixerTextBackgroundOpacity() / 100.0f;

        // Room text is hidden only when the auto-start setting is on and the config disables room
        // display; in all other cases it is kept.
        if (Settings.MIXER_AUTO_START.getValue() && !config.isMixerTextDisplayRoom()) {
            displayRoom = false;
        } else {
            displayRoom = true;
        }
        bulkWrite = config.isMixerTextBulkWrite();
        bulkWriteBuffered = config.isMixerTextBulkWriteWithBuffer();

        Font font = new Font(fontName, Font.PLAIN, fontSize);
        // The canvas size is fixed here and bounds how much text can ever be shown. The font is
        // set once here and later changed only through applyFont.
        image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        graphics = image.createGraphics();
        baseFont = font;
        graphics.setFont(font);
        currentFont = baseFont;
        // scaledFont scales only when the base size exceeds the minimum, so a smaller base font is
        // never scaled.
        if (autoscale && baseFont.getSize() < minFontSize) {
            log.warn("Default font size is less than minimal. Autoscaling won't change font size");
        }
        clearCanvas();
    }

    public MediaKind getType() {
        return type;
    }

    public void setType(MediaKind type) {
        this.type = type;
    }

    /**
     * Measures the stripped text with the base font and clamps the target to the canvas size. It
     * returns the least of 1, the width ratio and the height ratio after padding, so it never
     * enlarges. For example, 320 wide with 4+4 padding and 400-pixel text gives 312/400 = 0.78.
     */
    public double fitScale(String text, int width, int height) {
        double scale = 1;
        String subtext = stripDelimiter(text);
        Rectangle2D rectangle2D = baseFont.getStringBounds(subtext, graphics.getFontRenderContext());
        int mx = width;
        int my = height;
        if (mx > image.getWidth()) {
            mx = image.getWidth();
        }
        if (my > image.getHeight()) {
            my = image.getHeight();
        }
        double wscale = (mx - paddingLeft - paddingRight) / rectangle2D.getWidth();
        double hscale = (my - paddingTop - paddingBottom) / rectangle2D.getHeight();
        scale = min(min(wscale, scale), hscale);
        return scale;
    }

    /**
     * Modify font if autoscale is enabled and font was really changed
     */
    public void applyFont(Font font) {
        // fontChanged reflects only the latest call: an equal font, or autoscale off, clears it.
        // So a font change forces a redraw only if no later applyFont call clears the flag before
        // writeText.
        if (autoscale) {
            if (!currentFont.equals(font)) {
                if (log.isDebugEnabled()) {
                    log.debug("Changing font size to " + font.getSize());
                }
                graphics.setFont(font);
                currentFont = font;
                fontChanged = true;
            } else {
                fontChanged = false;
            }
        } else {
            fontChanged = false;
        }
    }

    /**
     * Scale font by given factor.
     * @return scaled font
     */
    public Font scaledFont(double scale) {
        // The new size is floor(base size * scale), raised to the minimum if lower. With base 24
        // and minimum 12, scale 0.78 gives 18, and scale 0.3 gives 7, which is raised to 12.
        // Otherwise the base font itself is returned.
        if (autoscale && scale != 1.0 && baseFont.getSize() > minFontSize) {
            int baseStyle = baseFont.getStyle();
            int newSize = (int)floor(baseFont.getSize2D() * scale);
            if (newSize < minFontSize) {
                newSize = minFontSize;
            }
            String baseName = baseFont.getName();
            Font scaledFont = new Font(baseName, baseStyle, newSize);
            return scaledFont;
        } else {
            return baseFont;
        }
    }

    /**
     * Write text to provided frame. If showStreamName is false, text will not be rendered.
     * Text is clipped to the frame size.
     * Upper part of text (cutTop) will be truncated.
     *
     * @param frame frame to render text on
     * @param text text to render
     * @param x frame offset in target recording frame
     * @param y frame offset in target recording frame
     * @param frameWidth current frame width
     * @param frameHeight current frame height
     * @param position where to place text
     * @param margin margin from edge of frame
     */
    public synchronized void writeText(YUVFrame frame, String text, int x, int y, int frameWidth, int frameHeight, TextPosition position, int margin) {
        if (log.isDebugEnabled()) {
            log.debug("Write text "+text+" frame size "+frameWidth+"x"+frameHeight);
        }
        // Nothing is drawn when stream names are hidden or the text is null; the frame and
        // last-draw state stay untouched.
        if (!showStreamName) {
            return;
        }
        if (text == null) {
            return;
        }

        String writeText = stripDelimiter(text);

        FontMetrics fontMetrics = graphics.getFontMetrics();
        int left = 0;
        // The baseline sits one max-descent above the canvas bottom, so glyphs fill the bottom
        // maxAscent + maxDescent rows. Reading starts at row canvas height - height, which drops
        // cutTop rows from the glyph top.
        int top = image.getHeight() - fontMetrics.getMaxDescent();
        int maxHeight = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
        // For example, ascent 20, descent 5 and cutTop 3 give height 22 when canvas and region are
        // taller; paddings of 2 and 2 then make the box 26 high.
        int height = Math.min(maxHeight - cutTop, Math.min(image.getHeight(), frameHeight));
        int width = Math.min(fontMetrics.stringWidth(writeText), Math.min(image.getWidth(), frameWidth));
        width += paddingLeft + paddingRight;
        int boxHeight = height + paddingTop + paddingBottom;
        TextLayout layout = new TextLayout(x, y, frameWidth, frameHeight, width, boxHeight, position, margin, paddingLeft);
        synchronized (lock) {
            // right and bottom clip the box to the region minus padding and margin, allowing
            // outsidePadding extra below when text may go outside, and to the canvas size measured
            // from the box corner.
            int right = Math.min(Math.min(x + frameWidth - paddingRight - margin, layout.left + width), layout.left + image.getWidth());
            int bottom = Math.min(Math.min(y + frameHeight - paddingTop - margin + (outsideFrame ? outsidePadding : 0), layout.top + boxHeight), layout.top + image.getHeight());

            // A new right edge also forces a redraw. The redraw flag is what lets the cached patch
            // and the plane buffers be rebuilt at the new size.
            boolean redraw = needsRedraw(writeText, right);

            if (redraw) {
                clearCanvas();
                graphics.setColor(Color.white);
                graphics.drawString(writeText, left, top);
                drawn = true;
            }

            // startY is the first text row after top padding; endX ends the text columns before
            // right padding.
            int startY = layout.top + paddingTop;
            int startX = layout.left + paddingLeft;
            int endX = layout.left + width - paddingRight;

            drawText(frame, layout.left, layout.top, height, right, bottom, startX, startY, endX, redraw);
            // Stored after drawing so the next call compares against this text and right edge.
            lastText = writeText;
            lastWidth = right;
        }
    }

    /**
     * Check if text rendering is needed
     */
    private boolean needsRedraw(String writeText, int right) {
        //check if we have rendered text
        if (!drawn) {
            return true;
        }
        //check if font was changed
        if (fontChanged) {
            return true;
        }
        //check if text has been changed
        if (!writeText.equals(lastText)) {
            return true;
        }
        //check if width has been changed
        if (right != lastWidth) {
            return true;
        }
        // All four checks match, so the canvas from the previous call is reused.
        return false;
    }

    private void drawText(YUVFrame frame, int left, int top, int height, int right, int bottom, int startX, int startY, int endX, boolean redraw) {
        if (log.isDebugEnabled()) {
            log.debug("move text to canvas: " + left + " " + top + " " + height + " " + right + " " + bottom + " " + startX + " " + startY + " " + endX);
        }

        // The comparison is exact, so only opacity 100 takes the opaque paths. Bulk with buffer
        // rebuilds the whole YUV patch only on redraw and copies it on every call. Bulk without
        // buffer writes background rows from plane buffers. The remaining opaque path writes pixel
        // by pixel, and any lower opacity blends the background with the existing frame.
        if (backgroundOpacity == 1.0f) {
            if (bulkWrite) {
                if (bulkWriteBuffered) {
                    if (redraw) {
                        cache.renderText(frame, left, top, height, right, bottom, startX, startY, endX, image.getTile(0, 0), backgroundColour, textColour, redraw);
                    }
                    cache.writeFrame(frame, left, top);
                } else {
                    drawCachedText(frame, left, top, height, right, bottom, startX, startY, endX, image.getTile(0, 0), backgroundColour, textColour, redraw);
                }
            } else {
                blendTextSolid(frame, left, top, height, right, bottom, startX, startY, endX, image.getTile(0, 0), backgroundColour, textColour, backgroundOpacity);
            }
        } else {
            blendTextAlpha(frame, left, top, height, right, bottom, startX, startY, endX, image.getTile(0, 0), backgroundColour, textColour, backgroundOpacity);
        }
    }

    /**
     * Blend text with background using specified opacity value.
     */
    private void blendTextAlpha(YUVFrame frame, int left, int top, int height, int right, int bottom, int startX, int startY, int endX, Raster raster, byte[] background, byte[] textColour, float alpha) {
        // Rows up to and including startY, and rows after the canvas runs out, get blended
        // background only. Each text row reads one canvas row starting from canvas height -
        // height, and its text columns read canvas columns from 0 at startX.
        int[] sample = new int[3];
        int y0 = image.getHeight() - height;
        //fill canvas
        for (int i = top; i < bottom; i++) {

            //before text row
            if (i <= startY) {
                for (int j = left; j < right; j++) {
                    //paint background over existing pixel
                    byte[] pixel = frame.readPixel(j, i);
                    pixel = YuvColorUtils.blendYuv(pixel, background, alpha);
                    frame.writePixel(j, i, pixel);
                }
                continue;
            }

            // Once y0 passes the canvas bottom, the remaining rows down to bottom are background,
            // such as the bottom padding.
            if (y0 >= image.getHeight()) {
                //after last raster row
                for (int j = left; j < right; j++) {
                    //paint background over existing pixel
                    byte[] pixel = frame.readPixel(j, i);
                    pixel = YuvColorUtils.blendYuv(pixel, background, alpha);
                    frame.writePixel(j, i, pixel);
                }
            } else {
                //text row
                int x0 = 0;
                for (int j = left; j < right; j++) {
                    //paint background
                    byte[] pixel = frame.readPixel(j, i);
                    if (j < startX) {
                        //before text
                        pixel = YuvColorUtils.blendYuv(pixel, background, alpha);
                        frame.writePixel(j, i, pixel);
                    } else if (j >= endX) {
                        //after text
                        pixel = YuvColorUtils.blendYuv(pixel, background, alpha);
                        frame.writePixel(j, i, pixel);
                    } else {
                        //text
                        raster.getPixel(x0, y0, sample);
                        // Only fully white samples count as text and get the opaque text colour.
                        // Grey edge samples fall back to blended background, so text pixels
                        // themselves are never blended.
                        if (sample[0] == 255) {
                            frame.writePixel(j, i, textColour);
                        } else {
                            pixel = YuvColorUtils.blendYuv(pixel, background, alpha);
                            frame.writePixel(j, i, pixel);
                        }
                        x0++;
                    }
                }
                y0++;
            }
        }
    }

    private void allocatePlanes(int ySize, byte[] background, boolean erase) {
        // The buffers persist across calls and are discarded only on a redraw with a changed row
        // width. Each new buffer is filled with one background component and rewound, so a put
        // writes the whole row.
        if (erase && yPlane != null && yPlane.capacity() != ySize) {
            yPlane = null;
            uPlane = null;
            vPlane = null;
        }

        // Chroma rows are half the luma width rounded up, e.g. 25 luma bytes give 13 U and 13 V
        // bytes.
        int uSize = (int)Math.ceil(ySize / 2.0);
        if (yPlane == null) {
            yPlane = ByteBuffer.allocateDirect(ySize);
            for (int i = 0; i < ySize; i++) {
                yPlane.put(background[0]);
            }
            yPlane.position(0);
        }
        if (uPlane == null) {
            uPlane = ByteBuffer.allocateDirect(uSize);
            for (int i = 0; i < uSize; i++) {
                uPlane.put(background[1]);
            }
            uPlane.position(0);
        }
        if (vPlane == null) {
            vPlane = ByteBuffer.allocateDirect(uSize);
            for (int i = 0; i < uSize; i++) {
                vPlane.put(background[2]);
            }
            vPlane.position(0);
        }
    }

    /**
     * Offsets assume I420 layout: the full Y plane, then a quarter-size U plane, then V. For
     * 640x480 at x 10, y 20, Y is at 12810, U at 307200 + 3205 = 310405, and V at 310405 + 76800 =
     * 387205.
     */
    private void writeCachedPlanes(int x, int y, YUVFrame frame) {
        int ySize = frame.getHeight() * frame.getWidth();
        int yOffset = y * frame.getWidth() + x;
        int uOffset = y/2 * (frame.getWidth() / 2) + x / 2 + ySize;
        int vOffset = y/2 * (frame.getWidth() / 2) + x / 2 + ySize + ySize / 4;

        // The frame buffer's position is saved and restored because each put advances it.
        int p = frame.getData().position();
        frame.getData().position(yOffset);
        frame.getData().put(yPlane);
        frame.getData().position(uOffset);
        frame.getData().put(uPlane);
        frame.getData().position(vOffset);
        frame.getData().put(vPlane);
        frame.getData().position(p);
        //rewind planes so they can be written again for the next row
        yPlane.position(0);
        uPlane.position(0);
        vPlane.position(0);
    }

    /**
     * Overlay text without opacity
     */
    private void blendTextSolid(YUVFrame frame, int left, int top, int height, int right, int bottom, int startX, int startY, int endX, Raster raster, byte[] background, byte[] textColour, float alpha) {
        int[] sample = new int[3];
        int y0 = image.getHeight() - height;
        //fill canvas
        for (int i = top; i < bottom; i++) {

            //before text row
            if (i <= startY) {
                for (int j = left; j < right; j++) {
                    //paint background
                    frame.writePixel(j, i, background);
                }
                continue;
            }

            if (y0 >= image.getHeight()) {
                //after last raster row
                for (int j = left; j < right; j++) {
                    //paint background
                    frame.writePixel(j, i, background);
                }
            } else {
                //text row
                int x0 = 0;
                for (int j = left; j < right; j++) {
                    //paint background
                    if (j < startX) {
                        //before text
                        frame.writePixel(j, i, background);
                    } else if (j >= endX) {
                        //after text
                        frame.writePixel(j, i, background);
                    } else {
                        //text
                        raster.getPixel(x0, y0, sample);
                        if (sample[0] == 255) {
                            frame.writePixel(j, i, textColour);
                        } else {
                            frame.writePixel(j, i, background);
                        }
                        x0++;
                    }
                }
                y0++;
            }
        }
    }

    /**
     * Overlay text without opacity, writing background rows from prefilled plane buffers
     */
    private void drawCachedText(YUVFrame frame, int left, int top, int height, int right, int bottom, int startX, int startY, int endX, Raster raster, byte[] background, byte[] textColour, boolean redraw) {
        // Same row and column walk as blendTextSolid, but background-only rows are copied from the
        // prefilled plane buffers with one bulk put per plane. Text rows are still written pixel
        // by pixel.
        int[] sample = new int[3];
        int y0 = image.getHeight() - height;

        allocatePlanes(right - left, background, redraw);

        //fill canvas
        for (int i = top; i < bottom; i++) {

            //before text row
            if (i <= startY) {
                writeCachedPlanes(left, i, frame);
                continue;
            }

            if (y0 >= image.getHeight()) {
                //after last raster row
                writeCachedPlanes(left, i, frame);
            } else {
                //text row
                int x0 = 0;
                for (int j = left; j < right; j++) {
                    //paint background
                    if (j < startX) {
                        //before text
                        frame.writePixel(j, i, background);
                    } else if (j >= endX) {
                        //after text
                        frame.writePixel(j, i, background);
                    } else {
                        //text
                        raster.getPixel(x0, y0, sample);
                        if (sample[0] == 255) {
                            frame.writePixel(j, i, textColour);
                        } else {
                            frame.writePixel(j, i, background);
                        }
                        x0++;
                    }
                }
                y0++;
            }
        }
    }

    /**
     * Remove the part starting at the delimiter if room name is not displayed
     */
    private String stripDelimiter(String text) {
        // With room display off, everything from the first delimiter onward is cut, so name plus
        // delimiter plus room becomes name. Text without the delimiter is returned as is.
        if (!displayRoom) {
            int pos = text.indexOf(delimiter);
            if (pos != -1) {
                return text.substring(0, pos);
            }
        }
        return text;
    }

    private void clearCanvas() {
        // Black reads as background later, and drawString paints white, the only value that reads
        // as text.
        graphics.setColor(Color.black);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Releases the AWT graphics context bound to the canvas.
     */
    public void dispose() {
        graphics.dispose();
    }

    /**
     * Holds one I420 patch of the text box: width times height luma bytes, then quarter-size U and
     * V. renderText builds it on redraw, and writeFrame copies it into the frame on every call.
     */
    class TextCache {
        ByteBuffer buffer;
        int ySize = 0;
        int bufferSize = 0;
        int width;
        int height;

        public TextCache() {

        }

        /**
         * Render text to cached frame
         */
        public void renderText(YUVFrame frame, int left, int top, int height, int right, int bottom, int startX, int startY, int endX, Raster raster, byte[] background, byte[] textColour, boolean redraw) {
            // The patch size is the box rounded up to even dimensions so each chroma byte covers a
            // full 2x2 block, e.g. a 33x21 box gives a 34x22 patch.
            int[] sample = new int[3];

            //allocate new frame if needed
            allocate(ceilEven(right - left), ceilEven(bottom - top));

            //text start row relative to cached frame
            int textTop = startY - top;
            // textTop is startY in patch coordinates. Rows up to it are background; after it come
            // canvas rows from y0, as in blendTextSolid.
            int y0 = image.getHeight() - height;

            //fill canvas
            for (int i = 0; i < this.height; i++) {

                //before text row
                if (i <= textTop) {
                    for (int j = 0; j < this.width; j++) {
                        //paint background
                        putPixel(j, i, background);
                    }
                    continue;
                }

                if (y0 >= image.getHeight()) {
                    //after last raster row
                    for (int j = 0; j < this.width; j++) {
                        //paint background
                        putPixel(j, i, background);
                    }
                } else {
                    //text row
                    int x0 = 0;
                    // Text spans patch columns from startX - left up to, but not including, endX -
                    // left.
                    for (int j = 0; j < this.width; j++) {
                        //paint background
                        if (j < startX - left || j >= endX - left) {
                            //before or after text
                            putPixel(j, i, background);
                        } else {
                            //text
                            raster.getPixel(x0, y0, sample);
                            if (sample[0] == 255) {
                                putPixel(j, i, textColour);
                            } else {
                                putPixel(j, i, background);
                            }
                            x0++;
                        }
                    }
                    y0++;
                }
            }
        }

        /**
         * y is floored to even so patch rows line up with the frame's chroma rows, e.g. 21 becomes
         * 20. Each patch row copies one luma row, while chroma is copied on even rows and its
         * offsets advance after odd rows, so rows 0 and 1 share chroma row 0.
         */
        public void writeFrame(YUVFrame frame, int x, int y) {
            y = floorEven(y);

            int ySize = frame.getHeight() * frame.getWidth();
            int yOffset = y * frame.getWidth() + x;
            int uOffset = y/2 * (frame.getWidth() / 2) + x / 2 + ySize;
            int vOffset = y/2 * (frame.getWidth() / 2) + x / 2 + ySize + ySize / 4;

            int fw = frame.getWidth();
            int uvfw = frame.getWidth() / 2;

            int bufYOffset = 0;
            int bufUOffset = this.ySize;
            int bufVOffset = this.ySize + this.ySize / 4;

            int bufYWidth = width;
            int bufUVWidth = width / 2;

            for (int h = 0; h < this.height; h++) {
                boolean even = h % 2 == 0;
                copyPlanes(frame, yOffset, uOffset, vOffset, bufYOffset, bufUOffset, bufVOffset, h % 2 == 0);

                yOffset += fw;
                bufYOffset += bufYWidth;

                //advance u & v offsets after odd rows
                if (!even) {
                    uOffset += uvfw;
                    vOffset += uvfw;

                    bufUOffset += bufUVWidth;
                    bufVOffset += bufUVWidth;
                }
            }
        }

        /**
         * Odd positive values drop by one, e.g. 21 to 20. For a negative odd value the remainder
         * is -1, so it is returned unchanged.
         */
        private int floorEven(int v) {
            return v % 2 > 0 ? v - 1 : v;
        }

        /**
         * Odd positive values rise by one, e.g. 33 to 34; negative odd values are returned
         * unchanged.
         */
        private int ceilEven(int v) {
            return v % 2 > 0 ? v + 1 : v;
        }

        /**
         * Reallocate buffers to fit YUV data for specified width and height
         */
        private void allocate(int width, int height) {
            //get frame size (yuv420)
            int size = frameSize(width, height);
            // A new buffer is made only when the total byte size changes, and width, height and
            // ySize are updated together with it.
            if (buffer == null || size != bufferSize) {
                buffer = ByteBuffer.allocateDirect(size);
                ySize = width * height;
                bufferSize = size;
                this.width = width;
                this.height = height;
            }
        }

        /**
         * Luma bytes plus half as many chroma bytes, e.g. 34x22 gives 748 + 374 = 1122.
         */
        private int frameSize(int width, int height) {
            int ySize = width * height;
            int uSize = ySize / 2;
            int frameSize = ySize + uSize;
            return frameSize;
        }

        /**
         * Absolute puts leave the buffer position untouched. U and V indices are at quarter
         * resolution, so all four pixels of a 2x2 block write the same chroma byte, and the last
         * write wins.
         */
        private void putPixel(int x, int y, byte[] yuv) {
            if (x > width || y > height || yuv.length != 3) {
                return;
            }
            buffer.put(y * width + x, (byte)(yuv[0] & 0xFF));
            buffer.put(y/2 * (width / 2) + x / 2 + ySize, (byte)(yuv[1] & 0xFF));
            buffer.put(y/2 * (width / 2) + x / 2 + ySize + ySize / 4, (byte)(yuv[2] & 0xFF));
        }

        private void putFramePixel(int x, int y, YUVFrame frame, int cacheX, int cacheY) {
            int ySize = frame.getHeight() * frame.getWidth();

            int uOffset = y/2 * (frame.getWidth() / 2) + x / 2 + ySize;
            int vOffset = y/2 * (frame.getWidth() / 2) + x / 2 + ySize + ySize / 4;

            copyPlanes(frame,
                    y * frame.getWidth() + x, uOffset,
                    vOffset,
                    cacheY * width + cacheX,
                    cacheY/2 * (width/2) + cacheX / 2 + this.ySize,
                    cacheY/2 * (width/2) + cacheX / 2 + this.ySize + this.ySize / 4,
                    cacheY % 2 == 0);
        }

        /**
         * Slices width bytes of luma from the patch using limit and position, plus width/2 bytes
         * each of U and V when copyUV is set, and puts them at the given frame offsets. It leaves
         * the frame position at 0 and the patch at position 0 with full limit, so every call
         * starts from the same state.
         */
        private void copyPlanes(YUVFrame frame, int fOffsetY, int fOffsetU, int fOffsetV, int bufOffsetY, int bufOffsetU, int bufOffsetV, boolean copyUV) {
            frame.getData().position(fOffsetY);
            buffer.limit(bufOffsetY + width);
            buffer.position(bufOffsetY);
            frame.getData().put(buffer);
            if (copyUV) {
                frame.getData().position(fOffsetU);
                buffer.limit(bufOffsetU + width / 2);
                buffer.position(bufOffsetU);
                frame.getData().put(buffer);

                frame.getData().position(fOffsetV);
                buffer.limit(bufOffsetV + width / 2);
                buffer.position(bufOffsetV);
                frame.getData().put(buffer);
            }
            frame.getData().position(0);
            buffer.limit(bufferSize);
            buffer.position(0);
        }

    }
}
