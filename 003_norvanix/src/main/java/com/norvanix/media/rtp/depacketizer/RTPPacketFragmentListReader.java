package com.norvanix.media.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * RTPPacketFragmentListReader class for reading RTP fragment data like file
 */
class RTPPacketFragmentListReader {
    
    /**
     * Raw list of RTPPacketFragment; findex -1 means no fragment loaded yet, bindex is the
     * position inside the current fragment, index the total bytes read.
     */
    private List fragments = null;
    private int findex = -1;
    private int bindex = 0;
    private int index = 0;
    private int boffset = 0;
    private byte[] buffer = null;
    private int blen = 0;
    private int size = 0;
    
    /**
     * Initialize RTPPacketFragmentListReader 
     * @param fragments list of fragments 
     * @param size of all fragments
     */
    public RTPPacketFragmentListReader(List fragments, int size) {
        this.fragments = fragments;
        this.size = size;
    }

    /**
     * Trim data on len len
     * @param fragments list of fragmets list
     * @param len trim len
     */
    public static void trim(List<RTPPacketFragment> fragments, int len) {
        // Walks every fragment: those starting at or past len are collected for removal, the one
        // straddling len is shortened, earlier ones stay whole.
        int total = 0;
        List<RTPPacketFragment> fragsToRemove = null;
        for(RTPPacketFragment frag : fragments) {
            if (total >= len) {
                if (fragsToRemove == null) {
                    fragsToRemove = new ArrayList<RTPPacketFragment>();
                }
                fragsToRemove.add(frag);
            } else {
                int fraglen = frag.getLen();
                // Example: len 10 with fragments of 6 and 8 bytes keeps the first whole and cuts
                // the second to 4.
                if (total + fraglen > len) {
                    frag.setLen(len - total);
                    total += len - total;
                } else {
                    total += fraglen;
                }
            }
        }
        if (fragsToRemove != null) {
            // Removal happens after the loop because removing inside the for-each would throw
            // ConcurrentModificationException.
            fragments.removeAll(fragsToRemove);
            fragsToRemove = null;
        }
    }
    
    /**
     * Get remain reading bytes
     * @return remain bytes
     */
    public int remaining() {
        return size - index;
    }
    
    /**
     * Get readed bytes
     * @return readed bytes
     */
    public int count() {
        return index;
    }

    /**
     * Read byte from reader
     * @return byte value
     */
    public int getByte() {
        
        // Advances to the next fragment with data when none is loaded or the current one is used
        // up; fragments with a buffer but no length are skipped.
        if (findex == -1 || bindex >= blen) {
            for(;;) {
                findex++;
                buffer = null;
                if (findex < fragments.size()) {
                    RTPPacketFragment f = (RTPPacketFragment) fragments.get(findex);
                    buffer = f.getBuffer();
                    boffset = f.getOffset();
                    blen = f.getLen();
                    if (buffer != null && blen <= 0) {
                        continue;
                    }
                }
                // Past the last fragment buffer stays null, so further reads return 0 and do not
                // advance index.
                bindex = 0;
                break;
            }
        }
        
        int result = 0;
        if (buffer != null) {
            result = buffer[boffset + bindex] & 0xFF;
            bindex++;
            index++;
        }
        return result;
    }
    
    /**
     * Skip byte in reader
     */
    public void skip() {
        getByte();
    }
    
    /**
     * Skip remain byte in reader
     * @param remain bytes for skip
     */
    public void skip(int remain) {
        // Reads one byte first so a fragment is loaded, then jumps over the rest by moving bindex
        // and index directly, calling getByte only to cross into the next fragment.
        if (remain <= 0) {
            return;
        }
        int total = 0;
        getByte();
        total++;
        for(;;) {
            int remrem = remain - total;
            if (remrem == 0) {
                return;
            }
            // When the rest spans past this fragment, consume what is left here and load the next
            // one, counting the byte that getByte reads.
            if (remrem > blen - bindex) {
                int remb = blen - bindex;
                total += remb;
                bindex += remb;
                index += remb;
                getByte();
                total++;
            } else {
                total += remrem;
                bindex += remrem;
                index += remrem;
            }
            if (total == remain) {
                return;
            }
        }
    }
    
    /**
     * Get bytes from rader
     * @param buf buffer for reading
     */
    public void get(byte[] buf) {
        get(buf, 0, buf.length);
    }
    
    /**
     * Get bytes from rader
     * @param buf buffer for reading
     * @param off offset
     * @param len len for reading
     */
    public void get(byte[] buf, int off, int len) {
        for(int i = 0; i < len; i ++) {
            buf[off+i] = (byte) getByte();
        }
    }
    
}
