/*
 * Renders a text label into a private grayscale AWT image and copies it into planar YUV frames as
 * a box of background colour, with the text colour wherever a rendered glyph pixel is full white.
 * writeText measures the text with the current font and places the box with TextPlacement. It
 * redraws the raster only when the text, font or frame position changed since the last call, then
 * passes the box to one of four copy paths chosen by background opacity and the bulk-write
 * settings. Autoscaling callers run fitScale, then scaleFont, then applyFont before writeText,
 * because applyFont decides whether the next write must redraw. The raster, the last-drawn state
 * and the copy buffers are shared state guarded by lock.
 */
package com.norvanix.media.mixer.streams;

import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.media.mixerimpl.session.VerticalAlignment;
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

/**
 * Draws text on YUV frames. Supports text autoscale.
 * Uses AWT Graphics components
 */
public class TextOverlay {
    private static final Logger log = LoggerFactory.getLogger(TextOverlay.class);
    /**
     * Guards the raster, the last-drawn text and position, and the copy buffers inside writeText,
     * which is also synchronized on the instance.
     */
    private final Object lock = new Object();
    /**
     * Rows removed from the top of the font's ascent-plus-descent box when the text height is
     * computed, so that many top rows of the raster are never copied.
     */
    private final int textCutTop;
    private final int textPaddingLeft;
    private final int textPaddingRight;
    private final int textPaddingTop;
    private final int textPaddingBottom;
    /**
     * Distance the box is moved outside the frame for external alignments; writeText also adds it
     * to the bottom bound when externalAlign is set.
     */
    private final int outsideFramePadding;
    /**
     * Taken from the configured alignment, not from the align passed to writeText, so
     * TextPlacement's top clamp follows the configuration.
     */
    private final boolean externalAlign;
    private final boolean displayStreamName;
    private final boolean autoscale;
    private final int minimalFontSize;
    private final String fontName;
    /**
     * Three bytes in Y, U, V order, written as-is for every text pixel.
     */
    private byte[] textColour;
    private byte[] backgroundColour;
    /**
     * Fraction from 0 to 1 made from a configured percentage; only exactly 1.0 selects the opaque
     * copy paths.
     */
    private float backgroundOpacity;
    private final boolean displayRoom;
    private final String delimiter = Settings.MIXER_AUTO_CREATE_DELIMITER.getValue();
    private final boolean bulkWrite;
    private final boolean bulkWriteWithBuffer;
    /**
     * Text raster: the string is drawn in white on black, and the copy loops treat only value 255
     * as text.
     */
    private final BufferedImage image;
    private final Graphics2D graphics;
    /**
     * Unscaled font built from the constructor size; fitScale measures against it and scaleFont
     * derives every scaled font from it, so repeated scaling never compounds.
     */
    private final Font baseFont;
    private SourceType mode = SourceType.VIDEO;
    private Font currentFont;
    private String lastText = null;
    /**
     * Starts true so the first writeText redraws; only applyFont sets it false.
     */
    private boolean fontChanged = true;
    private boolean drawn = false;
    /**
     * Keeps the last composed patch so that, with buffered bulk writes, an unchanged label is
     * copied into each new frame without being rebuilt.
     */
    private BulkWriter bulkWriter = new BulkWriter();
    private int lastX, lastY;
    //  text planes
    ByteBuffer yBuffer = null;
    ByteBuffer uBuffer = null;
    ByteBuffer vBuffer = null;

    /**
     * Sizes the raster to w by h, which caps how much text can be drawn, and uses size as the base
     * point size. Colours fall back to the settings' defaults when the configured values cannot be
     * parsed.
     */
    public TextOverlay(int w, int h, int size, MixerConfig config) {
        textCutTop = config.getMixerTextCutTop();
        textPaddingLeft = config.getMixerTextPaddingLeft();
        textPaddingRight = config.getMixerTextPaddingRight();
        textPaddingTop = config.getMixerTextPaddingTop();
        textPaddingBottom = config.getMixerTextPaddingBottom();
        displayStreamName = config.isMixerDisplayStreamName();
        autoscale = config.isMixerTextAutoscale();
        minimalFontSize = config.getMixerMinimalFontSize();
        fontName = config.getMixerTextFont();
        externalAlign = TextAlign.isExternal(config.getMixerTextAlign());
        outsideFramePadding = config.getMixerTextOutsideFramePadding();
        textColour = YuvColorUtils.parseRgbToYuv(config.getMixerTextColour(), Settings.MIXER_TEXT_COLOUR.getDefaultValue());
        backgroundColour = YuvColorUtils.parseRgbToYuv(config.getMixerTextBackgroundColour(), Settings.MIXER_TEXT_BACKGROUND_COLOUR.getDefaultValue());
        // Example: a configured opacity of 75 becomes 0.75, which routes moveText to blending.
        backgroundOpacity = (float) config.getMixerTextBackgroundOpacity()/100;
        //room name may be hidden only when mixer auto start is enabled
        displayRoom = config.isMixerTextDisplayRoom() || !Settings.MIXER_AUTO_START.getValue();
        bulkWrite = config.isMixerTextBulkWrite();
        bulkWriteWithBuffer = config.isMixerTextBulkWriteWithBuffer();
        Font font = new Font(fontName, Font.PLAIN, size);
        //we need only a slot for grayscale
        image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        graphics = image.createGraphics();
        baseFont = font;
        graphics.setFont(font);
        currentFont = baseFont;
        // scaleFont only rescales when the base size is strictly above the minimum, so an equal
        // size also stays unscaled.
        if (autoscale && baseFont.getSize() < minimalFontSize) {
            log.warn("Default font size is less than minimal. Autoscaling won't change font size");
        }
        // The raster starts black so that, before the first draw, no pixel reads as text.
        clearBackground();
    }

    public SourceType getMode() {
        return mode;
    }

    public void setMode(SourceType newMode) {
        mode = newMode;
    }

    /**
     * Returns the largest factor, capped at 1, that fits the trimmed text in the smaller of the
     * given and raster sizes minus padding. Example: w 200, raster width 320, padding 5 and 5
     * leave 190; a 380-pixel-wide string gives 0.5, and the result is the smaller of that and the
     * height factor.
     */
    public double fitScale(String text, int w, int h) {
        text = trimAtDelimiter(text);
        Rectangle2D bounds = baseFont.getStringBounds(text, graphics.getFontRenderContext());
        double scaleW = Math.min(w, image.getWidth()) - textPaddingLeft - textPaddingRight;
        scaleW = Math.min(scaleW / bounds.getWidth(), 1d);
        double scaleH = Math.min(h, image.getHeight()) - textPaddingTop - textPaddingBottom;
        scaleH = Math.min(scaleH / bounds.getHeight(), 1d);
        return Math.min(scaleW, scaleH);
    }

    /**
     * Must be called before writeText for autoscaling to take effect, since writeText measures
     * with the graphics font. Passing the current font clears fontChanged, so a later write may
     * skip the redraw; with autoscale off the font is never changed and the flag is only cleared.
     */
    public void applyFont(Font font) {
        if (autoscale && !currentFont.equals(font)) {
            if (log.isDebugEnabled()) {
                log.debug("Changing font size to " + font.getSize());
            }
            graphics.setFont(font);
            currentFont = font;
            fontChanged = true;
        } else {
            fontChanged = false;
        }
    }

    /**
     * Example: base 24, scale 0.5 gives floor(12.0) = 12; with a minimum of 14 it becomes 14. A
     * scale of exactly 1, autoscale off or a base at or below the minimum returns baseFont itself.
     */
    public Font scaleFont(double scale) {
        Font result = baseFont;
        if (autoscale && scale != 1 && baseFont.getSize() > minimalFontSize) {
            int fontSize = (int) Math.floor(scale * baseFont.getSize2D());
            if (fontSize < minimalFontSize) {
                fontSize = minimalFontSize;
            }
            result = new Font(baseFont.getName(), baseFont.getStyle(), fontSize);
        }
        return result;
    }

    /**
     * Computes the overlay box from the current font metrics and paddings, places it in the target
     * region, redraws the raster if needed and copies the box into the frame. frameLeft, frameTop,
     * frameW and frameH give the region in frame pixels; padding is an extra inset from its edges.
     */
    public synchronized void writeText(YUVFrame frame, String text, int frameLeft, int frameTop, int frameW, int frameH, TextAlign align, int padding) {
        if (log.isDebugEnabled()) {
            log.debug("Write text " + text + " frame size " + frameW + "x" + frameH);
        }
        // With stream names disabled or no text, the frame is left untouched and the last-drawn
        // state is kept.
        if (!displayStreamName) {
            return;
        }
        if (text == null) {
            return;
        }
        // Trimming happens before measuring, so the width and the redraw check both use the
        // shortened text.
        text = trimAtDelimiter(text);
        FontMetrics metrics = graphics.getFontMetrics();
        //baseline position of the text in the image
        int textX = 0;
        // The baseline sits one max-descent above the raster bottom, so the glyph box fills the
        // bottom rows and the copy loops start at image height minus textH.
        int textY = (image.getHeight() - metrics.getMaxDescent());
        // Example: ascent 14, descent 4, cut 2 gives 16 rows, unless the raster or frame is
        // shorter; with a 40-row raster the copy reads raster rows 24 to 39.
        int textH = Math.min(metrics.getMaxAscent() + metrics.getMaxDescent() - textCutTop, Math.min(image.getHeight(), frameH));
        // The string width is clamped to the raster and frame widths before both side paddings are
        // added.
        int textW = Math.min(metrics.stringWidth(text), Math.min(image.getWidth(), frameW)) + textPaddingLeft + textPaddingRight;
        int overlayH = textH + textPaddingTop + textPaddingBottom;
        TextPlacement placement = new TextPlacement(frameLeft, frameTop, frameW, frameH, textW, overlayH, align, padding, textPaddingLeft);
        synchronized (lock) {
            // Right edge of the copied area: the nearest of the inset region edge, the box's right
            // edge, and the raster width measured from the box's left edge.
            int maxX = Math.min(Math.min(frameLeft + frameW - textPaddingRight - padding, placement.left + textW), placement.left + image.getWidth());
            // Bottom edge chosen the same way; for external alignment the region bound is extended
            // by outsideFramePadding so a box below the frame is not cut off.
            int maxY = Math.min(Math.min(frameTop + frameH - textPaddingTop - padding + (externalAlign ? outsideFramePadding : 0), placement.top + overlayH), placement.top + image.getHeight());
            // Decided before the raster is cleared, because clearing and drawing again must happen
            // only on a change.
            boolean fill = needsRedraw(text, frameLeft, frameTop);
            if (fill) {
                clearBackground();
                graphics.setColor(Color.white);
                // Drawn at x 0, so raster column 0 lines up with the left text padding of the box.
                graphics.drawString(text, textX, textY);
                drawn = true;
            }
            int textTop = placement.top + textPaddingTop;
            int textLeft = placement.left + textPaddingLeft;
            int textRight = placement.left + textW - textPaddingRight;
            // Passes the box's top-left, the text height, the right and bottom bounds, and the
            // text area's left, top and right edges; fill tells the copy paths whether the raster
            // changed.
            moveText(frame, placement.left, placement.top, textH, maxX, maxY, textLeft, textTop, textRight, fill);
            // Stored after every copy so the next call can compare against this text and region
            // position.
            lastText = text;
            lastX = frameLeft;
            lastY = frameTop;
        }
    }

    /**
     * Compares parameters with previous parameters to decide if text raster should be regenerated
     *
     * @param text current text
     * @param x    current x position
     * @param y    current y position
     * @return true if overlay should be redrawn
     */
    private boolean needsRedraw(String text, int x, int y) {
        // Any of a first call, a font change, new text or a moved region forces a redraw; lastText
        // is null only before the first draw, when drawn is already false.
        return !drawn || fontChanged || !text.equals(lastText) || x != lastX || y != lastY;
    }

    /**
     * Moves text to YUV frame
     * @param frame target frame
     * @param tX target left
     * @param tY target top
     * @param frameH text height
     * @param frameW text frame right bound
     * @param maxY text frame bottom bound
     * @param offsetX text left
     * @param offsetY text top
     * @param textW text right bound
     * @param changed true if text overlay was redrawn
     */
    private void moveText(YUVFrame frame, int tX, int tY, int frameH, int frameW, int maxY, int offsetX, int offsetY, int textW, boolean changed) {
        if (log.isDebugEnabled()) {
            log.debug("move text to canvas: " + tX + " " + tY + " " + frameH + " " + frameW + " " + maxY + " " + offsetX + " " + offsetY + " " + textW);
        }
        // Exact float comparison: any opacity below 1 blends against the frame. Opaque output goes
        // through the buffered bulk writer, the row-buffer writer or per-pixel writes, depending
        // on the two bulk flags.
        if (backgroundOpacity == 1.0f) {
            if (bulkWrite) {
                if (bulkWriteWithBuffer) {
                    if (changed) {
                        // The patch is rebuilt only when the raster changed, but it is flushed
                        // every call because each frame is a fresh target.
                        bulkWriter.writeBulk(frame, tX, tY, frameH, frameW, maxY, offsetX, offsetY, textW, image.getTile(0,0), backgroundColour, textColour, changed);
                    }
                    bulkWriter.flushBuffer(frame, tX, tY);
                } else {
                    overlayFrame(frame, tX, tY, frameH, frameW, maxY, offsetX, offsetY, textW, image.getTile(0,0), backgroundColour, textColour, changed);
                }
            } else {
                overlayPixels(frame, tX, tY, frameH, frameW, maxY, offsetX, offsetY, textW, image.getTile(0,0), backgroundColour, textColour, backgroundOpacity);
            }
        } else {
            // Blending depends on the frame's current pixels, so nothing can be cached and every
            // pixel is read and written each call.
            blendPixels(frame, tX, tY, frameH, frameW, maxY, offsetX, offsetY, textW, image.getTile(0,0), backgroundColour, textColour, backgroundOpacity);
        }
    }

    /**
     * Walks the box row by row: rows above the text area and rows below the raster get blended
     * background, and text rows map frame columns from offsetX onward to raster columns from 0.
     * Text pixels are written opaque; only the background is blended.
     */
    private void blendPixels(YUVFrame t, int tX, int tY, int frameH, int frameW, int maxY, int offsetX, int offsetY, int textW, Raster raster, byte[] background, byte[] text, float opacity) {
        int[] pixel = new int[3];
        int row = image.getHeight() - frameH;
        //row
        for (int y = tY; y < maxY; y++) {
            // The row at offsetY itself is still background, so text starts one row below it.
            if ( y <= offsetY) {
                for (int x = tX; x < frameW; x++) {
                    t.writePixel(x, y, YuvColorUtils.blendYuv(t.readPixel(x, y), background, opacity));
                }
            } else if (row >= image.getHeight()) {
                for (int x = tX; x < frameW; x++) {
                    t.writePixel(x, y, YuvColorUtils.blendYuv(t.readPixel(x, y), background, opacity));
                }
            } else {
                int col = 0;
                //column
                for (int x = tX; x < frameW; x++) {
                    byte[] testData = t.readPixel(x, y);
                    if (x < offsetX) {
                        t.writePixel(x, y, YuvColorUtils.blendYuv(testData, background, opacity));
                    } else if (x >= textW) {
                        t.writePixel(x, y, YuvColorUtils.blendYuv(testData, background, opacity));
                    } else {
                        //do not rewrite existing pixels
                        raster.getPixel(col, row, pixel);
                        // Only a full-white raster pixel counts as text; any other value leaves
                        // the blended background.
                        t.writePixel(x, y, (pixel[0] == 255 ? text : YuvColorUtils.blendYuv(testData, background, opacity)));
                        col++;
                    }
                }
                row++;
            }
        }
    }

    /**
     * Ensures capacity of intermediate buffers. Allocates buffers and fills them with text overlay colors
     * @param w buffer width
     * @param c colour to fill buffers with
     * @param changed true if buffers should be refilled
     */
    private void ensureBuffers(int w, byte[] c, boolean changed) {
        // Buffers are dropped only on a raster change with a different width, and they are filled
        // with the colour only when allocated, so a later call with a different colour but the
        // same width keeps the old bytes.
        if (changed) {
            if (yBuffer != null && yBuffer.capacity() != w) {
                yBuffer = null;
                uBuffer = null;
                vBuffer = null;
            }
        }
        // Chroma width rounds up: a 101-pixel row needs 51 U and 51 V bytes.
        int uvw = (int) Math.ceil((double) w / 2);
        if (yBuffer == null) {
            yBuffer = ByteBuffer.allocateDirect(w);
            for (int i = 0; i < w; i++) {
                yBuffer.put(c[0]);
            }
            yBuffer.position(0);
        }
        if (uBuffer == null) {
            uBuffer = ByteBuffer.allocateDirect(uvw);
            for (int i = 0; i < uvw; i++) {
                uBuffer.put(c[1]);
            }
            uBuffer.position(0);
        }
        if (vBuffer == null) {
            vBuffer = ByteBuffer.allocateDirect(uvw);
            for (int i = 0; i < uvw; i++) {
                vBuffer.put(c[2]);
            }
            vBuffer.position(0);
        }
    }

    /**
     * Fills image row with text overlay colors
     * @param x row left position
     * @param y row y position
     * @param t image to draw on
     */
    private void paintPlanes(int x, int y, YUVFrame t) {
        // Indexes a 4:2:0 planar layout: Y plane first, then a quarter-size U plane, then V.
        // Example 640x480 at x 10, y 20: size 307200, Y at 12810, U at 310405, V at 387205. Every
        // row rewrites its chroma row, so two adjacent rows write the same U and V bytes.
        int size = t.getHeight() * t.getWidth();
        int yIdx = (y * t.getWidth()) + x;
        int uIdx = (y / 2 * (t.getWidth() / 2)) + (x / 2) + size;
        int vIdx = (y / 2 * (t.getWidth() / 2)) + (x / 2) + size + size / 4;
        int p = t.getData().position();
        t.getData().position(yIdx);
        // Duplicates give the frame a view with its own position, so the row buffers stay at
        // position 0 and can be reused for every row.
        t.getData().put(yBuffer.duplicate());
        t.getData().position(uIdx);
        t.getData().put(uBuffer.duplicate());
        t.getData().position(vIdx);
        t.getData().put(vBuffer.duplicate());
        //reset position
        t.getData().position(p);
    }

    /**
     * Individually draws overlay pixels
     * @param t image to draw on
     * @param tX target left
     * @param tY target top
     * @param frameH text height
     * @param frameW text frame right bound
     * @param maxY text frame bottom bound
     * @param offsetX text left
     * @param offsetY text top
     * @param textW text right bound
     * @param raster text image raster
     * @param background background colour
     * @param text text colour
     * @param opacity background opacity
     */
    private void overlayPixels(YUVFrame t, int tX, int tY, int frameH, int frameW, int maxY, int offsetX, int offsetY, int textW, Raster raster, byte[] background, byte[] text, float opacity) {
        // Same walk as blendPixels, but writes the background and text colours opaque, ignoring
        // opacity and the frame's current content.
        int[] pixel = new int[3];
        int row = image.getHeight() - frameH;
        //row
        for (int y = tY; y < maxY; y++) {
            if (y <= offsetY) {
                for (int x = tX; x < frameW; x++) {
                    t.writePixel(x, y, background);
                }
            } else if (row >= image.getHeight()) {
                for (int x = tX; x < frameW; x++) {
                    t.writePixel(x, y, background);
                }
            } else {
                int col = 0;
                //column
                for (int x = tX; x < frameW; x++) {
                    if (x < offsetX) {
                        t.writePixel(x, y, background);
                    } else if (x >= textW) {
                        t.writePixel(x, y, background);
                    } else {
                        //do not rewrite existing pixels
                        raster.getPixel(col, row, pixel);
                        t.writePixel(x, y, (pixel[0] == 255 ? text : background));
                        col++;
                    }
                }
                row++;
            }
        }
    }

    /**
     * Writes background rows in bulk from prefilled buffers, text rows pixel by pixel
     * @param t image to draw on
     * @param tX target left
     * @param tY target top
     * @param frameH text height
     * @param frameW text frame right bound
     * @param maxY text frame bottom bound
     * @param offsetX text left
     * @param offsetY text top
     * @param textW text right bound
     * @param raster text image raster
     * @param background background colour
     * @param text text colour
     * @param changed true if redraw is needed
     */
    private void overlayFrame(YUVFrame t, int tX, int tY, int frameH, int frameW, int maxY, int offsetX, int offsetY, int textW, Raster raster, byte[] background, byte[] text, boolean changed) {
        // Same walk as overlayPixels, except that whole background rows are copied from the
        // prefilled row buffers instead of pixel by pixel.
        int[] pixel = new int[3];
        // frameW here is the right bound, so the buffer width is the box width from tX.
        ensureBuffers(frameW - tX, background, changed);

        int row = image.getHeight() - frameH;
        //row
        for (int y = tY; y < maxY; y++) {
            if (y <= offsetY) {
                paintPlanes(tX, y, t);
            } else if (row >= image.getHeight()) {
                paintPlanes(tX, y, t);
            } else {
                int col = 0;
                //column
                for (int x = tX; x < frameW; x++) {
                    if (x < offsetX) {
                        t.writePixel(x, y, background);
                    } else if (x >= textW) {
                        t.writePixel(x, y, background);
                    } else {
                        //do not rewrite existing pixels
                        raster.getPixel(col, row, pixel);
                        t.writePixel(x, y, (pixel[0] == 255 ? text : background));
                        col++;
                    }
                }
                row++;
            }
        }
    }

    /**
     * Only when the room is hidden: text of the form name, delimiter, room keeps just the name;
     * text without the delimiter is returned unchanged.
     */
    private String trimAtDelimiter(String text) {
        if (!displayRoom) {
            int i = text.indexOf(delimiter);
            if (i != -1) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    private void clearBackground() {
        graphics.setColor(Color.black);
        // Fills the whole raster black so no earlier glyph pixels survive into the next draw.
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Releases the graphics context; writeText draws through it, so no writes should follow.
     */
    public void dispose() {
        graphics.dispose();
    }

    /**
     * Computes the frame coordinates of the box's top-left for a given alignment and region, then
     * pulls it back inside where it would start left of or above the region.
     */
    class TextPlacement {
        //calculated position should not interfere with frame boundaries
        private static final int OFFSET = 2;
        /**
         * Top-left of the box in frame pixels; the region's right and bottom edges are only
         * enforced later by writeText's bounds.
         */
        int left, top;

        public TextPlacement(int canvasLeft, int canvasTop, int canvasW, int canvasH, int textW, int textH, TextAlign align, int padding, int textPaddingLeft) {
            // Switching on a null align throws NullPointerException.
            switch (align) {
                case TOP_LEFT: {
                    left = canvasLeft + padding + OFFSET;
                    top = canvasTop + padding + OFFSET;
                    break;
                }
                case TOP_CENTER: {
                    // Centering uses integer halves: region 100 wide at 0 with a 41-wide box gives
                    // 50 - 20 = 30.
                    left = canvasLeft + canvasW / 2 - (int) Math.floor(textW / 2d);
                    top = canvasTop + padding + OFFSET;
                    break;
                }
                case EXTERNAL_TOP_CENTER: {
                    left = canvasLeft + canvasW / 2 - (int) Math.floor(textW / 2d);
                    // Example: outsideFramePadding 30, padding 0, region top 100: 2 * 30 / 10 = 6
                    // in integer math, so top is 100 + 6 - 30 = 76, above the region.
                    top = canvasTop + padding + OFFSET * outsideFramePadding / 10 - outsideFramePadding;
                    break;
                }
                case TOP_RIGHT: {
                    left = canvasLeft + canvasW - textW - padding - OFFSET;
                    top = canvasTop + padding + OFFSET;
                    break;
                }
                case CENTER: {
                    left = canvasLeft + canvasW / 2 - (int) Math.floor(textW / 2d);
                    top = canvasTop + canvasH / 2 - (int) Math.floor(textH / 2d);
                    break;
                }
                case BOTTOM_LEFT: {
                    left = canvasLeft + padding + OFFSET;
                    top = canvasTop + canvasH - textH - padding - OFFSET;
                    break;
                }
                case BOTTOM_CENTER: {
                    left = canvasLeft + canvasW / 2 - (int) Math.floor(textW / 2d);
                    top = canvasTop + canvasH - textH - padding - OFFSET;
                    break;
                }
                case EXTERNAL_BOTTOM_CENTER: {
                    left = canvasLeft + canvasW / 2 - (int) Math.floor(textW / 2d);
                    // Mirrors the top case: the box bottom is moved outsideFramePadding below the
                    // region bottom, less the scaled offset.
                    top = canvasTop + canvasH - textH - padding - OFFSET * outsideFramePadding / 10 + outsideFramePadding;
                    break;
                }
                case BOTTOM_RIGHT: {
                    left = canvasLeft + canvasW - textW - padding - OFFSET;
                    top = canvasTop + canvasH - textH - padding - OFFSET;
                    break;
                }
            }
            // A box wider than the region would start left of it; it then starts at the padded
            // left edge instead of being centered.
            if (left < canvasLeft) {
                left = canvasLeft + padding + textPaddingLeft;
            }
            // With external alignment a box may start up to outsideFramePadding above the region;
            // only boxes higher than that are pulled to the padded top.
            if (externalAlign) {
                if (top + outsideFramePadding < canvasTop) {
                    top = canvasTop + padding;
                }
            } else {
                if (top < canvasTop) {
                    top = canvasTop + padding;
                }
            }
        }
    }

    public enum SourceType {
        AUDIO,
        AUDIO_DESKTOP,
        VIDEO,
        VIDEO_DESKTOP
    }

    public enum TextAlign {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        CENTER,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT,
        EXTERNAL_TOP_CENTER, EXTERNAL_BOTTOM_CENTER;

        /**
         * Maps each external alignment to its in-frame centered twin; all others, and null, are
         * returned as given.
         */
        public static TextAlign toNonExternal(TextAlign from) {
            if (TextAlign.EXTERNAL_BOTTOM_CENTER.equals(from)) {
                return TextAlign.BOTTOM_CENTER;
            } else if (TextAlign.EXTERNAL_TOP_CENTER.equals(from)) {
                return TextAlign.TOP_CENTER;
            } else {
                return from;
            }
        }
        /**
         * True if text alignment is set outside of the frame
         * @return true if external alignment is selected
         */
        public static boolean isExternal(TextAlign align) {
            // Null gives false.
            return TextAlign.EXTERNAL_BOTTOM_CENTER.equals(align) || TextAlign.EXTERNAL_TOP_CENTER.equals(align);
        }

        /**
         * Side of the frame that an external alignment puts the text on; NO for the others.
         */
        public static VerticalAlignment toOutsideFrame(TextAlign align) {
            if (TextAlign.EXTERNAL_TOP_CENTER.equals(align)) {
                return VerticalAlignment.TOP;
            } else if (TextAlign.EXTERNAL_BOTTOM_CENTER.equals(align)) {
                return VerticalAlignment.BOTTOM;
            } else {
                return VerticalAlignment.NO;
            }
        }

        /**
         * True if text alignment is centered
         * @return true for centered alignment
         */
        public static boolean isCentered(TextAlign align) {
            return TextAlign.EXTERNAL_BOTTOM_CENTER.equals(align) ||
                    TextAlign.EXTERNAL_TOP_CENTER.equals(align) ||
                    TextAlign.TOP_CENTER.equals(align) ||
                    TextAlign.CENTER.equals(align) ||
                    TextAlign.BOTTOM_CENTER.equals(align);
        }

        /**
         * Converts align to centered align
         * @param from align
         * @return align to centered from TOP_RIGHT, TOP_LEFT, BOTTOM_LEFT or BOTTOM_RIGHT, align itself if it's already one of centered aligns
         */
        public static TextAlign toCentered(TextAlign from) {
            // Corner alignments collapse to the centered one on the same side; CENTER, the
            // centered and external values, and null pass through.
            if (TextAlign.TOP_LEFT.equals(from) || TextAlign.TOP_RIGHT.equals(from)) {
                return TextAlign.TOP_CENTER;
            } else if (TextAlign.BOTTOM_LEFT.equals(from) || TextAlign.BOTTOM_RIGHT.equals(from)) {
                return TextAlign.BOTTOM_CENTER;
            } else {
                return from;
            }
        }
    }

    /**
     * Holds one composed overlay patch in the same 4:2:0 planar layout as the frame, with even
     * width and height so each 2x2 block has its own chroma byte, and copies it into frames row by
     * row.
     */
    class BulkWriter {
        ByteBuffer buffer;
        /**
         * Byte count of the patch's Y plane; the U plane starts here and the V plane a quarter of
         * it further.
         */
        int lumaSize = 0;
        int bufferSize = 0;
        int width;
        int height;

        /**
         * Calculates content and writes to buffer
         *
         * @param t         frame
         * @param tX        target left
         * @param tY        target top
         * @param frameH    text height
         * @param frameW    text frame right bound
         * @param maxY      text frame bottom bound
         * @param offsetX   text left
         * @param offsetY   text top
         * @param textW     text right bound
         * @param raster    text image raster
         * @param background background colour
         * @param text      text colour
         * @param changed   true if text raster was redrawn
         */
        public void writeBulk(YUVFrame t, int tX, int tY, int frameH, int frameW, int maxY, int offsetX, int offsetY, int textW, Raster raster, byte[] background, byte[] text, boolean changed) {
            // Composes the patch in coordinates relative to tX and tY, with the same row and
            // column rules as overlayPixels.
            int[] pixel = new int[3];
            // Example: a 101-wide, 37-high box gives a 102 by 38 buffer; the extra column and row
            // are filled with background.
            allocate(ceilEven(frameW - tX), ceilEven(maxY - tY));

            // Text-area top relative to the patch; rows down to and including it are background.
            int row = offsetY - tY;
            int rasterRow = image.getHeight() - frameH;
            //row
            for (int y = 0; y < height; y++) {
                if ( y <= row) {
                    for (int x = 0; x < width; x++) {
                        putPixel(x, y, background);
                    }
                } else if (rasterRow >= image.getHeight()) {
                    for (int x = 0; x < width; x++) {
                        putPixel(x, y, background);
                    }
                } else {
                    int col = 0;
                    //column
                    for (int x = 0; x < width; x++) {
                        // Text-area edges converted to patch columns by subtracting tX.
                        if (x < offsetX - tX || x >= textW - tX) {
                            putPixel(x, y, background);
                        } else {
                            //do not rewrite existing pixels
                            raster.getPixel(col, rasterRow, pixel);
                            putPixel(x, y, (pixel[0] == 255 ? text : background));
                            col++;
                        }
                    }
                    rasterRow++;
                }
            }
        }

        /**
         * Writes buffer to frame
         *
         * @param t     frame
         * @param tX    target left
         * @param tY    target top
         */
        public void flushBuffer(YUVFrame t, int tX, int tY) {
            // Rounds the target row down to even so patch row 0 aligns with the start of a chroma
            // row; for example, 37 becomes 36, and the patch lands one row higher.
            tY = floorEven(tY);
            int size = t.getHeight() * t.getWidth();
            int yIdx = (tY * t.getWidth()) + tX;
            int uIdx = (tY / 2 * (t.getWidth() / 2)) + (tX / 2) + size;
            int vIdx = (tY / 2 * (t.getWidth() / 2)) + (tX / 2) + size + size / 4;

            //image strides
            int imageYStride = t.getWidth();
            int imageUVStride = t.getWidth() / 2;

            //buffer strides
            int bufferYStride = 0;
            int bufferUVStride = lumaSize;
            int bufferVStride = lumaSize + lumaSize/4;
            int bufferStride = width;
            int halfStride = width /2;
            // Copies every Y row and, on even patch rows, one chroma row of each plane; chroma
            // offsets advance after each odd row, so two luma rows share one chroma row.
            for (int i = 0; i < height; i++) {
                boolean evenRow = (i % 2 == 0);
                copyToFrame(t, yIdx, uIdx, vIdx, bufferYStride, bufferUVStride, bufferVStride, i % 2 == 0);

                yIdx+=imageYStride;
                bufferYStride +=bufferStride;
                if (!evenRow) {
                    uIdx += imageUVStride;
                    vIdx += imageUVStride;

                    bufferUVStride += halfStride;
                    bufferVStride += halfStride;
                }
            }
        }

        /**
         * Lowers only positive odd values; for negative odd values the remainder is negative, so
         * they are returned unchanged.
         */
        private int floorEven(int tY) {
            return tY%2>0?tY-1:tY;
        }

        /**
         * Raises only positive odd values, so an odd width gains one background column.
         */
        private int ceilEven(int x) {
            return x%2>0?x+1:x;
        }

        /**
         * Reallocates only when the total byte count differs; the previous contents are not kept.
         */
        private void allocate(int width, int height) {
            int size = bufferSize(width, height);
            if (buffer == null || size != bufferSize) {
                buffer = ByteBuffer.allocateDirect(size);
                lumaSize = width * height;
                bufferSize = size;
                this.width = width;
                this.height = height;
            }
        }

        private int bufferSize(int width, int height) {
            int lumaSize = width * height;
            // Luma plus two quarter-size chroma planes: 100x40 gives 4000 + 2000 = 6000 bytes.
            return lumaSize / 2 + lumaSize;
        }

        private void putPixel(int x, int y, byte[] pixel) {
            // Pixels whose length is not three are ignored.
            if (x > width || y > height || pixel.length != 3) {
                return;
            }
            //select plane
            buffer.put(y * width + x, (byte)(pixel[0]&0xff));
            // Each 2x2 block shares one U and V byte, so the last pixel written in the block
            // decides its chroma.
            buffer.put(y / 2 * (width / 2) + x / 2 + lumaSize, (byte)(pixel[1]&0xff));
            buffer.put(y / 2 * (width / 2) + x / 2 + lumaSize + lumaSize / 4, (byte)(pixel[2]&0xff));
        }

        /**
         * Converts a frame point and a patch point into plane offsets and copies from the patch
         * point into the frame through copyToFrame: a width-long luma run and, on even patch rows,
         * half-width chroma runs.
         */
        private void putFramePixel(int fX, int fY, YUVFrame image, int bX, int bY) {
            //image strides
            int fSize = image.getHeight() * image.getWidth();
            int fYIdx = (fY * image.getWidth()) + fX;
            int fUIdx = (fY / 2 * (image.getWidth() / 2)) + (fX / 2) + fSize;
            int fVIdx = (fY / 2 * (image.getWidth() / 2)) + (fX / 2) + fSize + fSize / 4;
            //buffer strides
            int bYIdx = bY * width + bX;
            int bUIdx = bY / 2 * (width / 2) + bX / 2 + lumaSize;
            int bVIdx = bY / 2 * (width / 2) + bX / 2 + lumaSize + lumaSize / 4;
            copyToFrame(image, fYIdx, fUIdx, fVIdx, bYIdx, bUIdx, bVIdx, bY % 2 == 0);
        }

        /**
         * Copies by slicing the patch with limit and position and bulk-putting it into the frame's
         * data. The limit is set before the position because a position beyond the current limit
         * would throw.
         */
        private void copyToFrame(YUVFrame t, int yIdx, int uIdx, int vIdx, int bufferYStride, int bufferUVStride, int bufferVStride, boolean writeUV) {
            //y
            t.getData().position(yIdx);
            buffer.limit(bufferYStride + width);
            buffer.position(bufferYStride);
            t.getData().put(buffer);
            if (writeUV) {
                //u
                t.getData().position(uIdx);
                buffer.limit(bufferUVStride + this.width / 2);
                buffer.position(bufferUVStride);
                t.getData().put(buffer);
                //v
                t.getData().position(vIdx);
                buffer.limit(bufferVStride + this.width / 2);
                buffer.position(bufferVStride);
                t.getData().put(buffer);
            }
            //reset
            t.getData().position(0);
            buffer.limit(bufferSize);
            buffer.position(0);
        }
    }
}
