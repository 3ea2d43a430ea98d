package com.norvanix.media.utils;

import java.nio.ByteBuffer;

/**
 * Builds the 44-byte RIFF/WAVE header for 16-bit PCM.
 */
public class WaveHeader {
    
    /**
     * The RIFF size is the 36 header bytes after the size field plus the data bytes.
     */
    public static final int CHUNK_OVERHEAD = 36;

    private static final int FMT_CHUNK_SIZE = 16; // bytes
    private static final int BYTES_PER_SAMPLE = 2;
    private static final int DEFAULT_SAMPLE_RATE = 8000;
    
    //ChunkId
    public static final int RIFF_ID = 0x52494646; // bytes: R,I,F,F
    //ChunkSize = [bytes in file] - 8
    //Format
    public static final int WAVE_ID = 0x57415645; //bytes: W,A,V,E
    //Subchunk1Id
    public static final int FMT_ID = 0x666d7420; //bytes: f,m,t," "
    //Subchunk1Size = 16
    //AudioFormat = PCM (1)
    //NumCHannels (1 for mono, 2 for stereo)
    //SampleRate
    //ByteRate = (SampRate*NumCHannels*BitsPerSample/8)
    //BlockAlign = NumCHannels*BitsPerSample/8
    //BitsPerSample (16)
    //Subchunk2ID
    public static final int DATA_ID = 0x64617461; // "data"
    //"Subchunk2Size"/"data" The data is right after this
    
    
    public static byte[] createHeader(int dataLength, int sampleRate){
        return createHeaderWithChannels(dataLength, sampleRate, 1);
    }
    
    public static byte[] createHeaderWithChannels(int dataLength, int sampleRate, int channels){
        ByteBuffer b = ByteBuffer.allocate(CHUNK_OVERHEAD + 8);
        // putInt writes big-endian, which gives the ASCII tag bytes in order. Numeric fields use
        // intToBytes for little-endian.
        b.putInt(RIFF_ID);
        b.put(intToBytes(CHUNK_OVERHEAD + dataLength));
        b.putInt(WAVE_ID);
        b.putInt(FMT_ID);
        b.put(intToBytes(FMT_CHUNK_SIZE)); //subchunk1size is 16 bytes for PCM
        b.put(shortToBytes((short)1)); //Audioformat 1 == PCM
        // The channel count is a 16-bit little-endian field, written as a low byte followed by a
        // zero byte.
        b.put((byte)channels); //NumChannels 1 == Mono, 2 == Stereo (1 byte)
        b.put((byte)0);    
        b.put(intToBytes(sampleRate));
        // Example: 8000 Hz mono gives 8000 * 1 * 2 = 16000 bytes per second.
        b.put(intToBytes(sampleRate * channels * BYTES_PER_SAMPLE)); //byteRate is sampleRate*channels*bytespersample
        b.put(shortToBytes((short)(channels * BYTES_PER_SAMPLE))); //blockalign = NumChannels*BytesPerSample
        b.put(shortToBytes((short)(BYTES_PER_SAMPLE * 8))); //bitspersample
        b.putInt(DATA_ID);
        b.put(intToBytes(dataLength));
        return b.array();
    }

    static short[] splitIntToShorts(int in){
        short[] op = new short[2]; 
        op[0] = (short) ((in) & 0xFFFF);
        op[1] = (short) ((in >> 16) & 0xFFFF);
        return op;
    } 
    
    static byte[] shortToBytes(short s){
        byte[] op = new byte[2];
        op[0] = (byte) ((s) & 0xFF);
        op[1] = (byte) ((s >> 8) & 0xFF);
        return op;
    }
    
    /**
     * Produces little-endian bytes, low byte first.
     */
    static byte[] intToBytes(int i){
        byte[] op = new byte[4];
        short[] shorts = splitIntToShorts(i);
        byte[] b0 = shortToBytes(shorts[0]);
        byte[] b1 = shortToBytes(shorts[1]);
        op[0] = b0[0];
        op[1] = b0[1];
        op[2] = b1[0];
        op[3] = b1[1];
        return op;
    }

}
