/*
 * JUnit checks that open an MP4 file, from a local path or through FileStorage, wrap its audio
 * track as an AacStream and its video track as an H264Stream, print both SDP texts, and pull
 * packets. The audio loop runs until the stream's duration reaches 300, and then one video batch
 * is taken. The assert statements act only when the JVM runs with assertions enabled.
 */
package com.norvanix.media.playback.test;

import com.norvanix.media.vod.rtp.AacStream;
import com.norvanix.media.vod.rtp.H264Stream;
import com.norvanix.media.vod.rtp.RtpStream;
import com.norvanix.media.vod.agent.FileStorage;
import com.norvanix.media.mp4.container.ContainerFactory;
import com.norvanix.media.mp4.container.MediaType;
import com.norvanix.media.mp4.container.Mp4Track;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;

public class MediaSampleTest {

    @Test
    public void readLocalFile() throws IOException, FormatNotSupportedException {
        final String path = "/home/tester/Private/work/tmp/1739/sample3.mp4";

        File file = new File(path);
        // When the file is absent, the test does nothing and passes.
        if(file.exists()) {
            RtpStream audio = null;
            RtpStream video = null;

            // If several tracks share a type, the last one is kept.
            for(Mp4Track track : ContainerFactory.open(path).getTracks()) {
                if(track.getType().equals(MediaType.AUDIO)) audio = new AacStream(track, 1L, 95);
                else if(track.getType().equals(MediaType.VIDEO)) video = new H264Stream(track, 2L, 96);
            }

            assert audio != null;
            assert video != null;

            System.out.println(audio.getSdp());
            System.out.println(video.getSdp());

            while (audio.getDuration() < 300) {
                List packets = audio.nextPackets();
                // get(0) throws if a call returns an empty list.
                System.out.println("Audio sample " + packets.get(0));
            }

            List packets = video.nextPackets();
            assert packets.size() > 0;
            System.out.println("Video sample " + packets.get(0));
        }
    }

    @Test
    public void readS3File() throws Exception {
        final String path = "s3/media-bucket/sample4.mp4";


        // There is no existence check here, so any exception from opening the path fails the test.
        InputStream stream = FileStorage.forPath(path).openStream(path);

        RtpStream audio = null;
        RtpStream video = null;

        for(Mp4Track track : ContainerFactory.open(stream).getTracks()) {
            if(track.getType().equals(MediaType.AUDIO)) audio = new AacStream(track, 1L, 95);
            else if(track.getType().equals(MediaType.VIDEO)) video = new H264Stream(track, 2L, 96);
        }

        assert audio != null;
        assert video != null;

        System.out.println(audio.getSdp());
        System.out.println(video.getSdp());

        while (audio.getDuration() < 300) {
            List packets = audio.nextPackets();
            System.out.println("Audio sample " + packets.get(0));
        }

        List packets = video.nextPackets();
        assert packets.size() > 0;
        System.out.println("Video sample " + packets.get(0));

        stream.close();
    }

}
