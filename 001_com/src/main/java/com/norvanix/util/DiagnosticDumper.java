/*
 * Runs outside diagnostic tools as child processes and saves their output under the logs directory
 * resolved by Config.getFullPath: netstat and jstack through /bin/sh, tcpdump directly.
 * getCallMediaPorts and getStreamMediaPorts gather local media ports. startDump and startTimedDump
 * turn such a list into a tcpdump port filter and a file-name tag, and return the running Process.
 * stopDump later ends that process, called either by its owner or, for a timed dump, by a sleeping
 * thread. dumpNetstat works on its own thread, while dumpJstack blocks its caller until jstack
 * exits.
 */
package com.norvanix.util;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.sip.call.SipCallImpl;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a class for Diagnostic Dump
 */
public class DiagnosticDumper {

    private final static Logger log = LoggerFactory.getLogger("Dumper");

    /**
     * stops dumping
     * @param process dump process to destroy
     */
    public static void stopDump(Process process) {
        //stop tcpdump
        try {
            // Accepts null, so the result of startDump or startTimedDump, which is null when
            // tcpdump could not start, can be passed straight in.
            if (process != null) {
                log.info("Destroying dump process " + process);
                // Exceptions from destroy are logged, not thrown to the caller.
                process.destroy();
            }
        } catch (Exception e1) {
            log.error("Can't destroy the process: " + process, e1);
        }
    }

    /**
     * saves list of listening sockets to file in a separate thread
     * @param file file where to save dump
     */
    public static void dumpNetstat(final String file) {
        // The work runs on a new thread, so dumpNetstat returns at once; the caller gets no
        // handle, exit code or failure back, only log lines.
        Thread dumpThread = new Thread() {
            @Override
            public void run() {
                Process process = null;
                try {
                    log.info("NetStat execution..");
                    String fullPath = Config.getFullPath("logs/" + file + ".netstat");
                    // A shell is needed for the > redirection, since exec with an array starts no
                    // shell itself. The path goes through ShellEscaper.escapeShell so a space or
                    // shell character in the file name stays part of the path; a space, for
                    // example, becomes a backslash and space.
                    String[] command = new String[]{
                            "/bin/sh",
                            "-c",
                            "netstat -nlp > " + ShellEscaper.escapeShell(fullPath)
                    };
                    process = Runtime.getRuntime().exec(command);
                    // waitFor blocks until netstat has exited, so exitValue on the next line has a
                    // value to return instead of throwing.
                    process.waitFor();
                    int exitValue = process.exitValue();
                    log.info("NetStat is done with exit code " + exitValue + ". Location:" + fullPath);
                } catch (Exception e) {
                    log.error("Can't exec NetStat", e);
                } finally {
                    //stop NetStat
                    try {
                        // process is still null if the path lookup or exec threw. Otherwise it is
                        // destroyed whether the wait ended normally or was interrupted.
                        if (process != null) {
                            log.info("Destroying process " + process);
                            process.destroy();
                        }
                    } catch (Exception e) {
                        log.error("Can't destroy the process: " + process);
                    }
                }
            }
        };
        dumpThread.start();
    }

    /**
     * gets jstack to file
     * @param file file where to save dump
     */
    public static void dumpJstack(String file) {
        Process process = null;
        try {
            log.info("Jstack execution..");
            String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
            // On common JVMs the runtime name has the form pid@host, so 12345@host gives 12345.
            // Without an @, substring throws, and the failure is only logged below.
            String pid = runtimeName.substring(0, runtimeName.indexOf("@"));
            String fullPath = Config.getFullPath("logs/" + file + ".jstack");
            String[] command = new String[]{
                    "/bin/sh",
                    "-c",
                    "jstack " + pid + " > " + ShellEscaper.escapeShell(fullPath)
            };
            // Unlike dumpNetstat, this runs on the caller's thread, which waits here until jstack
            // finishes.
            process = Runtime.getRuntime().exec(command);
            process.waitFor();
            int exitValue = process.exitValue();
            log.info("Jstack is done with exit code " + exitValue + ". Location:" + fullPath);
        } catch (Exception e) {
            log.error("Can't exec Jstack", e);
        } finally {
            //stop Jstack
            try {
                if (process != null) {
                    log.info("Destroying process " + process);
                    process.destroy();
                }
            } catch (Exception e) {
                log.error("Can't destroy the process: " + process);
            }
        }
    }

    /**
     * starts dump of packets on the ports for some specific time
     * @param ports list of ports
     * @param folder destination folder for dump
     * @param filename destination file prefix
     * @param millis dumping time in ms
     * @return tcpdump process
     */
    public static Process startTimedDump(final List<Integer> ports, String folder, final String filename, final Long millis) {
        if (log.isDebugEnabled()) log.debug("startDumpProcess ports: "+ports+" folder: "+folder+" filename: "+filename+" millis: "+millis);
        // Build tcpdump command
        StringBuilder tcpdumpFilter = new StringBuilder();
        StringBuilder fileTag = new StringBuilder();
        // Builds the tcpdump filter and the file tag from the same list: ports 5000 and 5002 give
        // "port 5000 or port 5002" and the tag "5000-5002". An empty list gives an empty filter,
        // so only the udp keyword remains, and a file name with two dots before pcap.
        for (int i = 0; i < ports.size(); i++) {
            tcpdumpFilter.append("port ").append(ports.get(i));
            fileTag.append(ports.get(i));
            if (i < ports.size() - 1) {
                tcpdumpFilter.append(" or ");
                fileTag.append("-");
            }
        }
        folder = "logs/" + folder;
        // mkdirs creates any missing parent folders; its result is ignored, so an existing folder
        // is fine.
        new File(Config.getFullPath(folder)).mkdirs();
        final String fullPath = Config.getFullPath(folder+"/"+filename+"."+ fileTag.toString() + ".pcap");
        // exec with a single string splits it on whitespace and starts tcpdump without a shell, so
        // tcpdump writes the file itself through -w. -s 4096 keeps at most 4096 bytes of each
        // packet, and -n skips name lookups.
        final String command = "tcpdump udp " + tcpdumpFilter.toString() + " -s 4096 -n -w " + fullPath;
        log.info("Dumping cmd: " + command);

        // Start tcpdump
        final Process process;
        try {
            process = Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            log.error("Can't exec tcpdump", e);
            // No timer thread is started when tcpdump fails to start.
            return null;
        }

        // Run dumping thread
        if (millis != null && millis > 0) {
            Thread dumpThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // For example, millis 30000 captures for about 30 seconds. The finally
                        // block stops tcpdump both after the sleep and after an interrupt, so
                        // interrupting this thread ends the dump early.
                        Thread.sleep(millis);
                        log.info("Dump is done: " + fullPath);
                    } catch (InterruptedException e) {
                        log.error(e.getMessage(), e);
                    } finally {
                        stopDump(process);
                    }
                }
            };
            Utils.setThreadName("createNoMediaDump-thread-" + fileTag.toString(), dumpThread);
            dumpThread.start();
        }

        return process;
    }

    /**
     * starts dump of packets on the ports
     * @param ports list of ports
     * @param folder destination folder for dump
     * @param filename destination file prefix
     * @return tcpdump process
     */
    public static Process startDump(List<Integer> ports, String folder, String filename) {
        if (log.isDebugEnabled()) log.debug("startDumpProcess ports: "+ports+" folder: "+folder+" filename: "+filename);
        // Build tcpdump command
        StringBuilder tcpdumpFilter = new StringBuilder();
        StringBuilder fileTag = new StringBuilder();
        for (int i = 0; i < ports.size(); i++) {
            tcpdumpFilter.append("port ").append(ports.get(i));
            fileTag.append(ports.get(i));
            if (i < ports.size() - 1) {
                tcpdumpFilter.append(" or ");
                fileTag.append("-");
            }
        }
        folder = "logs/" + folder;
        new File(Config.getFullPath(folder)).mkdirs();
        final String fullPath = Config.getFullPath(folder + "/" + filename + "." + fileTag.toString() + ".pcap");
        final String command = "tcpdump udp " + tcpdumpFilter.toString() + " -s 4096 -n -w " + fullPath;
        log.info("Dumping cmd: " + command);

        // Start tcpdump
        try {
            // Same command as startTimedDump but with no timer, so the caller owns the process and
            // must stop it.
            return Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            log.error("Can't exec tcpdump", e);
            return null;
        }

    }

    /**
     * returns list of SIP and RTC media ports of a call
     */
    public static List<Integer> getCallMediaPorts(WCSClient flashClient, SipCallImpl call) {
        if (log.isDebugEnabled()) log.debug("getMediaPorts flashClient: " + flashClient.getClientConfig().getAuthenticationName() + " call: " + call);
        MediaSession sipSession = call.getSipMediaSession();
        // The client's media session for the call is looked up by the call's id.
        MediaSession rtcSession = flashClient.getClientMediaSession(call.getId());
        List<Integer> ports = new ArrayList<>();


        // Ports are added in the order SIP audio, SIP video, RTC audio, RTC video. A missing
        // session or a local port of 0 adds nothing, and a port that appears twice is kept twice.
        if (sipSession != null) {
            int sipAudioPort = sipSession.getAudioSession() != null ? sipSession.getAudioSession().getLocalPort() : 0;
            int sipVideoPort = sipSession.getVideoSession() != null ? sipSession.getVideoSession().getLocalPort() : 0;

            if (sipAudioPort > 0) ports.add(sipAudioPort);
            if (sipVideoPort > 0) ports.add(sipVideoPort);

            log.info("SIP media ports sipAudioPort: " + sipAudioPort + " sipVideoPort: " + sipVideoPort);
        }

        if (rtcSession != null) {
            // As in the SIP branch, a missing audio or video session counts as port 0.
            int rtcAudioPort = rtcSession.getAudioSession() != null ? rtcSession.getAudioSession().getLocalPort() : 0;
            int rtcVideoPort = rtcSession.getVideoSession() != null ? rtcSession.getVideoSession().getLocalPort() : 0;

            if (rtcAudioPort > 0) ports.add(rtcAudioPort);
            if (rtcVideoPort > 0) ports.add(rtcVideoPort);

            log.info("RTC media ports rtcAudioPort: " + rtcAudioPort + " rtcVideoPort: " + rtcVideoPort);
        }
        return ports;
    }

    /**
     * returns list of audio and video media ports for specified stream
     */
    public static List<Integer> getStreamMediaPorts(WCSClient flashClient, Stream stream, boolean isPublished) {
        if (log.isDebugEnabled()) log.debug("getMediaPorts flashClient: " + flashClient.getClientConfig().getAuthenticationName() + " stream: " + stream.getName() + " isPublished " + isPublished);
        // The media session is found by the stream's media session id in the SessionManager
        // singleton; isPublished is used only in the debug log.
        MediaSession rtcSession = SessionManager.getInstance().getSession(stream.getMediaSessionId());
        List<Integer> ports = new ArrayList<>();


        // Without a session the list is empty, and startDump would then capture with no port
        // filter, only the udp keyword.
        if (rtcSession != null) {
            int rtcAudioPort = rtcSession.getAudioSession() != null ? rtcSession.getAudioSession().getLocalPort() : 0;
            int rtcVideoPort = rtcSession.getVideoSession() != null ? rtcSession.getVideoSession().getLocalPort() : 0;

            if (rtcAudioPort > 0) ports.add(rtcAudioPort);
            if (rtcVideoPort > 0) ports.add(rtcVideoPort);

            log.info("RTC media ports rtcAudioPort: " + rtcAudioPort + " rtcVideoPort: " + rtcVideoPort);
        } else {
            log.warn("can't find media session with id " + stream.getSessionId());
        }

        return ports;
    }

}
