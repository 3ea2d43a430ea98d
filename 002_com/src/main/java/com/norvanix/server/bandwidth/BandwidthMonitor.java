/*
 * Measures traffic once per second on the network interface whose address equals the configured
 * local IP, using Sigar counters. The first getInstance call builds the single instance, and its
 * constructor finds the interfaces and starts the thread itself, so callers never call start. Each
 * loop reads the counters, sleeps one second and stores the differences, which getRxMbps and
 * getTxMbps turn into Mbit/s. When checking is disabled or no local interface is found, the thread
 * never starts and both rates stay 0.
 */
package com.norvanix.server.bandwidth;

import com.norvanix.sdk.setting.Settings;

import org.hyperic.sigar.Sigar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BandwidthMonitor extends Thread {
	private static Logger logger = LoggerFactory.getLogger("Bandwidth");
	private static Sigar sigar;
	private static BandwidthMonitor instance;
	
	private static String localInterface; // interface used in local network
	private static String publicInterface; // interface used in public network
	
	private long rxBytesStart=0, txBytesStart=0, rxPacketsStart=0, txPacketsStart=0; // start counters
	/**
	 * Counter differences over the last sample of about one second, written only by the monitor
	 * thread.
	 */
	private long rxBytesDelta=0, txBytesDelta=0, rxPacketsDelta=0, txPacketsDelta=0; // bytes per second used for calculations
	
	private static int MEGA_DIVISOR=1000000;

	private BandwidthMonitor() {
		if (!Settings.GLOBAL_BANDWIDTH_CHECK_ENABLED.getValue()) return;
		
		sigar = new Sigar();
		logger.debug("Sigar lib: "+sigar.getNativeLibrary().getName());
		detectInterfaces();
		// With no matching local interface there is nothing to sample, so the thread is not
		// started.
		if (localInterface == null) {
			logger.error("No network interface found for local address");
			return;
		}

		start();
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				rxBytesStart = sigar.getNetInterfaceStat(localInterface).getRxBytes();
				txBytesStart = sigar.getNetInterfaceStat(localInterface).getTxBytes();
				txPacketsStart = sigar.getNetInterfaceStat(localInterface).getTxPackets();
				rxPacketsStart = sigar.getNetInterfaceStat(localInterface).getRxPackets();
				
				sleep(1000);
				
				rxBytesDelta = sigar.getNetInterfaceStat(localInterface).getRxBytes() - rxBytesStart;
				txBytesDelta = sigar.getNetInterfaceStat(localInterface).getTxBytes() - txBytesStart;
				rxPacketsDelta = sigar.getNetInterfaceStat(localInterface).getRxPackets() - rxPacketsStart;
				txPacketsDelta = sigar.getNetInterfaceStat(localInterface).getTxPackets() - txPacketsStart;
				
				logger.debug("RX: "+String.format("%.3f", getRxMbps())+" Mbit/s , "+rxBytesDelta+" bytes, "+rxPacketsDelta
						+" packets ; TX: "+String.format("%.3f", getTxMbps())+" Mbit/s , "+txBytesDelta+" bytes, "+txPacketsDelta+" packets");
			} catch (Exception e) {
				// Any failure, including an interrupted sleep, is logged and the loop goes on to
				// the next sample; the loop has no exit.
				logger.error("{}", e);
			}
		}
	}
	
	public static synchronized BandwidthMonitor getInstance() {
		if (instance == null) instance = new BandwidthMonitor();
		return instance;
	}

	/**
	 * Returns current received rate from localInterface in Mbps
	 * @return received Mbps
	 */
	public float getRxMbps() {
		// A delta of 1,250,000 bytes gives 1,250,000 × 8 / 1,000,000 = 10 Mbit/s.
		return rxBytesDelta*8f/MEGA_DIVISOR;
	}

	/**
	 * Returns current transmitted rate to localInterface in Mbps
	 * @return transmitted Mbps
	 */
	public float getTxMbps() {
		return txBytesDelta*8f/MEGA_DIVISOR;
	}

	/**
	 * Detects network interface names from ip addresses
	 */
	private void detectInterfaces() {
		try {
			String localAddress = Settings.IP_LOCAL.getValue();
			String publicAddress = Settings.IP.getValue();
			for (String i : sigar.getNetInterfaceList()) {
				if (sigar.getNetInterfaceConfig(i).getAddress().equals(localAddress)) {
					logger.debug("Local interface "+i);
					localInterface = i;
					// An interface that matches the local address is not also tested against the
					// public address.
					continue;
				}
				if (sigar.getNetInterfaceConfig(i).getAddress().equals(publicAddress)) {
					logger.debug("Public interface "+i);
					publicInterface = i;
				}
			}
		} catch (Exception e) {
			logger.error("{}", e);
		}
	}
}
