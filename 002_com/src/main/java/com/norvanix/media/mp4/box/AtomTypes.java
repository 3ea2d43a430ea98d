/*
 * String constants for atom type codes. AbstractAtom.getTypeBytes turns them into the type field
 * that gets written, and SampleDescriptionAtom switches on them to choose an entry parser. The
 * type field is written as the UTF-8 bytes of the string, so its byte count equals the string
 * length.
 */
package com.norvanix.media.mp4.box;

public class AtomTypes {

    public static final String UNKNOWN = "unknown";
    public static final String MOOV = "moov";
    public static final String MVHD = "mvhd";
    public static final String UDTA = "udta";
    public static final String TRAK = "trak";
    public static final String MDAT = "mdat";
    public static final String TKHD = "tkhd";
    public static final String EDTS = "edts";
    public static final String ELST = "elst";
    public static final String MDIA = "mdia";
    public static final String MDHD = "mdhd";
    public static final String HDLR = "hdlr";
    public static final String MINF = "minf";
    public static final String VMHD = "vmhd";
    public static final String DINF = "dinf";
    public static final String DREF = "dref";
    public static final String URL = "url";
    public static final String STBL = "stbl";
    public static final String STSD = "stsd";
    public static final String AVC1 = "avc1";
    public static final String AVCC = "avcC";
    public static final String STTS = "stts";
    public static final String STSS = "stss";
    public static final String SDTP = "sdtp";
    public static final String STSC = "stsc";
    public static final String STSZ = "stsz";
    public static final String STCO = "stco";
    public static final String CO64 = "co64";
    public static final String CTTS = "ctts";
    public static final String SMHD = "smhd";
    public static final String ESDS = "esds";
    public static final String MP4A = "mp4a";
    /**
     * Holds the same text as CTTS, so any string comparison treats the two as one type, and a
     * switch can't use both as case labels.
     */
    public static final String CTTS_ALT = "ctts";
    public static final String STSH = "stsh";
    public static final String FTYP = "ftyp";
    public static final String FREE = "free";
    
}
