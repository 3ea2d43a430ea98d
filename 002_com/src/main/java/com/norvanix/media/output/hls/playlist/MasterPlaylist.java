/*
 * Precomputes an HLS master playlist at construction from the configured stream profiles, scaled
 * against a source resolution. Each profile with video becomes a Variant, and the header plus
 * entries without a token is cached. getPlaylist returns that cache when no token is given, and
 * otherwise rebuilds the text from the stored variants with the token. Profiles are read only
 * once, so later configuration changes don't reach an existing instance.
 */
package com.norvanix.media.output.hls.playlist;

import com.norvanix.cdn.config.ProfilesConfig;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MasterPlaylist {
    private static final String M3U = "#EXTM3U";
    private static final String RETURN = "\n";

    private final VideoResolution baseResolution;
    private final List<Variant> variants;
    private final String playlistNoToken;

    public MasterPlaylist(int width, int height) {
        this.baseResolution = new VideoResolution(width, height);
        Map<String, IStreamProfile> profiles = ProfilesConfig.getInstance().getProfiles();
        // With no profiles the cache is the empty string, so a call without a token returns "" and
        // a call with one returns only the header line.
        if (profiles.isEmpty()) {
            variants = Collections.emptyList();
            playlistNoToken = "";
        } else {
            variants = new ArrayList<>(profiles.size());
            StringBuilder sb = new StringBuilder();
            sb.append(M3U).append(RETURN);
            for (Map.Entry<String, IStreamProfile> entry : profiles.entrySet()) {
                if (entry.getValue().getVideo() == null) {
                    continue;
                }

                IVideoStreamProfile videoStreamProfile = entry.getValue().getVideo();
                VideoResolution resolution = VideoConfig.scale(baseResolution, new VideoResolution(0, videoStreamProfile.getHeight()));

                Variant variant = new Variant(getVariantName(entry.getKey()));
                variant.setWidth(resolution.getWidth());
                variant.setHeight(resolution.getHeight());
                // The profile bitrate is multiplied by 1024, for example 2500 gives 2560000;
                // toIntExact throws if the profile value itself is beyond the int range.
                variant.setBitrate(Math.toIntExact(videoStreamProfile.getBitrate()) * 1024);
                variant.setProfile(Settings.PROFILES.getValue());
                variants.add(variant);
                sb.append(variant);
            }
            playlistNoToken = sb.toString();
        }
    }

    public String getPlaylist(String token) {
        // An empty token is treated like null and gets the cached text.
        if (token == null || "".equals(token)) {
            return playlistNoToken;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(M3U).append(RETURN);
            for (Variant variant : variants) {
                sb.append(variant.getWithToken(token));
            }
            return sb.toString();
        }
    }

    public static String getVariantName(String profile) {
        return profile;
    }
}
