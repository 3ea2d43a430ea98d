/*
 * Gathers runtime and host metrics into one NodeStatus held by a lazily created singleton.
 * updateNodeStatus records versions every time. Then, if system stat parsing is enabled and the
 * process id can be read, it fills memory, heap, CPU, thread, file descriptor, bandwidth, disk and
 * uptime figures and calls collectPortStats last. collectPortStats runs shell pipelines over
 * netstat to count java socket entries whose local port falls in the SIP, media and RTSP ranges.
 * getNodeConfig builds a separate DTO from certificate and storage profile data.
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

public class NodeStatusCollector {

    private static Logger log = LoggerFactory.getLogger("ServerGlobalContext");
    private static NodeStatusCollector instance;

    private RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
    private ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
    private NodeStatus nodeStatus;

    private NodeStatusCollector(NodeStatus nodeStatus) {
        this.nodeStatus = nodeStatus;
        // The status is reset only here, at construction. Later updates overwrite its fields and
        // never reset it again.
        nodeStatus.reset();
    }

    public void collectPortStats() {
        try {
            int mediaPortFrom = Settings.MEDIA_PORT_FROM.getValue();
            int mediaPortTo = Settings.MEDIA_PORT_TO.getValue();
            int sipPortFrom = Settings.PORT_FROM.getValue();
            int sipPortTo = Settings.PORT_TO.getValue();
            int rtspPortFrom = Settings.RTSP_PORT_FROM.getValue();
            int rtspPortTo = Settings.RTSP_PORT_TO.getValue();

            // Each pipeline keeps netstat lines for java, cuts out the local address, splits it on
            // ':' and counts ports within the inclusive from..to range. The SIP count alone is
            // then halved with integer division. For example, an output of "7" stores 3, while the
            // media and RTSP counts are stored as they are.
            int sipPorts = Integer.parseInt(CommandExecutor.execute("netstat -antpul | grep java | awk '{print $4}' " +
                    "| awk -F':' -v portfrom=" + sipPortFrom + " -v portto=" + sipPortTo + " '$2 >= portfrom && $2 <= portto {print $2}' | wc -l")
                    .trim().replace("\n", "").replace("\r", ""))/2;
            nodeStatus.setSipPorts(sipPorts);

            int mediaPorts = Integer.parseInt(CommandExecutor.execute("netstat -antpul | grep java | awk '{print $4}' " +
                    "| awk -F':' -v portfrom=" + mediaPortFrom + " -v portto=" + mediaPortTo + " '$2 >= portfrom && $2 <= portto {print $2}' | wc -l")
                    .replace("\n", "").replace("\r", ""));
                    nodeStatus.setMediaPorts(mediaPorts);

            int rtspPorts = Integer.parseInt(CommandExecutor.execute("netstat -antpul | grep java | awk '{print $4}' " +
                    "| awk -F':' -v portfrom=" + rtspPortFrom + " -v portto=" + rtspPortTo + " '$2 >= portfrom && $2 <= portto {print $2}' | wc -l")
                    .replace("\n", "").replace("\r", ""));
            nodeStatus.setRtspPorts(rtspPorts);
        } catch (Throwable e) {
            // A failed command or a non-numeric output ends the method here. Port fields set
            // earlier in this call keep their new values, and the later ones keep their old
            // values.
            log.error(e.getMessage(), e);
        }
    }

    public static synchronized NodeStatusCollector getInstance() {
        if (null == instance) {
            instance = new NodeStatusCollector(new NodeStatus());
        }
        return instance;
    }

    public NodeStatus getNodeStatus() {
        return nodeStatus;
    }

    @Deprecated
    public Object passThrough(String name, Object param) throws RemoteFilterException {
        // Returns its argument unchanged and does nothing with the name.
        return param;
    }

    public void updateNodeStatus() {

        // Versions are set before the early returns, so they are present even when system stats
        // are off or the process id cannot be read.
        nodeStatus.setWcsVersion(Config.getInstance().getVersion());
        nodeStatus.setClientVersion(Config.getInstance().getClientVersion());

        if (!Settings.PARSE_SYSTEM_STATS.getValue()) {
            return;
        }
        Integer processId = null;
        try {
            processId = Server.getProccessId();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return;
        }

        // The committed memory, physical memory and file descriptor reads need the platform bean
        // to be the Unix variant.
        UnixOperatingSystemMXBean osBean = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        nodeStatus.setCommittedMemory(osBean.getCommittedVirtualMemorySize());
        nodeStatus.setHeapSize(Runtime.getRuntime().totalMemory());
        nodeStatus.setMaxHeapSize(Runtime.getRuntime().maxMemory());
        nodeStatus.setFreeHeapSize(Runtime.getRuntime().freeMemory());

        nodeStatus.setTotalPhysicalMemorySize(osBean.getTotalPhysicalMemorySize());

        try {
            // The fourth column of pmap's total line is the RSS in kilobytes, which is multiplied
            // by 1000. For example, "204800" is stored as 204800000. An error is logged and the
            // rest of the update still runs.
            String rss = CommandExecutor.execute("pmap -x " + processId + " | grep total | awk '{print $4}'")
                    .replace("\n", "").replace("\r", "");

            nodeStatus.setRssMemorySize(Long.parseLong(rss) * 1000);
        } catch (IOException | NumberFormatException e) {
            log.error(e.getMessage(), e);
        }

        nodeStatus.setOpenFileDescriptorCount(osBean.getOpenFileDescriptorCount());
        nodeStatus.setMaxFileDescriptorCount(osBean.getMaxFileDescriptorCount());
        nodeStatus.setProcessCpuLoad(osBean.getProcessCpuLoad());
        nodeStatus.setThreadsCount(ManagementFactory.getThreadMXBean().getThreadCount());

        // Both rates come from the shared bandwidth monitor in Mbps.
        nodeStatus.setBandwidthIn(BandwidthMonitor.getInstance().getRxMbps());
        nodeStatus.setBandwidthOut(BandwidthMonitor.getInstance().getTxMbps());

        // The disk figures describe the partition that holds the path Utils resolves for an empty
        // relative path.
        String fullPath = Utils.getFullPath("");
        File f = new File(fullPath);
        nodeStatus.setTotalSpace(f.getTotalSpace());
        nodeStatus.setFreeSpace(f.getFreeSpace());

        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        nodeStatus.setUpTime(runtimeMXBean.getUptime());

        collectPortStats();

        log.debug("Node status  - " + nodeStatus);
    }

    public NodeConfigDto getNodeConfig() {
        NodeConfigDto nodeConfigDto = new NodeConfigDto();
        nodeConfigDto.setCertificateInfo(SslContextManager.getInstance().getCertificateInfo());
        nodeConfigDto.setProfiles(StorageConfiguration.getInstance().getProfiles());
        return nodeConfigDto;
    }
}
