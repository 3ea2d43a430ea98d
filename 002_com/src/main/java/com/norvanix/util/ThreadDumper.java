/*
 * Runs external diagnostic tools and writes their output under the logs directory resolved by
 * Config.getFullPath: a jstack of this JVM, a netstat listing, and tcpdump packet captures.
 * Capturing goes in steps. getCallMediaPorts or getStreamMediaPorts gather the local UDP media
 * ports, startDump or startTimedDump turn those ports into a tcpdump filter and launch it, and
 * stopDump or a timer thread later destroys the returned process. dumpJstack blocks its caller,
 * while dumpNetstat and the timed stop run on new threads.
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

public class ThreadDumper {

    private final static Logger logger = LoggerFactory.getLogger("Dumper");

    // Wraps a value in single quotes so the shell treats it as one literal word
    private static String shellQuote(String value) {
        // Closes the quote, adds an escaped quote and reopens it for each single quote, so it's
        // becomes 'it'\''s'. A null value becomes the word null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public static void dumpJstack(String fileName) {
        Process p = null;

        try {
            logger.info("Jstack execution..");

            String p1 = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime name is read as pid@host, and the text before the first @ is taken as
            // the process id. Without an @, substring throws and the catch below logs it.
            String pid = p1.substring(0, p1.indexOf("@"));

            String file = Config.getFullPath("logs/" + fileName + ".jstack");
            // The command runs through /bin/sh so that > can redirect jstack's output into the
            // quoted file path.
            String[] command = {"/bin/sh", "-c", "jstack " + pid + " > " + shellQuote(file)};
            p = Runtime.getRuntime().exec(command);
            p.waitFor();

            int exitCode = p.exitValue();
            logger.info("Jstack is done with exit code " + exitCode + ". Location:" + file);

        } catch (Exception e) {
            logger.error("Can't exec Jstack", e);
        } finally {
            // If waitFor was interrupted or threw, the child may still be running, so it is
            // destroyed here whatever happened above.
            try {
                if (p != null) {
                    logger.info("Destroying process " + p);
                    p.destroy();
                }
            } catch (Exception e) {
                logger.error("Can't destroy the process: " + p);
            }
        }

    }

    public static void dumpNetstat(String fileName) {
        // The work runs on a new thread, so the method returns at once and the exit code or any
        // failure shows up only in the log.
        new Thread() {
            @Override
            public void run() {
                Process p = null;
                try {
                    logger.info("NetStat execution..");

                    String file = Config.getFullPath("logs/" + fileName + ".netstat");
                    String[] command = {"/bin/sh", "-c", "netstat -nlp > " + shellQuote(file)};
                    p = Runtime.getRuntime().exec(command);
                    p.waitFor();

                    int exitCode = p.exitValue();
                    logger.info("NetStat is done with exit code " + exitCode + ". Location:" + file);
                } catch (Exception e) {
                    logger.error("Can't exec NetStat", e);
                } finally {
                    try {
                        if (p != null) {
                            logger.info("Destroying process " + p);
                            p.destroy();
                        }
                    } catch (Exception e) {
                        logger.error("Can't destroy the process: " + p);
                    }
                }
            }
        }.start();
    }

    public static Process startTimedDump(List<Integer> ports, String folder, String filename, Long millis) {
        if (logger.isDebugEnabled()) {
            logger.debug("startDumpProcess " + "ports: " + ports + " folder: " + folder + " filename: " + filename + " millis: " + millis);
        }

        StringBuilder tcpdumpCondition = new StringBuilder();
        StringBuilder dumpFileId = new StringBuilder();
        for (int i = 0; i < ports.size(); i++) {
            // Builds the filter and a file tag side by side. Ports [5000, 5002] give "port 5000 or
            // port 5002" and "5000-5002". An empty list gives two empty strings, so the filter is
            // just udp and the file is named filename..pcap.
            tcpdumpCondition.append("port ").append(ports.get(i));
            dumpFileId.append(ports.get(i));
            if (i < ports.size() - 1) {
                tcpdumpCondition.append(" or ");
                dumpFileId.append("-");
            }
        }

        String dumpFolder = "logs/" + folder;
        File dumpDir = new File(Config.getFullPath(dumpFolder));
        // Creates the capture folder first so tcpdump can write into it. A folder that already
        // exists is fine, and the return value is not checked.
        dumpDir.mkdirs();
        String fullPath = Config.getFullPath(dumpFolder + "/" + filename + "." + dumpFileId.toString() + ".pcap");
        // Runtime.exec(String) splits this command on whitespace and runs tcpdump without a shell,
        // so the folder, file name and path must contain no spaces. -s 4096 keeps up to 4096 bytes
        // of each packet, -n skips name lookups and -w writes raw packets to fullPath.
        String tcpdumpCmd = "tcpdump udp " + tcpdumpCondition.toString() + " -s 4096 -n -w " + fullPath;

        logger.info("Dumping cmd: " + tcpdumpCmd);

        try {
            final Process p = Runtime.getRuntime().exec(tcpdumpCmd);

            // With null or a non-positive millis, no stopper thread starts, and the caller must
            // end the capture through stopDump.
            if (millis != null && millis > 0) {
                // Stops the dump process once the given time has passed
                Thread dumpStopperThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(millis);
                            logger.info("Dump is done: " + fullPath);
                        } catch (InterruptedException e) {
                            logger.error(e.getMessage(), e);
                        } finally {
                            // The finally block destroys tcpdump both after the full sleep and
                            // when the sleep is interrupted, so the timer never leaves the capture
                            // running.
                            destroyDumpProcess(p);
                        }
                    }
                };

                // For ports [5000, 5002], the thread is named createNoMediaDump-thread-5000-5002
                // followed by a dash and the thread id.
                Utils.setThreadName("createNoMediaDump-thread-" + dumpFileId.toString(), dumpStopperThread);
                dumpStopperThread.start();
            }

            return p;
        } catch (Exception e) {
            logger.error("Can't exec tcpdump", e);
        }

        // Null means tcpdump could not be started because exec threw. destroyDumpProcess accepts
        // null, but other callers must check for it.
        return null;
    }

    /**
     * Works like startTimedDump without the timer: the capture runs until the returned process is
     * destroyed, and exec failure gives null.
     */
    public static Process startDump(List<Integer> ports, String folder, String filename) {
        if (logger.isDebugEnabled()) {
            logger.debug("startDumpProcess " + "ports: " + ports + " folder: " + folder + " filename: " + filename);
        }

        StringBuilder tcpdumpCondition = new StringBuilder();
        StringBuilder dumpFileId = new StringBuilder();
        for (int i = 0; i < ports.size(); i++) {
            tcpdumpCondition.append("port ").append(ports.get(i));
            dumpFileId.append(ports.get(i));
            if (i < ports.size() - 1) {
                tcpdumpCondition.append(" or ");
                dumpFileId.append("-");
            }
        }

        String dumpFolder = "logs/" + folder;
        File dumpDir = new File(Config.getFullPath(dumpFolder));
        dumpDir.mkdirs();
        String fullPath = Config.getFullPath(dumpFolder + "/" + filename + "." + dumpFileId.toString() + ".pcap");
        String tcpdumpCmd = "tcpdump udp " + tcpdumpCondition.toString() + " -s 4096 -n -w " + fullPath;

        logger.info("Dumping cmd: " + tcpdumpCmd);

        try {
            final Process p = Runtime.getRuntime().exec(tcpdumpCmd);
            return p;
        } catch (Exception e) {
            logger.error("Can't exec tcpdump", e);
        }

        return null;
    }


    /**
     * Null is accepted and ignored, and failures to destroy are logged rather than thrown, so this
     * can run from finally blocks and timer threads.
     */
    public static void destroyDumpProcess(Process process) {
        try {
            if (process != null) {
                logger.info("Destroying dump process " + process);
                process.destroy();
            }
        } catch (Exception e) {
            logger.error("Can't destroy the process: " + process, e);
        }
    }

    public static List<Integer> getCallMediaPorts(WCSClient flashClient, SipCallImpl call) {
        if (logger.isDebugEnabled()) {
            logger.debug("getMediaPorts " + "flashClient: " + flashClient.getClientConfig().getAuthenticationName() + " call: " + call);
        }

        // Ports are collected in a fixed order: SIP audio, SIP video, RTC audio, then RTC video. A
        // missing session or sub-session counts as 0, and 0 is skipped. Example: SIP audio 30000
        // with no video, and RTC audio 31000 with video 31002, give [30000, 31000, 31002].
        MediaSession sipMediaSession = call.getSipMediaSession();
        // The client's media session is looked up by the call id, so flashClient must be non-null
        // even when debug logging is off.
        MediaSession flashMediaSession = flashClient.getClientMediaSession(call.getId());
        int sipAudioPort = 0;
        int sipVideoPort = 0;
        int rtcAudioPort = 0;
        int rtcVideoPort = 0;

        List<Integer> mediaPortList = new ArrayList<>();

        if (sipMediaSession != null) {
            sipAudioPort = sipMediaSession.getAudioSession() != null ? sipMediaSession.getAudioSession().getLocalPort() : 0;
            sipVideoPort = sipMediaSession.getVideoSession() != null ? sipMediaSession.getVideoSession().getLocalPort() : 0;

            if (sipAudioPort > 0) {
                mediaPortList.add(sipAudioPort);
            }

            if (sipVideoPort > 0) {
                mediaPortList.add(sipVideoPort);
            }

            logger.info("SIP media ports sipAudioPort: " + sipAudioPort + " sipVideoPort: " + sipVideoPort);
        }

        if (flashMediaSession != null) {
            rtcAudioPort = flashMediaSession.getAudioSession() != null ? flashMediaSession.getAudioSession().getLocalPort() : 0;
            rtcVideoPort = flashMediaSession.getVideoSession() != null ? flashMediaSession.getVideoSession().getLocalPort() : 0;

            if (rtcAudioPort > 0) {
                mediaPortList.add(rtcAudioPort);
            }

            if (rtcVideoPort > 0) {
                mediaPortList.add(rtcVideoPort);
            }

            logger.info("RTC media ports rtcAudioPort: " + rtcAudioPort + " rtcVideoPort: " + rtcVideoPort);
        }

        return mediaPortList;
    }

    public static List<Integer> getStreamMediaPorts(WCSClient flashClient, Stream stream, boolean isPublished) {
        if (logger.isDebugEnabled()) {
            logger.debug("getMediaPorts " + "flashClient: " + flashClient.getClientConfig().getAuthenticationName() + " stream: " + stream.getName() + " isPublished " + isPublished);
        }

        // Only the stream's media session id is used, to find the session in the SessionManager
        // singleton; flashClient and isPublished serve only the debug log. When no session is
        // found, the list comes back empty.
        MediaSession flashMediaSession = SessionManager.getInstance().getSession(stream.getMediaSessionId());
        int rtcAudioPort = 0;
        int rtcVideoPort = 0;

        List<Integer> mediaPortList = new ArrayList<>();

        if (flashMediaSession != null) {
            rtcAudioPort = flashMediaSession.getAudioSession() != null ? flashMediaSession.getAudioSession().getLocalPort() : 0;
            rtcVideoPort = flashMediaSession.getVideoSession() != null ? flashMediaSession.getVideoSession().getLocalPort() : 0;

            if (rtcAudioPort > 0) {
                mediaPortList.add(rtcAudioPort);
            }

            if (rtcVideoPort > 0) {
                mediaPortList.add(rtcVideoPort);
            }

            logger.info("RTC media ports rtcAudioPort: " + rtcAudioPort + " rtcVideoPort: " + rtcVideoPort);
        } else {
            logger.warn("can't find media session with id " + stream.getSessionId());
        }

        return mediaPortList;
    }

    /**
     * prepareCallDump, prepareStreamDump and stopDump are aliases of the port lookups and of
     * destroyDumpProcess.
     */
    public static List<Integer> prepareCallDump(WCSClient flashClient, SipCallImpl call) {
        return getCallMediaPorts(flashClient, call);
    }

    public static List<Integer> prepareStreamDump(WCSClient flashClient, Stream stream, boolean isPublished) {
        return getStreamMediaPorts(flashClient, stream, isPublished);
    }

    public static void stopDump(Process process) {
        destroyDumpProcess(process);
    }

    /**
     * Logs the reason and writes a jstack of the server to logs/dump-&lt;time&gt;.jstack.
     */
    public static void dump(String reason) {
        logger.warn("Thread dump: " + reason);
        // The file name comes from the current epoch milliseconds, so two dumps in the same
        // millisecond write to the same file.
        dumpJstack("dump-" + System.currentTimeMillis());
    }
}
