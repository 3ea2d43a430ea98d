/*
 * Checks how DescriptorLayoutProvider reads a layout directory and places participants. Only .mix
 * files whose names begin with a participant count are offered. Their boxes are resolved against
 * the canvas size and each picture's shape. The test writes the descriptors, decodes three
 * pictures, and compares each computed rectangle.
 */
package com.norvanix.tools.layoutrendeder;

import static org.junit.Assert.assertEquals;

import com.norvanix.media.image.BasePictureCache;
import com.norvanix.media.mixer.video.presentation.provider.DescriptorLayoutProvider;
import com.norvanix.media.transcoder.DecoderVideoResolution;
import com.norvanix.sdk.media.IVideoMixerLayout.Layout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The layout the renderer draws for a layout directory: a .mix descriptor per participant count,
 * its boxes placed on the mixer's picture.
 */
public class MixerLayoutTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void descriptorPlacesOneAboveTwoSideBySide() throws Exception {
        File dir = folder.newFolder("layout");
        // The name's leading 3 is the participant count this descriptor is chosen for.
        Files.writeString(new File(dir, "3_top.mix").toPath(), "<body>\n"
                + "  <div width=\"100%\" height=\"50%\"><video width=\"100%\" height=\"100%\" align=\"CENTER\"/></div>\n"
                + "  <row y=\"360\" width=\"100%\" height=\"50%\">\n"
                + "    <video width=\"6col\" height=\"100%\" align=\"INLINE_HORIZONTAL\"/>\n"
                + "    <video width=\"6col\" height=\"100%\" align=\"INLINE_HORIZONTAL\"/>\n"
                + "  </row>\n</body>\n");
        // Has no leading count, so it must not appear in getParticipantCounts.
        Files.writeString(new File(dir, "nocount.mix").toPath(), "<body/>");
        DescriptorLayoutProvider provider = new DescriptorLayoutProvider(dir.getPath(), new MixerConfig());
        assertEquals(Arrays.asList(3), Arrays.asList(provider.getParticipantCounts().toArray()));

        YUVFrame[] frames = new YUVFrame[3];
        for (int i = 0; i < frames.length; i++) {
            // The 4:3 shape of these 320x240 pictures decides the sizes below: a 360-pixel-high
            // box gives 480x360.
            frames[i] = BasePictureCache.getInstance().getBaseCopy(new DecoderVideoResolution(320, 240));
        }
        Layout[] layouts = provider.computeLayout(frames, new String[]{"a", "b", "c"}, 1280, 720);

        assertEquals("3_top.mix", provider.getDescriptorName());
        assertEquals(3, layouts.length);
        // The top box is half of 720, so 360 high. The 480-wide picture is centred: (1280 - 480) /
        // 2 = 400.
        assertEquals(new Rectangle(400, 0, 480, 360), new Rectangle(layouts[0].getPoint(), layouts[0].getDimension()));
        // The row starts at y=360, and an inline picture sits at its cell's left edge.
        assertEquals(new Rectangle(0, 360, 480, 360), new Rectangle(layouts[1].getPoint(), layouts[1].getDimension()));
        // Each 6col cell spans 640 pixels, so the second picture starts at x=640.
        assertEquals(new Rectangle(640, 360, 480, 360), new Rectangle(layouts[2].getPoint(), layouts[2].getDimension()));
    }
}
