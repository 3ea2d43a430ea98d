/*
 * Pushes 84 buffers of 2048 zero bytes through an AudioSamplesRepacketizer set to the AAC codec's
 * rate and channels. It drains every ready chunk after each push, then checks each chunk's size
 * and the total count.
 */
package com.norvanix.media.codec.aac;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.processing.AudioSamplesRepacketizer;

import org.junit.Test;

public class AacChunkTest {

    @Test
    public void testChunkCount(){
        int inputSize = 2048;
        int pushTimes = 84;
        byte[] input = new byte[inputSize];


        Codec codec = AACFactory.create(new AudioSettings());

        // This is the byte count of 20 ms at two bytes per sample; for example, 48000 Hz gives
        // 1920.
        int chunkSize = codec.getSampleRate() * 2 * 20 / 1000;

        AudioSamplesRepacketizer repacketizer = new AudioSamplesRepacketizer();
        repacketizer.init(0, 0, codec.getSampleRate(), codec.getChannels().intValue());

        byte[] out = null;
        int outCount = 0;
        for(int i = 0; i < pushTimes; i++) {
            repacketizer.push(input);
            out = repacketizer.pull();
            while(out != null)
            {  assert out.length == chunkSize;
                outCount++;
                out = repacketizer.pull();
            }
        }

        // Integer division discards the partial chunk still buffered, so at 1920 bytes the 172032
        // input bytes give 89 chunks.
        int inCount = inputSize * pushTimes / chunkSize;

        assert outCount == inCount;
        System.out.println("Count of out chunk = " + outCount);
    }
}
