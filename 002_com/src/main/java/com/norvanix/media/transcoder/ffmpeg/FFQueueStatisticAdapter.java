/*
 * Keeps the latest process statistics reported in protobuf QueueStatus messages and exposes them
 * over JMX through a singleton created on first use. processStatistic parses each message and can
 * write one semicolon-separated line per router and worker to the ROUTERDR log. It then replaces
 * the stored router snapshot and the worker list. The JMX getters turn these snapshots into
 * CompositeData rows described by the names, descr and types arrays, and they throw until the
 * first message has been parsed. The worker list is guarded by its own lock, which both the writer
 * and the getters take.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.sdk.setting.Settings;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFQueueStatisticAdapter implements FFQueueStatisticAdapterMBean {

	private static FFQueueStatisticAdapter instance = null;
	private static Logger routerStatLog = LoggerFactory.getLogger("ROUTERDR");
	private static Logger log = LoggerFactory.getLogger("FFQueueStatisticAdapter");
	/**
	 * Timestamp of the last parsed message, set before the snapshots are replaced.
	 */
	private final AtomicLong lastTimestamp = new AtomicLong(0L);
	private final List<ProcessStatistic> workerStatistic = new ArrayList<ProcessStatistic>();
	private ProcessStatistic routerStatistic = null;
	
	//csv delimiter for stats 
	private static final String DELIMITER = ";";
	
	/**
	 * Main data
	 */
	static final String[] names = new String[] {"timestamp(s)", "pid", "codec id", "state", "rss(kb)", "vsize(kb)", "cpu(%)"};
	static final String[] descr = new String[] {"Refresh timestamp", "Process pid", "Codec id", "Process state", "Resident memory size", "Virtual memory size", "Cpu ussage"};
	/**
	 * names, descr and types are parallel arrays whose order must match ProcessStatistic.toArray;
	 * CompositeDataSupport rejects a row whose value does not match the type at the same index,
	 * such as a non-Integer at index 1 for pid.
	 */
	static final OpenType[] types = new OpenType[] {SimpleType.LONG, 
		SimpleType.INTEGER,  
		SimpleType.STRING, 
		SimpleType.STRING, 
		SimpleType.INTEGER, 
		SimpleType.INTEGER,
		SimpleType.DOUBLE};
	
	/**
	 * Get the instance.
	 * 
	 * @return instance
	 */
	public synchronized static FFQueueStatisticAdapter getInstance() {
		// The first call creates the instance and registers it under
		// com.norvanix.jmx:type=FFQueueStatisticAdapter; a failed registration is only logged, and
		// the instance is still returned.
		if(instance == null) {
			instance = new FFQueueStatisticAdapter();
			
			MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
			try {
				ObjectName name = new ObjectName("com.norvanix.jmx:type=" + FFQueueStatisticAdapter.class.getSimpleName());
				mBeanServer.registerMBean(instance, name);
			} catch(Exception ex) {
				log.error("Can not register mbean: " + ex);
			}
		}
		
		return instance;
	}
	
	private String makeStatusString(StringBuilder builder, QueueStatusProto.ProcessStatus status) {
		// Clears the builder first so one builder can be reused for every line of a message; the
		// fields follow the order of names.
		builder.setLength(0);
		if (status == null) {
			return "";
		}		
		builder
			.append(status.getTimestamp())
			.append(DELIMITER)
			.append(status.getPid())
			.append(DELIMITER)
			.append(status.getId())
			.append(DELIMITER)
			.append(status.getState().name())
			.append(DELIMITER)
			.append(status.getRss())
			.append(DELIMITER)
			.append(status.getVsize())
			.append(DELIMITER)
			.append(status.getCpu());
		return builder.toString();		
	}

	/**
	 * Process statisctic from qeue service
	 */
	public void processStatistic(byte[] statusBinaryMessage) {
		// One builder serves the router line and all worker lines, since makeStatusString resets
		// it on each call.
		StringBuilder sb = new StringBuilder();
		try {
			QueueStatusProto.QueueStatus status = QueueStatusProto.QueueStatus.parseFrom(statusBinaryMessage);
			
			if (Settings.QUEUE_STAT_LOG.getValue()) {
				routerStatLog.info(makeStatusString(sb, status.getRouterStatus()));
				status.getWorkersStatusList().forEach((et) -> {
					routerStatLog.info(makeStatusString(sb, et));
				});
			}
			lastTimestamp.set(status.getTimestamp());
			routerStatistic = new ProcessStatistic(status.getRouterStatus());
			// Clearing and refilling happen under the list lock, so a JMX reader sees either the
			// old or the new worker list, never a partial one.
			synchronized(workerStatistic) {
				workerStatistic.clear();
				status.getWorkersStatusList().forEach((et) -> {workerStatistic.add(new ProcessStatistic(et));});
			}
		} catch (InvalidProtocolBufferException e) {
			// A message that fails to parse is logged and leaves the previous timestamp and
			// snapshots in place.
			log.error("Can not parse protobuffer status message: " + e.getMessage(), e);
		}
	}

	@Override
	public CompositeData[] getWorkerStatistic() throws MBeanException {
		// routerStatistic stays null until the first message is parsed, so both getters use it as
		// the marker that data exists.
		if(routerStatistic == null) {
			throw new MBeanException(new NoSuchElementException(), "No statistic avaliable yet.");
		}
		
		List<CompositeData> data = new ArrayList<CompositeData>();

		try {
			synchronized(workerStatistic) {
				for(ProcessStatistic p : workerStatistic) {
					// Builds one row per worker; an empty worker list yields an empty array.
					data.add(new CompositeDataSupport(new CompositeType("Worker statistic", "Worker statistic", names, descr, types), names, p.toArray()));
				}			
			}

			CompositeData[] dataArray = new CompositeData[data.size()];
			dataArray = data.toArray(dataArray);

			return dataArray;
		} catch(Exception e) {
			// Any failure, such as a row that does not fit the composite type, is wrapped, logged
			// and rethrown.
			MBeanException me = new MBeanException(e, "Error occurred when getting customer information via JMX");
			log.error("JMX error", me);
			throw me;
		}
	}

	@Override
	public CompositeData[] getRouterStatistic() throws MBeanException {
		if(routerStatistic == null) {
			throw new MBeanException(new NoSuchElementException(), "No statistic avaliable yet.");
		}

		// The router snapshot is returned as a one-element array in the same row format as the
		// workers.
		CompositeData[] dataArray = new CompositeData[1];

		try {
			synchronized(workerStatistic) {
				dataArray[0] = new CompositeDataSupport(new CompositeType("Worker statistic", "Worker statistic", names, descr, types), names, routerStatistic.toArray());
			}
		} catch(Exception e) {
			MBeanException me = new MBeanException(e, "Error occurred when getting customer information via JMX");
			log.error("JMX error", me);
			throw me;
		}

		return dataArray;
	}

	@Override
	public int getLastMessageTimestamp() {
		// Returns the low 32 bits of the stored long; for example 5000000000 becomes 705032704.
		return lastTimestamp.intValue();
	}
	
	private final class ProcessStatistic{
		long timestamp;
		double cpuUsage;
		int residentMemory;
		int virtualMemory;
		String codecId;
		int pid;
		String state;
		
		ProcessStatistic(QueueStatusProto.ProcessStatus status) {
			timestamp = status.getTimestamp();
			cpuUsage = status.getCpu();
			residentMemory = status.getRss();
			virtualMemory = status.getVsize();
			codecId = status.getId();
			pid = status.getPid();
			state = status.getState().name();
		}
		
		/**
		 * Values are placed in the order of names; the constructor copies the fields out of the
		 * message, so a row does not depend on the message afterwards.
		 */
		Object[] toArray() {
			Object[] res = new Object[7]; 
			res[0] = timestamp;
			res[1] = pid;
			res[2] = codecId;
			res[3] = state;
			res[4] = residentMemory;
			res[5] = virtualMemory;
			res[6] = cpuUsage;
			return res;
		}
	}
}
