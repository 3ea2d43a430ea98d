/*
 * Tests how SessionSynchronizer rewrites timestamps. run feeds one audio component two consecutive
 * packets with a component update between them, and requires the rewritten timestamps to be 40
 * apart. videoSynchonization updates two components alike, changes only the audio clock, and
 * requires that a later packet on the video component is not given an earlier timestamp.
 */
package com.norvanix.media.test;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.test.mock.MockMediaClient;

import org.junit.Assert;

/**
 * Synchronization test
 */
public class SynchronizationComponentTest extends Test {

	/**
	 * Fully qualified because the simple name Test in this package means the package's own base
	 * class.
	 */
	@org.junit.Test
	@Override
	public void run() {

		SessionSynchronizer synchronizer = new SessionSynchronizer(new MockMediaClient("test"),null);

		String componentId = "AUDIO-TEST";

		synchronizer.updateComponent(componentId, 3744381753276L, 4294867709L);
		
		Codec codec = new G711Alaw();
		
		long baseTs = 4294966439L;
		RtpPacket packet1 = createDataPacket(codec, 10799, baseTs);
		synchronizer.getComponent(componentId).applyTimestamp(packet1);

		// This update comes between the two packets, so packet2 is handled with the new values.
		synchronizer.updateComponent(componentId, 3744381754395L, 1033L);
		
		RtpPacket packet2 = createDataPacket(codec, 10800, 2743L);
		synchronizer.getComponent(componentId).applyTimestamp(packet2);
		
		Assert.assertEquals(packet2.getTimestamp()-packet1.getTimestamp(),40L);
	}
	
	@org.junit.Test
	public void videoSynchonization() {
		SessionSynchronizer synchronizer = new SessionSynchronizer(new MockMediaClient("test"),null);
		
		String audioComp = "AUDIO-TEST";
		synchronizer.updateComponent(audioComp, 1000L, 1000L);
		String videoComp = "VIDEO-TEST";
		synchronizer.updateComponent(videoComp, 1000L, 1000L);
		
		Codec codec = new G711Alaw();
		RtpPacket packet1 = createDataPacket(codec, 1, 1000);
		synchronizer.getComponent(audioComp).applyTimestamp(packet1);
		synchronizer.getComponent(videoComp).applyTimestamp(packet1);

		//Change clocks on audio component
		synchronizer.updateComponent(audioComp, 1100L, 1000L);
		
		//Add packet 2
		RtpPacket packet2 = createDataPacket(codec, 2, 1010);
		synchronizer.getComponent(videoComp).applyTimestamp(packet2);

		Assert.assertTrue(packet2.getTimestamp()>=packet1.getTimestamp());
	}
	
	private RtpPacket createDataPacket(Codec codec,int seq, long timestamp) {
        RtpPacket packet = new RtpPacket();
        packet.setSequenceNumber(seq);
        packet.setTimestamp(timestamp);
        packet.setPayloadType(codec.getPt());
        packet.setMarker(true);
        // The payload is 200 zero bytes, with the marker set and the codec's payload type.
        packet.setPayload(new byte[200]);
        return packet;
    }
}
