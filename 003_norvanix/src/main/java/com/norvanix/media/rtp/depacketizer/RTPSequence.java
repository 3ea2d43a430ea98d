package com.norvanix.media.rtp.depacketizer;

public class RTPSequence {
	
	private long seq = -1;
	
	private long lastSeq = -1;
	
	// Extends the 16-bit RTP sequence number to a long value, handling wraparound
	synchronized public void handleRTPPacket(long sn)
	{
		// The first number gets 0x10000 added so a backward step right after the start can still
		// be subtracted without going negative.
		if(seq == -1){
			this.seq = sn + 0x10000;
		}else{
			long seqa = lastSeq & 0x7fffffffffff0000L;
			long res = seqa + sn;
			// A jump of more than 0xffff - 49 from the previous value is taken as wraparound, so
			// the high part moves up or down by one cycle.
			if(lastSeq - res > 0xffff - 49){
				res += 0x10000;
			}else if( res - lastSeq > 0xffff - 49){
				res -= 0x10000;
			}
			this.seq = res;  
		}
			
		lastSeq = this.seq;
	}
	
	synchronized public long longValue(){
		return this.seq;
	}
	
}
