/*
 * Decides whether to drop an arriving packet by comparing the queue size with a limit that adapts
 * to the observed drop percentage. Each shouldDrop call counts the packet, updates the running
 * drop percentage and moves the limit one step, within bounds read once from settings. Running
 * sums feed the averages that getStatistics reports.
 */
package com.norvanix.media.rtp;

import com.norvanix.sdk.setting.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DropSupport {
	private static Logger logger = LoggerFactory.getLogger("_" + DropSupport.class.getName());
	
	private int receivedPackets;
	private int droppedPackets = 0;
	private float dropRate;
	protected int queueLimit;

	private int queueLimitSum = 0;
	private int queueSizeSum = 0;
	
	
	/**
	 * Drop rates are compared as percentages, so the fallback values mean 0.5% and 1%.
	 */
	public static float minDropRate;
	public static float maxDropRate;
	public static int minQueueSize = 2;
	public static int maxQueueSize = 20;

	
	static {
        // Each branch below assigns its field, so the 2 and 20 initializers never survive. A
        // missing or unparseable setting falls back to 0.5, 1, 10 and 50.
        try {
	        minDropRate = Float.parseFloat(Settings.MIN_DROP_RATE.getValue());
        } catch (Exception e){
        	minDropRate = (float) 0.5;
        }
        
        try {
	        maxDropRate = Float.parseFloat(Settings.MAX_DROP_RATE.getValue());
        } catch (Exception e){
        	maxDropRate = (float) 1;
        }
        
        try {
	        minQueueSize = Integer.parseInt(Settings.MIN_QUEUE_SIZE.getValue());
        } catch (Exception e){
        	minQueueSize = 10;
        }        
        
        try {
	        maxQueueSize = Integer.parseInt(Settings.MAX_QUEUE_SIZE.getValue());
        } catch (Exception e){
        	maxQueueSize = 50;
        }
	}
	
	
	
	
	
	
	public DropSupport() {
		// The limit starts midway between the bounds; with the fallbacks, 10 + (50 - 10) / 2 = 30.
		queueLimit = minQueueSize + (maxQueueSize - minQueueSize ) / 2;
	}

	public boolean shouldDrop(int queueSize) {
		boolean drop = false;
		receivedPackets++;
		if (queueSize >= queueLimit) {
			drop = true;
			droppedPackets++;
		}

		// Percentage over every packet seen so far. Example: 1 drop in 50 packets gives 2, above a
		// max of 1, so the limit rises by one. With no drops the rate is 0, and the limit falls by
		// one per packet down to minQueueSize.
		dropRate = (float) droppedPackets / receivedPackets * 100;

		if (dropRate > maxDropRate) {
			queueLimit = queueLimit + 1;
			queueLimit = Math.min(maxQueueSize, queueLimit);
		} else if (dropRate < minDropRate) {
			queueLimit = queueLimit - 1;
			queueLimit = Math.max(minQueueSize, queueLimit);
		}

		queueLimitSum += queueLimit;
		queueSizeSum += queueSize;

		logger.debug(" dropRate: " + dropRate + " queueLimit: " + queueLimit + " queueSize:" + queueSize
				+ " dropPackets: " + droppedPackets + " receivedPackets: " + receivedPackets);

		return drop;
	}

	String getStatistics() {
		// Guards the mean divisions below, which use integer division and so truncate.
		if(receivedPackets == 0) return "no packets";
		
		StringBuffer buffer = new StringBuffer();
		buffer.append("DropSupport stat\n");
		buffer.append("--ReceivedPackets: " + receivedPackets + "\n");
		buffer.append("--DropPackets: " + droppedPackets + "\n");
		buffer.append("--DropRate: " + dropRate + "\n");
		buffer.append("--QueueSize mean: " + queueSizeSum / receivedPackets + "\n");
		buffer.append("--QueueLimit mean: " + queueLimitSum / receivedPackets + "\n");
		return buffer.toString();
	}

}
