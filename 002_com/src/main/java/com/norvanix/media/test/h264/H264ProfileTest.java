/*
 * Checks which H.264 profile-level-id values a streaming Codecs registry accepts.
 * testFindsH264Profiles creates one Codecs instance and passes it to three helpers. Each helper
 * builds a packetization-mode 1 plus profile-level-id parameter list per entry, and
 * findCodecByFormats must return a codec for the baseline and main lists and null for the high
 * list.
 */
package com.norvanix.media.test.h264;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec2.FmtpParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class H264ProfileTest {

    /**
     * Filled once by the static initializer and only read by the tests.
     */
    private static List<String> baselineProfiles = new ArrayList<>();
    private static List<String> mainProfiles = new ArrayList<>();
    private static List<String> highProfiles = new ArrayList<>();

    static {
        //Add baseline profiles: default and non-default
        baselineProfiles.add("42E01F");
        // The two baseline entries differ in letter case as well as value, so the lookup is
        // exercised with both upper- and lower-case hex.
        baselineProfiles.add("42800c");

        //Add main profiles: must be found same way as baseline
        mainProfiles.add("4d0032");

        //Add high profiles: must NOT be found
        highProfiles.add("640032");
    }

    @Test
    public void testFindsH264Profiles() {
        // The null first argument and STREAMING mode select the registry under test, and the same
        // instance serves all three checks.
        Codecs codecs = Codecs.create(null, true, CodecMode.STREAMING);
        assertBaselineProfilesFound(codecs);
        assertMainProfilesFound(codecs);
        assertHighProfilesMissing(codecs);
    }

    private void assertBaselineProfilesFound(Codecs codecs) {

        for (String profile : baselineProfiles) {
            // A fresh parameter list per profile keeps each lookup independent; only the profile
            // value changes between iterations.
            FmtpParams packetizationModeParam = new FmtpParams("packetization-mode", "1");
            FmtpParams profileParam = new FmtpParams("profile-level-id", profile);
            List<FmtpParams> list = new ArrayList<>();
            list.add(packetizationModeParam);
            list.add(profileParam);
            Codec h264Codec = codecs.findCodecByFormats("H264", list);
            Assert.assertNotNull("Failed to find codec with profile " + profile, h264Codec);
        }
    }

    private void assertMainProfilesFound(Codecs codecs) {
        for (String profile : mainProfiles) {
            FmtpParams packetizationModeParam = new FmtpParams("packetization-mode", "1");
            FmtpParams profileParam = new FmtpParams("profile-level-id", profile);
            List<FmtpParams> list = new ArrayList<>();
            list.add(packetizationModeParam);
            list.add(profileParam);
            Codec h264Codec = codecs.findCodecByFormats("H264", list);
            Assert.assertNotNull("Failed to find codec with profile " + profile, h264Codec);
        }
    }

    private void assertHighProfilesMissing(Codecs codecs) {
        for (String profile : highProfiles) {

            FmtpParams packetizationModeParam = new FmtpParams("packetization-mode", "1");
            FmtpParams profileParam = new FmtpParams("profile-level-id", profile);
            List<FmtpParams> list = new ArrayList<>();
            list.add(packetizationModeParam);
            list.add(profileParam);
            Codec h264Codec = codecs.findCodecByFormats("H264", list);
            // The assertion passes only when no codec is returned for this profile.
            Assert.assertNull("Failed to find codec with profile " + profile, h264Codec);
        }
    }
}
