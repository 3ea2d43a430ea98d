/*
 * Stress-tests native codec allocation. It starts a configured number of Initiator threads, and
 * each one repeatedly closes and re-creates the codec kinds enabled in Settings at a fixed
 * interval. The main thread waits for the configured run time and then sets each thread's stop
 * flag. Settings are read once into static constants when the class initializes. Each thread holds
 * at most one instance of each kind at a time and closes the ones it still holds when it exits.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.opus.OpusFactory;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.utils.AVRational;
import com.norvanix.sdk.setting.Settings;

import java.util.ArrayList;

public class NativeResourceTest extends Test {

    private final static int THREADS_COUNT = Settings.NATIVE_TEST_START_THREADS.getValue().intValue();
    /**
     * The setting is in seconds and is converted to milliseconds here. For example, 60 becomes
     * 60000.
     */
    private final static int RUN_FOR = Settings.NATIVE_TEST_RUN_FOR.getValue().intValue() * 1000;
    private final static int THREAD_INTERVAL = Settings.NATIVE_TEST_THREAD_INTERVAL.getValue().intValue();

    private final static boolean resampler = Settings.NATIVE_TEST_RESAMPLER.getValue().booleanValue();
    private final static boolean aac = Settings.NATIVE_TEST_AAC.getValue().booleanValue();
    private final static boolean opus = Settings.NATIVE_TEST_OPUS.getValue().booleanValue();
    private final static boolean decoder = Settings.NATIVE_TEST_DECODER.getValue().booleanValue();
    private final static boolean encoder = Settings.NATIVE_TEST_ENCODER.getValue().booleanValue();

    @Override
    public void run() {

        long started = System.currentTimeMillis();
        ArrayList<Initiator> initiatorList = new ArrayList<>();

        for (int i =0; i <  THREADS_COUNT; i++) {
            Initiator t = new Initiator(THREAD_INTERVAL, resampler, aac, opus, decoder, encoder);
            initiatorList.add(t);
            t.start();

        }



        // Elapsed time is checked only every 5 seconds, so the run can overshoot. With RUN_FOR =
        // 12000, the checks at 0, 5000 and 10000 ms sleep, and the loop breaks at about 15000 ms.
        while (true) {
            if (System.currentTimeMillis() - started < RUN_FOR) {
                try {
                    Thread.sleep(5*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            break;
        }

        // shutdown only clears a flag and there is no join. run can therefore return while threads
        // are still sleeping or closing their codecs.
        for (Initiator initiator: initiatorList){
            initiator.shutdown();
        }

    }


    /**
     * Inner (non-static) thread that cycles the enabled codec kinds. Its constructor copies the
     * enable flags and the interval into per-thread fields.
     */
    class Initiator extends Thread {
        private int interval = 200;
        private boolean resampler = false;
        private boolean aac = false;
        private boolean opus = false;
        private boolean decoder = false;
        private boolean encoder = false;


        /**
         * volatile so that a write from the test thread's shutdown call is seen by this thread's
         * loop.
         */
        private volatile boolean running = true;

        /**
         * Built once per thread and reused for every encoder and decoder allocation: H264 with a
         * 1/90000 time base, and 640x480 for the encoder.
         */
        private final EncoderConfig encoderConfig = new EncoderConfig(
                "H264",
                new AVRational(1, 90000),
                640, 480, true, false);

        private final DecoderConfig decoderConfig = new DecoderConfig(
                "H264",
                new AVRational(1, 90000),
                false);

        public Initiator(int interval,
                         boolean resampler,
                         boolean aac,
                         boolean opus,
                         boolean decoder,
                         boolean encoder) {
            this.interval = interval;
            this.resampler = resampler;
            this.aac = aac;
            this.opus = opus;
            this.decoder = decoder;
            this.encoder = encoder;
        }

        @Override
        public void run() {
            Resampler resamplerCodec = null;
            Codec aacCodec = null;
            Codec opusCodec = null;
            FFDecoder decoderCodec = null;
            FFEncoder encoderCodec = null;

            // Each pass closes the previous instance of a kind before allocating the next, so one
            // instance per kind stays live. After shutdown, the loop ends only once the current
            // sleep of up to interval ms finishes.
            while (running) {

                if (resampler) {
                    if (resamplerCodec != null) {
                        resamplerCodec.close();
                    }
                    resamplerCodec = this.allocateResampler();
                }

                if (aac) {
                    if (aacCodec != null) {
                        aacCodec.close();
                    }
                    aacCodec = allocateAAC();
                }


                if (opus) {

                    if (opusCodec != null) {
                        opusCodec.close();
                    }
                    opusCodec = allocateOpus();
                }

                if (decoder) {
                    if (decoderCodec != null) {
                        decoderCodec.close();
                    }
                    decoderCodec = allocateDecoder();
                }

                if (encoder) {
                    if (encoderCodec != null) {
                        encoderCodec.close();
                    }
                    encoderCodec = allocateEncoder();
                }


                try {
                    Thread.sleep(this.interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Releases the last instances allocated in the loop. Kinds that are disabled stay null
            // and are skipped.
            if (resamplerCodec !=null) {
                resamplerCodec.close();
            }

            if (aacCodec !=null) {
                aacCodec.close();
            }


            if (opusCodec !=null) {
                opusCodec.close();
            }

            if (decoderCodec !=null) {
                decoderCodec.close();
            }

            if (encoderCodec !=null) {
                encoderCodec.close();
            }

        }


        /**
         * Mono, 48000 Hz, 128000 bit/s settings. init is called before the codec is returned, so
         * the caller gets an initialized codec.
         */
        public Codec allocateAAC() {
            AudioSettings incoming = new AudioSettings();
            incoming.setChannels(1);
            incoming.setSampleRate(48000);
            incoming.setBitrate(128000);

            Codec codec = AACFactory.create(incoming);
            codec.init();
            return codec;
        }

        public Codec allocateOpus() {
            Codec codec = OpusFactory.newOpusCodec();
            codec.init();
            return codec;
        }

        /**
         * Unlike the audio allocators, this returns the factory result without an explicit init
         * call.
         */
        public FFEncoder allocateEncoder() {
            return FFCodecFactory.createEncoder(encoderConfig);
        }

        public FFDecoder allocateDecoder() {
            return FFCodecFactory.createDecoder(decoderConfig);
        }

        public Resampler allocateResampler() {
            // Creates a new resampler with rates 8000 and 48000 on every call.
            return ResamplerFactory.createResampler(8000, 48000);
        }

        /**
         * Does not interrupt the thread, so a thread in the middle of its sleep stops only after
         * the sleep ends.
         */
        public void shutdown() {
            this.running = false;
        }



    }

}
