/*
 * Singleton that fills one shared NodeStatus with figures about the running server: versions from
 * Config, JVM heap, CPU, thread and file-descriptor counts from the management beans, resident
 * memory from pmap, disk space, uptime, bandwidth from BandwidthMonitor, and counts of busy SIP,
 * media and RTSP ports from netstat pipelines. refreshStatus drives the update and ends by calling
 * updatePortStatus; getNodeStatus returns the same object these calls change in place.
 * getNodeConfig separately gathers certificate info and storage profiles into a new NodeConfigDto.
 */
package com.norvanix.server;

import com.norvanix.oam.protocol.dto.NodeConfigDto;
import com.norvanix.persistence.StorageConfiguration;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.bandwidth.BandwidthMonitor;
import com.norvanix.server.commons.filter.RemoteFilterException;
import com.norvanix.server.commons.rmi.data.impl.NodeStatus;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.ws.certificates.SslContextManager;
import com.norvanix.util.CommandExecutor;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeStatusContext {

    private static Logger logger = LoggerFactory.getLogger("ServerGlobalContext");
    private static NodeStatusContext instance;
    private RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    private ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
    private NodeStatus nodeStatus;

    /**
     * The status is reset once here, so the first read before any refresh sees NodeStatus's reset
     * values.
     */
    private NodeStatusContext(NodeStatus nodeStatus) {
        this.nodeStatus = nodeStatus;
        this.nodeStatus.reset();
    }

    /**
     * Each count lists TCP and UDP sockets, keeps lines mentioning java, takes the local address
     * column, splits it on ':' and counts lines whose port field lies in the inclusive range from
     * Settings. Any failure stops the remaining counts while setters already called stay applied.
     */
    public void updatePortStatus() {
        try {
            final int mediaPortFrom = Settings.MEDIA_PORT_FROM.getValue();
            final int mediaPortTo = Settings.MEDIA_PORT_TO.getValue();
            final int sipPortFrom = Settings.PORT_FROM.getValue();
            final int sipPortTo = Settings.PORT_TO.getValue();
            final int rtspPortFrom = Settings.RTSP_PORT_FROM.getValue();
            final int rtspPortTo = Settings.RTSP_PORT_TO.getValue();

            String sipPortsBusy = CommandExecutor.execute("netstat -antpul | grep java | awk '{print $4}' | awk -F':' -v portfrom=" + sipPortFrom + " -v portto=" + sipPortTo + " '$2 >= portfrom && $2 <= portto {print $2}' | wc -l");
            sipPortsBusy = sipPortsBusy.trim().replace("\n", "").replace("\r", "");
            // The SIP count is halved with integer division: 10 matching lines give 5, and 7 give
            // 3.
            nodeStatus.setSipPorts(Integer.parseInt(sipPortsBusy)/2);
            String mediaPortsBusyCommand = "netstat -antpul | grep java | awk '{print $4}' | awk -F':' -v portfrom=" + mediaPortFrom + " -v portto=" + mediaPortTo + " '$2 >= portfrom && $2 <= portto {print $2}' | wc -l";
            String mediaPortsBusy = CommandExecutor.execute(mediaPortsBusyCommand);
            // Only line breaks are removed here before parsing; any other whitespace left in the
            // output makes parseInt throw, ending the update in the catch.
            mediaPortsBusy = mediaPortsBusy.replace("\n", "").replace("\r", "");
            nodeStatus.setMediaPorts(Integer.parseInt(mediaPortsBusy));
            String rtspPortsBusyCommand = "netstat -antpul | grep java | awk '{print $4}' | awk -F':' -v portfrom=" + rtspPortFrom + " -v portto=" + rtspPortTo + " '$2 >= portfrom && $2 <= portto {print $2}' | wc -l";
            String rtspPortsBusy = CommandExecutor.execute(rtspPortsBusyCommand);
            rtspPortsBusy = rtspPortsBusy.replace("\n", "").replace("\r", "");
            nodeStatus.setRtspPorts(Integer.parseInt(rtspPortsBusy));
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
    }

    public synchronized static NodeStatusContext getInstance() {
        if (instance == null) {
            instance = new NodeStatusContext(new NodeStatus());
        }
        return instance;
    }

    public NodeStatus getNodeStatus() {
        return nodeStatus;
    }

    /**
     * @deprecated Возвращает сообщение без изменений.
     */
    @Deprecated
    public Object applyFilter(String accessPoint, Object msg) throws RemoteFilterException {
        return msg;
    }

    /**
     * Versions are always copied; every other figure is updated only when PARSE_SYSTEM_STATS is
     * true, otherwise older values stay in place.
     */
    public void refreshStatus() {
        nodeStatus.setWcsVersion(Config.getInstance().getVersion());
        nodeStatus.setClientVersion(Config.getInstance().getClientVersion());
        if (!Settings.PARSE_SYSTEM_STATS.getValue()) {
            return;
        }

        Integer pid = null;
        try {
            // A failed process id lookup ends the refresh before any system figure is set,
            // including the port counts.
            pid = Server.getProccessId();
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return;
        }
        
        UnixOperatingSystemMXBean unixMxBean = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        nodeStatus.setCommittedMemory(unixMxBean.getCommittedVirtualMemorySize());
        // Heap figures from Runtime are in bytes: totalMemory is the current heap, maxMemory its
        // limit, freeMemory the unused part of the current heap.
        nodeStatus.setHeapSize(Runtime.getRuntime().totalMemory());
        nodeStatus.setMaxHeapSize(Runtime.getRuntime().maxMemory());
        nodeStatus.setFreeHeapSize(Runtime.getRuntime().freeMemory());
        nodeStatus.setTotalPhysicalMemorySize(unixMxBean.getTotalPhysicalMemorySize());

        try {
            String cmd = "pmap -x " + pid + " | grep total | awk '{print $4}'"; // Get total RSS from pmap; get only Kbytes
            // The pmap total is in kilobytes. It is multiplied by 1000, so 2048 becomes 2048000. A
            // non-numeric result is logged like a failed command, and the update goes on.
            nodeStatus.setRssMemorySize(Long.parseLong(CommandExecutor.execute(cmd).replace("\n", "").replace("\r", "")) * 1000);
        } catch (IOException | NumberFormatException e) {
            logger.error(e.getMessage(), e);
        }
        nodeStatus.setOpenFileDescriptorCount(unixMxBean.getOpenFileDescriptorCount());
        nodeStatus.setMaxFileDescriptorCount(unixMxBean.getMaxFileDescriptorCount());
        // The value is a fraction from 0.0 to 1.0, or negative when the platform cannot supply it.
        nodeStatus.setProcessCpuLoad(unixMxBean.getProcessCpuLoad()); // The "recent CPU usage" for the Java Virtual Machine process.
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        nodeStatus.setThreadsCount(threadMXBean.getThreadCount());

        nodeStatus.setBandwidthIn(BandwidthMonitor.getInstance().getRxMbps());
        nodeStatus.setBandwidthOut(BandwidthMonitor.getInstance().getTxMbps());

        // Disk figures describe the partition holding the path Utils returns for an empty relative
        // path; File reports 0 for both when that path names no partition.
        String location = Utils.getFullPath("");
        File file = new File(location);
        nodeStatus.setTotalSpace(file.getTotalSpace());
        nodeStatus.setFreeSpace(file.getFreeSpace());

        final RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        // Uptime is in milliseconds since the JVM started.
        nodeStatus.setUpTime(runtimeMxBean.getUptime());

        // Port counts run last, so they are skipped too whenever the stats flag is off or the pid
        // lookup fails.
        updatePortStatus();
        
        logger.debug("Node status  - " + nodeStatus);
    }

    /**
     * Built new on each call and independent of nodeStatus, so it needs no prior refreshStatus.
     */
    public NodeConfigDto getNodeConfig() {
        NodeConfigDto nodeConfig = new NodeConfigDto();
        nodeConfig.setCertificateInfo(SslContextManager.getInstance().getCertificateInfo());
        nodeConfig.setProfiles(StorageConfiguration.getInstance().getProfiles());
        return nodeConfig;
    }
}
