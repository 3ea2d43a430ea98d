/*
 * Checks which layout DesktopLayoutProvider picks from a MixerConfig and how it sizes tiles. Each
 * check calls update with the frames and stream names, then computeLayout for an output size. It
 * then inspects the returned Layout array, matching tiles to frames by identity.
 */
package com.norvanix.media.mixer.video.presentation.provider;

import com.norvanix.media.mixer.video.presentation.BoxSide;
import com.norvanix.media.mixer.video.presentation.CropNoPaddingGridLayout;
import com.norvanix.media.mixer.video.presentation.DesktopLayoutComputer;
import com.norvanix.media.mixer.video.presentation.DesktopPresentationLayout;
import com.norvanix.media.mixer.video.presentation.FrameState;
import com.norvanix.media.mixer.video.presentation.test.BlankFrame;
import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Dimension;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DesktopLayoutProviderTest {
    /**
     * The stream the assertions expect in the main area is in the middle, so the checks do not
     * pass just by favouring the first stream.
     */
    private static final String[] STREAMS = {"cam1", "room-desktop", "cam2"};

    /**
     * Makes one 320x240 blank frame per stream, each given an empty FrameState as its opaque
     * object.
     */
    private static YUVFrame[] frames() {
        YUVFrame[] frames = new YUVFrame[STREAMS.length];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new BlankFrame(new Dimension(320, 240));
            frames[i].setOpaque(new FrameState());
        }
        return frames;
    }

    /** Area of the tile of the given frame. */
    private static double area(Layout[] layouts, YUVFrame frame) {
        // Frames are compared with ==. A frame without a tile yields area 0, which fails the
        // greater-than checks for the main stream.
        for (Layout layout : layouts) {
            if (layout.getFrame() == frame) {
                return layout.getDimension().getWidth() * layout.getDimension().getHeight();
            }
        }
        return 0;
    }

    private static void assertDesktopIsMain(MixerConfig config, Class<?> layoutType) {
        DesktopLayoutProvider provider = new DesktopLayoutProvider(config.getMixerLayoutClass(), config);
        YUVFrame[] frames = frames();
        provider.update(frames, STREAMS);
        Layout[] layouts = provider.computeLayout(frames, STREAMS, 640, 480);

        assertEquals(layoutType, provider.getLayout().getClass());
        assertEquals(3, layouts.length);
        // Both camera tiles must have less than a quarter of the desktop tile's area.
        assertTrue(area(layouts, frames[1]) > 4 * area(layouts, frames[0]));
        assertTrue(area(layouts, frames[1]) > 4 * area(layouts, frames[2]));
    }

    @Test
    public void desktopStreamTakesTheMainAreaOfTheAlignedOrCentredLayout() {
        MixerConfig config = new MixerConfig();
        // With the desktop aligned to a side, the provider is expected to use
        // DesktopLayoutComputer; CENTER below gives DesktopPresentationLayout from the same
        // default layout class.
        config.setMixerDesktopAlign(BoxSide.RIGHT);
        assertDesktopIsMain(config, DesktopLayoutComputer.class);

        // The same config is reused, so alignment is the only setting that differs between the two
        // checks.
        config.setMixerDesktopAlign(BoxSide.CENTER);
        assertDesktopIsMain(config, DesktopPresentationLayout.class);
    }

    /** Five cameras on the crop grid (three above, two below): every stream is shown once. */
    @Test
    public void cropGridShowsEachOfFiveStreamsOnce() {
        MixerConfig config = new MixerConfig();
        config.setMixerLayoutClass(CropNoPaddingGridLayout.class.getName());
        String[] streams = {"cam1", "cam2", "cam3", "cam4", "cam5"};
        YUVFrame[] frames = new YUVFrame[streams.length];
        for (int i = 0; i < frames.length; i++) {
            // Unlike the frames from frames(), these get no FrameState.
            frames[i] = new BlankFrame(new Dimension(320, 240));
        }
        DesktopLayoutProvider provider = new DesktopLayoutProvider(config.getMixerLayoutClass(), config);
        provider.update(frames, streams);
        // Only the tile count and one tile per frame are checked here, not the tiles' positions.
        Layout[] layouts = provider.computeLayout(frames, streams, 1280, 720);

        assertEquals(5, layouts.length);
        for (YUVFrame frame : frames) {
            // The count of tiles whose frame is this one, by identity, must be exactly 1: the
            // frame is neither dropped nor repeated.
            assertEquals("tiles of stream " + Arrays.asList(frames).indexOf(frame), 1,
                    Arrays.stream(layouts).filter(l -> l.getFrame() == frame).count());
        }
    }
}
