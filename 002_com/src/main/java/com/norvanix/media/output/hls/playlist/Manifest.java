/*
 * Builds an HLS master playlist for one stream name from the streams listed by the session
 * manager, or from the stream profile of a CDN route when no stream matches. Each matching stream
 * becomes a Variant keyed by stream name, and its bitrate is picked from its height. Rendering
 * writes the #EXTM3U header and then each variant's entry, with an optional token added to every
 * variant URL. A separate static method renders entries for every configured video profile, scaled
 * from a given resolution, without the header. The variants sit in a HashMap, so entry order
 * follows hash order, not insertion order.
 */
package com.norvanix.media.output.hls.playlist;

import com.norvanix.cdn.config.ProfilesConfig;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.media.PlayerType;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Manifest {
	private static final Logger log = LoggerFactory.getLogger(Manifest.class);

	private static final String M3U = "#EXTM3U";
	private static final String RETURN = "\n";

	private static final int BITRATE_240p = 400000;
	private static final int BITRATE_360p = 750000;
	private static final int BITRATE_480p = 1000000;
	private static final int BITRATE_720p = 2500000;
	private static final int BITRATE_1080p = 4500000;


	private Map<String, Variant> variants;
	private String name;

	public Manifest(String name) {
		this.name = name;
		this.variants = new HashMap<>();
	}

	public void addVariant(Stream stream) {
		// Variants are keyed by stream name, so a second add with the same name is ignored and the
		// first stream's size and bitrate stay.
		if (!variants.containsKey(stream.getName())) {
			Variant variant = createVariant(stream);
			if (log.isDebugEnabled())
				log.debug("Add new variant " + variant.toString());
			variants.put(stream.getName(), variant);
		}
	}

	public void removeVariant(String name) {
		variants.remove(name);
	}

	private Variant createVariant(Stream stream) {
		Variant variant = new Variant(stream.getName());
		variant.setWidth(stream.getWidth());
		variant.setHeight(stream.getHeight());
		variant.setProfile(Settings.PROFILES.getValue());
		// The bitrate is chosen by exact height, for example 720 gives 2500000; any other height,
		// such as 540 or 1440, falls back to the 480p value of 1000000.
		switch (stream.getHeight()) {
			case 240:
				variant.setBitrate(BITRATE_240p);
				break;
			case 360:
				variant.setBitrate(BITRATE_360p);
				break;
			case 480:
				variant.setBitrate(BITRATE_480p);
				break;
			case 720:
				variant.setBitrate(BITRATE_720p);
				break;
			case 1080:
				variant.setBitrate(BITRATE_1080p);
				break;
			default:
				variant.setBitrate(BITRATE_480p);
		}
		return variant;
	}

	public static Manifest createMasterPlaylist(String name) {
		Set<String> set = ProfilesConfig.getInstance().getProfilesNames();
		Manifest masterPlaylist = new Manifest(name);
		for (Stream stream : SessionManager.getInstance().getStreams()) {
			// A stream matches by the exact name or by the name followed by a configured profile
			// name, so "cam" with profile "_720" matches "cam_720"; it must also be HLS and have a
			// positive height.
			if (stream.getName().equals(name) && PlayerType.isHls(stream.getMediaProvider()) && stream.getHeight() > 0) {
				masterPlaylist.addVariant(stream);
			} else {
				for(String key : set) {
					if (stream.getName().equals(name + key) && PlayerType.isHls(stream.getMediaProvider()) && stream.getHeight() > 0) {
						masterPlaylist.addVariant(stream);
					}
				}
			}
		}
		// This fallback runs only when no stream matched, and builds one variant from the route
		// profile's video size; the cast throws if the route's profile is not a Profile.
		if (masterPlaylist.isEmpty()) {
			if (CdnService.getInstance().hasRoute(name)) {
				Profile profile = (Profile) CdnService.getInstance().getStreamProfile(name);
				if (profile.getVideo() != null) {
					Stream stream = new Stream();
					stream.setName(name);
					stream.setHeight(profile.getVideo().getHeight());
					stream.setWidth(profile.getVideo().getWidth());
					masterPlaylist.addVariant(stream);
				}
			}
		}

		// Callers get null instead of a manifest with only the header, so they must handle null.
		return masterPlaylist.isEmpty() ? null : masterPlaylist;
	}

	/**
	 * Returns null when no profiles exist, and an empty string when every profile lacks video; the
	 * output has no #EXTM3U header, and the profile bitrate is used unscaled.
	 */
	public static String createCDNManifest(int width, int height) {
		Map<String, IStreamProfile> profiles = ProfilesConfig.getInstance().getProfiles();
		if (profiles.isEmpty()) {
			return null;
		}

		VideoResolution baseResolution = new VideoResolution(width, height);
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, IStreamProfile> entry : profiles.entrySet()) {
			if (entry.getValue().getVideo() == null) {
				continue;
			}

			IVideoStreamProfile videoStreamProfile = entry.getValue().getVideo();
			// The source resolution and the profile height, with width 0, go to VideoConfig.scale,
			// and the variant takes the width and height it returns.
			VideoResolution resolution = VideoConfig.scale(baseResolution, new VideoResolution(0, videoStreamProfile.getHeight()));

			Variant variant = new Variant(Manifest.getVariantName(entry.getKey()));
			variant.setWidth(resolution.getWidth());
			variant.setHeight(resolution.getHeight());
			// Math.toIntExact throws ArithmeticException if the profile bitrate exceeds the int
			// range.
			variant.setBitrate(Math.toIntExact(videoStreamProfile.getBitrate()));
			variant.setProfile(Settings.PROFILES.getValue());
			sb.append(variant);
		}
		return sb.toString();
	}

	public static String getVariantName(String profile) {
		return profile;
	}

	public boolean isEmpty() {
		return variants.isEmpty();
	}

	public Map<String, Variant> getVariants() {
		return variants;
	}

	public String getName() {
		return name;
	}

	/**
	 * A null or empty token leaves the variant URLs bare, which is what toString uses.
	 */
	public String getWithToken(String token) {
		return getStringBuilder(token).toString();
	}

	@Override
	public String toString() {
		return getStringBuilder(null).toString();
	}

	private StringBuilder getStringBuilder(String token) {
		StringBuilder sb = new StringBuilder();
		sb.append(M3U).append(RETURN);
		for (Variant variant : variants.values()) {
			sb.append(variant.getWithToken(token));
		}
		return sb;
	}
}
