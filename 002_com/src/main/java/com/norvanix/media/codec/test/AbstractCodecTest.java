/*
 * Manual check of G711Alaw format parsing: it clears the format list, adds a format string and
 * prints the result, three times.
 */
package com.norvanix.media.codec.test;

import com.norvanix.media.codec.audio.g711.G711Alaw;

import java.io.ByteArrayInputStream;
import java.util.Properties;

public class AbstractCodecTest {

	public static void main(String[] args) throws Exception {
		G711Alaw g711 = new G711Alaw();
		g711.getFormats().clear();

		g711.addFormats("maxplayba ckrate=16000; sprop-maxcapturerate=16000; maxaveragebitrate=20000; stereo=1; useinbandfec=1; usedtx=0");

		System.out.println(g711.getFormats());

		g711.getFormats().clear();

		g711.addFormats("maxaveragebitrate=20000");
		System.out.println(g711.getFormats());

		g711.getFormats().clear();

		Properties properties = new Properties();
		// Properties skips whitespace after the '=' separator, so opus_formats reads as
		// maxplaybackrate=16000 with no leading space.
		properties.load(new ByteArrayInputStream(("opus_formats= maxplaybackrate=16000").getBytes()));
		g711.addFormats(properties.getProperty("opus_formats"));

		System.out.println(g711.getFormats());
	}
}
