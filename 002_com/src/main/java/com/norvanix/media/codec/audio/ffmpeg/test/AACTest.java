/*
 * Tests for the AAC codec built by AACFactory, driving its decode, encode and getEncoderExtradata
 * calls with fixed or synthetic data and logging or printing what comes back. Every test follows
 * the same order: build AudioSettings, create the codec, call init, then run encode or decode
 * calls, and sometimes close. One test first splits two RTP payloads into access units with
 * AacDepacketizer and then decodes each unit. No test asserts on output: results, nulls and caught
 * CodecExceptions are only logged or printed. Each test therefore passes unless an exception
 * escapes it.
 */
package com.norvanix.media.codec.audio.ffmpeg.test;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.rtp.aac.AccessUnit;
import com.norvanix.media.rtp.aac.AacDepacketizer;
import com.norvanix.media.rtp.aac.AuMode;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AAC;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;

import org.bouncycastle.util.Arrays;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AACTest {
	/**
	 * Shared by the first two tests, which use this logger; the other tests print to standard
	 * output instead.
	 */
	private static Logger log = LoggerFactory.getLogger("AACTest");

	@Test
	public void AACtoPCM() {
		AudioSettings settings = new AudioSettings();
		settings.setChannels(2);
		settings.setSampleRate(48000);
		Codec codec = AACFactory.create(settings);
		codec.init();
		byte[][] data = AACStream.getStream();

		// Feeds the whole AACStream sequence through one codec instance 100000 times, so any state
		// the decoder keeps between calls is exercised across many repeats of the same frames.
		for (int i = 0; i < 100000; i++) {
			for (byte[] aac : data) {
				// Exceptions are caught per frame, so one failing frame is logged and the loop
				// moves on rather than ending the test.
				try {
					byte[] pcm = codec.decode(aac);
					if (pcm == null) {
						log.error("Decoder result null!");
					}
				} catch (Exception e) {
					log.error("Got ", e);
				}
			}
		}

		codec.close();
	}

	@Test
	public void PCMtoAAC() {
		AudioSettings settings = new AudioSettings();
		settings.setChannels(2);
		settings.setSampleRate(48000);
		// Unlike the decode-only test, a bitrate is set here, because this codec instance is also
		// used to encode.
		settings.setBitrate(128000);
		Codec codec = AACFactory.create(settings);
		codec.init();
		// 2048 bytes of constant non-zero PCM serve as input; every call encodes the same buffer.
		byte[] pcm = new byte[2048];

		for (int i = 0; i < pcm.length; i++)
			pcm[i] = 0x1;

		for (int i = 0; i < 30; i++) {
			try {
				log.info("Encode " + i);
				byte[] aac = codec.encode(pcm);
				// A null or empty result from encode is skipped, so extradata and round-trip
				// decoding are only attempted for calls that produced output.
				if (aac != null && aac.length > 0) {
					log.info("Encoded " + HexUtil.toHex(aac));
					byte[] extradata = codec.getEncoderExtradata();
					if (extradata != null && extradata.length > 0) {
						log.info("Extradata " + HexUtil.toHex(extradata));
					}
					// The encoder's own output is decoded on the same codec instance, so one
					// instance is doing both encode and decode.
					byte[] dec = codec.decode(aac);
					if (dec != null && dec.length > 0) {
						log.info("Decoded after encode" + HexUtil.toHex(dec));
					}
				}
			} catch (CodecException e) {
				// Any CodecException from encode, getEncoderExtradata or decode lands here with
				// the same message, and the loop goes on to the next of the 30 rounds.
				log.error("Codec closed");
			}
		}

	}

	@Test
	public void AACtoPCMFail() throws CodecException {
		int i = 0;
		String hex1 = "00200c400ae0210bc4897c424d09104aff6b162d96e78ccbbe6b582a5ef58bc72de5b2b40282432237f846637c031fe18840b4e2481d3015b769a31198008300142c6cc00083a4c100101701d20210858330183101e4b820b73145a15ea743884b2d7bc4199cc18a329608a519a51d149fa2e6725362701e99f788c030424223bef4a290d8c5e3316c822880af8ee31fe1dd38e8d9c33c6fdfa7a1db4c3cd2e524e90a98e1b3a05874360a044ba31368442bf697559aefceb7c57975ea6f26b38e39cde5571bd3a2e795d55ea84cefeed4a6dac07e6318b876b2a3401809358cc045124f70705125bf4c1df883d43394e0eccb89c7ae86d3e9426ea78a3c94f2269110086b26ca24670748d801d49d8d294636fab9cdb6a6de7da35f0bd47dda6c0d33af9a49b77546fd51d5650db7fa3bb671b5c8ed8c5d665426f4cb0d2789e44b60278734114c0ca8a15170586a8515d3d918d4d6c187ef7678802346d55463bd6555bd5aac0a81166a3be26301202b1cad76826dabce9a39f0aab90aff21480a59155be248b4a488c40001c0210bc489744fa114e85ff27066e5978dcb1b9965e2d94731adb5df59608908eb46692d4568cc2b80c4aad3e20c841832845395084db55afdac31ed7ce000c3210000a00560c08194131db16baecb5452a3b2c5829a63ff5e6aa3c6e952311536af82702294cdf228a5e56497a46ef9ffcfd097e13094884aa2aed2f0f2abadc5432e69b16af0e18c52549c115d58a8213e8443a610e85ed7ce759cfd5715715d6be6e75d7e6b575bde45ea539f8b951aba15f979cd56c9c481d450ea6f33415ad04e157870aea194511e15c6907112c807c7369c78351a77616914de379adaabe663e06fa3018db07d918f429c3c81a5598ca64f70d56ab163a0e0135aba428bc393c651c3a63d4aabbfc0adc4fd44d762ebe36f2aac96b4be61bdf4fdf8eba756cdbd7c6ba07ba5c623757579333ac81a6c5ca41cc695f35663f3e7acf398005dc0629011980d929a514d36c5d6aa4a465a0cd0d029646f81840380";
		String hex2 = "00300ac00b200ac0210bc4897451a313bfda538cf8f18b338c0ce301979781caa56b9b011bfa845a6b4c6b4548400e8405366162031c273fa14c07089aa8c98c31d521b92156ce30068a000d6d7e6e0072ec3d213deca152099d6aae9e848774e3fb088212149892f4481c510ac750885e2628fcdc2f488e3042b7b8b8a8aba56a2a4f88ae6c813e8847a21168442d7efefefe7be3cd5f138baf8cfdbaddeaab49df36ba8715716b95162dc6b46d34a0a87570a5a43154d6e2b9e905ca2148aac46201d2c43cd95918e453b790b4c8d87fe8b8b45175f127174f9c5b173f0e5a3044a70d031c2b67c7d38f9ac8c117897b27ea123dd1b6e67cca3f4b4613b16fd784b4ef1a756ff8d1c3a53eb83b6493aba3fe4bda77d59d2d9bd699c75f2f368175ba7be508585121340bc2697ee9c68875af18f7cfa91d7f24046d4a7e7b53e0548c126309001c02fc5d7d5210ac785331095a4195ba93aa5091fc91c201c0210bc4816c61a210e85fe95c5df3c65f379c073c7258e78ca6b2b430b744cb04d1a442b820ec5290e045b3848a6c0020c0cf83043108300280790045638190c3c491818e64a1b4418eb5ac3f4aa898d7f089a92e295d44eb6dd77069588ceae22d428c8c36d42ced3fd2197a25af24595831aba7167b8e11b88f28f2232946272f4f6d7d34647c411ce9b115a842c1b1b128c821668443a210e857ede3ad578cd5fdfdf5e67db8e3c79e35cf8d79f76d2ea355a91cb95a05bfdf29be128f207738ee0ef2a79ba53c168d3b31c50fd1a48fa18d3248356df20e5b939ef7aae5e3082bab4d0abe3769a8d28742c74f293afb6e18764bb8cb522a82be525c990146bc629c8ae0836398487230ae8124429c9ee1d167442a72441ef824caebf2b3308c1e892a80af8f413576e9be4341296317d9dc4e2c058125a522cae876e6845cd4a84ef102712cbb8aba05082d5657ed685dd74f590847cfcd9f4dda222d32a4626100e0210bc4817453a510e8443a17f99d727c72ccb65b16cbc71862f2f2f29cc990d016fec55a8f245ac470308116d680106504000e91f6b43e741cf53b69ce9602005a2d313146a986e024f1f06292096600cc42c119917117c13c2c54b9c84e71cd96bc31e5c334f9d2d95ca9066bca6884a4ba55ad4857c742f3de9caa8cd10aa0816240686831568443a210e84429acd6bd73f7beffc78e67c55fa9a5cbdd5566556b5525c73ea3241b20f8d5f0e1537c4168198d88ec7b61fcb888828bfa38cc246388800cc944227c18117b4f84227ca60d7bb04d950273a4c4ffd20f2bdfebedefdde5aa224e5abfabc3cbe187e22b18ef4bab5854da58d4d812ca92c7fb154a3fe3bcfada4bb45db36cc5b0668108325582408492943042af2712a20d3f0f3021eafa07678593b81d0f61af64163389d068a1b555e17541b566aec85f985ad5105cfe922005ef9a282d41f0e12209a64aedb288b23838";

		AuMode mode = AuMode.HBR;
		// HBR is the mode the depacketizer uses to read the AU headers in each payload, so it must
		// match how the payloads were packed.
		AacDepacketizer dp = new AacDepacketizer(mode);
		ArrayList<AccessUnit> aus = new ArrayList<>();

		RtpPacket packet1 = new RtpPacket();
		packet1.setPayload(HexUtil.fromHex(hex1));
		// Both packets carry timestamp 0 and SSRC 0, so only payload order separates them.
		packet1.setTimestamp(0L);
		packet1.setSsrc(0L);

		// Units from packet1 are added before those from packet2, and the decode loop below walks
		// them in that order.
		aus.addAll(dp.unpack(packet1, 44100));

		RtpPacket packet2 = new RtpPacket();
		packet2.setPayload(HexUtil.fromHex(hex2));
		packet2.setTimestamp(0L);
		packet2.setSsrc(0L);

		aus.addAll(dp.unpack(packet2, 44100));

		System.out.println("Frames parsed " + aus.size());
		// The decoder uses the same 44100 rate that was passed to unpack, with two channels.
		Codec codec = AACFactory.create(new AudioSettings(44100, 2, 128000));
		codec.init();
		for (AccessUnit au : aus) {
			++i;
			byte[] frame = au.getData();
			// A null result is reported as "returned zero result" rather than treated as an error;
			// a CodecException is not caught and would end the test.
			byte[] dec = codec.decode(frame);
			if (dec != null) {
				System.out.println("Frame " + i + " length " + dec.length + " data: " + HexUtil.toHex(dec));
			} else {
				System.out.println("Frame " + i + " returned zero result");
			}

		}

	}

	@Test
	public void AACtoPCMFFMpegLoop() throws CodecException {
		int i = 0;
		String hex1 = "2118d465b6aac11eda6f5f6f8b022ad08a85ee50265d011522808848c7f1d75132165425088e84dfdfabf85d8b78f1e4c4eeb2b4d2dc0a406ec4a791ac3aa66cd0de8dfded6ac4bde9c5cc01dacea464da35f44ea9d2ba34b3f3272e2a0add299ab1fb4c7feb6bb58f79d652bc7c8c056b270922c2a3cf6fef6b7da2acdc9d86717daabcf3518db82a6ae70f505889e741d9d12deccfa085330622cad6c348aae8981ece6e6b34b1c60d5d2f912a5b968331cc5f5ca6561b945cf06f468c3d75e4f7838a54dd92480bf70014539875f00ca46280b494c52f5e7269c4a509af23558b0c09290c14f5bcd323230481d10c967dc446c93e28a60ccc4fba8014f4102c089189a3919c9cbb9fb8f061c4c8c15af8c1f907b69bd7dbe2c08ab422a17b940000000000000000000000000000000038";
		String hex2 = "2118d465a2996c80c88bf36cf8f0f8f7ad65cf6f5e5555ac34be77982b7b846ee548e10c41a7f98a5aee2e38c596a37981cfe29f33d30d27b2bae5b3de9fbec50cfe54c1812ed341928f80456e5c6cd804443b35af5faaccec180f631aa2962a96971df7f88ca10c4d7f353ff346ffa6e29ccf810e8214d6469e72db1636e4e54d3c7f5f5b90e7a6c461ea31b65da79a21572efc8f6e3ffecf7d798955a2bc8ca36673042f34bb2da73ba26e6a83db3b6ec95d9e76f5b4d50844ca356c39318dddb1b6b564b52ca4bd31948b79567972710c93d871b5c784d8a080760ba5433044f9be0321b61bce8786271c88d4adbff5f3de2537718743d592f0eabe469be4794c4d8cec0121e99e55260d48c8f2da410d10c48633f47da624df0c2f84aecb7bc2febfa14c3185dde10ac9242cc60b88c1f90bf36cf8f0f8f7ad65cf6f5e5555ac34be77980000000000000000000000000000000038";
		String config = "de0400006c69626661616320312e323800004200932004320047";

		// Raw byte arrays go straight to decode with no depacketizing, in list order: the two
		// frames first and the config bytes last.
		ArrayList<byte[]> frames = new ArrayList<>();
		frames.add(HexUtil.fromHex(hex1));
		frames.add(HexUtil.fromHex(hex2));
		frames.add(HexUtil.fromHex(config));
		System.out.println("Frames parsed " + frames.size());

		// Unlike AACtoPCMFail, this decoder runs at 48000.
		Codec codec = AACFactory.create(new AudioSettings(48000, 2, 128000));
		codec.init();
		for (byte[] frame : frames) {
			++i;
			byte[] dec = codec.decode(frame);
			if (dec != null) {
				System.out.println("Frame " + i + " length " + dec.length + " data: " + HexUtil.toHex(dec));
			} else {
				System.out.println("Frame " + i + " returned zero result");
			}
		}
	}

	@Test
	public void aacEncoderConfig() {
		Codec codec = AACFactory.create(new AudioSettings(44100, 2, 128000));
		try {
			// Asked before init, so this shows whether extradata is available from the settings
			// alone; a CodecException is printed, not rethrown.
			byte[] extradata = codec.getEncoderExtradata();
			System.out.println("Got 1 config " + HexUtil.toHex(extradata));
		}catch(CodecException e) {
			System.out.println("Failed to get codec config 1!");
		}
		// After init the same call is repeated, so the two printouts can be compared side by side.
		codec.init();
		try {
			byte[] extradata = codec.getEncoderExtradata();
			System.out.println("Got 2 config " + HexUtil.toHex(extradata));
		}catch(CodecException e) {
			System.out.println("Failed to get codec config 2!");
		}
	}
	
	@Test
	public void samplingRateEncodingTest() {
		byte[] pcm = new byte[2048];
		Arrays.fill(pcm, (byte) 0);
		int bitrate = 128000;
		
		// Every value in AAC.samplingFrequencyIndexMap is tried once, in the map's iteration
		// order, each with a new codec made by encodeDummy.
		for(Integer sr : AAC.samplingFrequencyIndexMap.values()) {
			System.out.println("Trying sr " + sr);
			try {
				// Bitrate is picked per rate: for example 8000 gives 32000 and 16000 gives 64000.
				// At 22050 or above neither branch runs, so bitrate keeps whatever value it last
				// held, which is 128000 until a lower rate has been seen.
				if(sr < 16000) {
					bitrate = 32000;
				}else if(sr < 22050) {
					bitrate = 64000;
				}
				encodeDummy(sr, bitrate, pcm);
			}catch(CodecException e) {
				System.out.println("Failed to encode with sr " + sr);
			}
		}
	}
	
	/**
	 * Builds a mono encoder for the given rate and bitrate, encodes the same PCM twice, then
	 * closes it; any CodecException from init or encode goes to the caller, which skips close.
	 */
	private void encodeDummy(int sr, int bitrate, byte[] pcm) throws CodecException {
		AudioSettings settings = new AudioSettings();
		settings.setChannels(1);
		settings.setSampleRate(sr);
		settings.setBitrate(bitrate);
		Codec codec = AACFactory.create(settings);
		codec.init();
		
		// The result of each encode is discarded; what matters is whether the call throws.
		codec.encode(pcm);
		codec.encode(pcm);
		codec.close();
	}
}
