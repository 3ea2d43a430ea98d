/*
 * Visual check of text drawing. It writes a centred string onto a copy of the 1280x720 base
 * picture and converts the result from YUV to RGB pixel by pixel. It then shows the image in a
 * window for 100 seconds, and the test makes no assertions.
 */
package com.norvanix.media.mixer.video.presentation.test;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.mixer.video.presentation.YuvColorUtils;
import com.norvanix.media.mixerimpl.session.TextOverlay;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.Test;

public class LayoutPreviewTest {

    @Test
    public void testTextOverlay() throws InterruptedException {
        MixerConfig config = new MixerConfig();
        config.setMixerDisplayStreamName( true );

        TextOverlay overlay = new TextOverlay( 320, 80, 20, config );
        DecoderResult frame = BasePictureCache.getInstance().getBaseCopy( new DecoderVideoResolution( 1280, 720 ) );

        overlay.writeText( frame, "TEST TEXT", 0, 0, frame.getWidth(), frame.getHeight(), TextOverlay.TextPosition.CENTER, 0 );


        //Draw the image on screen
        BufferedImage image = new BufferedImage( frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB );

        // Rows are scanned in order, and each converted component must lie in 0..255, since the
        // Color constructor throws IllegalArgumentException otherwise.
        for( int y = 0; y < frame.getHeight(); y++ )
            for( int x = 0; x < frame.getWidth(); x++ ) {
                final int[] rgb = YuvColorUtils.yuvToRgb( frame.readPixel(x, y) );
                final Color color = new Color( rgb[0], rgb[1], rgb[2] );
                image.setRGB( x, y, color.getRGB() );
            }

        final JFrame jFrame = new JFrame( "VideoTextTest" );
        jFrame.setVisible(true);
        // The label is added after setVisible, so pack resizes the already visible window to the
        // image.
        jFrame.add( new JLabel( new ImageIcon( image ) ) );
        jFrame.pack();
        jFrame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        Thread.sleep( 100000 );
    }
}
