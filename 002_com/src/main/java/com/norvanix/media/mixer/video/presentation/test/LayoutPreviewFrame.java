/*
 * Swing window for checking computed layouts by eye. paint outlines every layout rectangle in a
 * fresh random colour and fills the rectangles that carry a frame. Both static helpers print each
 * layout and size the window 100 pixels larger than the canvas. They move every layout point 50
 * pixels right and down so the canvas sits centred. showLayouts then keeps the window open for 100
 * seconds, while saveLayoutsImage paints the window into an image, writes it as PNG and hides it
 * after one second.
 */
package com.norvanix.media.mixer.video.presentation.test;

import com.norvanix.sdk.media.IVideoMixerLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

public class LayoutPreviewFrame extends JFrame
{
    private IVideoMixerLayout.Layout [] layouts;

    private final Random random = new Random();

    public LayoutPreviewFrame( IVideoMixerLayout.Layout[] layouts ) throws HeadlessException {
        this.layouts = layouts;
    }

    @Override
    public void paint( Graphics graphics )
    {
        super.paint(graphics);
        for(IVideoMixerLayout.Layout layout : layouts) {
            final Dimension dimension = layout.getDimension();
            final Point point = layout.getPoint();
            // Colours are picked on every repaint, so the same layouts change colour each time the
            // window is redrawn; the one colour is used for both outline and fill.
            graphics.setColor( randomColor() );
            graphics.drawRect( (int)point.getX(), (int)point.getY(), (int)dimension.getWidth(), (int)dimension.getHeight() );

            if( layout.getFrame() != null ) {
                graphics.fillRect( (int)point.getX(), (int)point.getY(), (int)dimension.getWidth(), (int)dimension.getHeight() );
            }
        }
    }

    private Color randomColor() {
        final float red = random.nextFloat();
        final float green = random.nextFloat();
        final float blue = random.nextFloat();
        return new Color(red, green, blue);
    }

    public static Dimension randomResolution() {
        // Uses a new Random on each call and picks an index in [0, SIZES.length).
        return ResolutionTable.SIZES[ new Random().nextInt( ResolutionTable.SIZES.length ) ];
    }

    public static void showLayouts( IVideoMixerLayout.Layout[] layouts, int width, int height ) throws InterruptedException {
        for(IVideoMixerLayout.Layout layout : layouts) {
            System.out.println(layout);
        }

        final LayoutPreviewFrame frame = new LayoutPreviewFrame(layouts);
        // Closing the window ends the whole JVM, not just this frame.
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        //фон
        frame.setSize( width + 100, height + 100 );

        //стандартная раскладка исходит при предположении, что палитра с позиции (0, 0), поэтому центрируем.
        for(IVideoMixerLayout.Layout layout : layouts) {
            // This relies on the Point returned by getPoint being the one paint reads later; the
            // layouts passed in are changed, not copied.
            layout.getPoint().setLocation(
                layout.getPoint().getX() + 50,
                layout.getPoint().getY() + 50
            );
        }

        frame.setVisible(true);
        // The sleep keeps the calling thread, and so the window, alive for 100 seconds.
        Thread.sleep( 100000 );
        frame.setVisible(false);
    }

    public static void saveLayoutsImage( IVideoMixerLayout.Layout[] layouts, int width, int height, String writeFilePath ) throws InterruptedException {
        for(IVideoMixerLayout.Layout layout : layouts) {
            System.out.println(layout);
        }

        final LayoutPreviewFrame frame = new LayoutPreviewFrame(layouts);
        frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

        //фон
        frame.setSize( width + 100, height + 100 );

        //стандартная раскладка исходит при предположении, что палитра с позиции (0, 0), поэтому центрируем.
        for(IVideoMixerLayout.Layout layout : layouts) {
            layout.getPoint().setLocation(
                    layout.getPoint().getX() + 50,
                    layout.getPoint().getY() + 50
            );
        }

        frame.setVisible(true);

        // The image takes the window's actual size, and paint draws the layouts straight into the
        // image's Graphics.
        final BufferedImage image = new BufferedImage( frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB );
        final Graphics g = image.getGraphics();
        frame.paint( g );
        try {
            ImageIO.write(image, "png", new File(writeFilePath));
        } catch( IOException e ) {
            // A write failure is only printed, so the method still goes on to hide the window.
            e.printStackTrace();
        }


        Thread.sleep( 1000 );
        frame.setVisible(false);
    }
}
