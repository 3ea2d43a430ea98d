/*
 * Fans one named media stream from a single publisher out to listeners keyed by subscriber id,
 * keeping per-track quality statistics and writing text or CSV reports. start binds a publisher,
 * optionally waiting on the client's onPublish future for permission, then tells listeners and the
 * publisher that publishing began. The push methods make each track's timestamps strictly rising,
 * hand the packet to every listener with the buffer position rewound between them, and then pass
 * it to the client. stop notifies listeners and the client, logs the report through save, and
 * clears publisher, timing and QoS state so start can run again.
 */
package com.norvanix.server.rtmfp.streams;

import com.norvanix.media.utils.TimestampSynchronizer;
import com.norvanix.server.remote.rtmp.PlayMetaData;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.flow.BufferVisitor;
import com.norvanix.server.rtmfp.flow.FlowWriter;
import com.norvanix.server.rtmfp.report.Report;
import com.norvanix.server.rtmfp.report.ReportFactory;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.streams.listener.Listener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Publication implements ReportFactory, StreamDescriptor {
    private static final Logger log = LoggerFactory.getLogger("Publication");
    private static final Logger pushAudioPacket_log = LoggerFactory.getLogger("pushAudioPacket.Publication");

    private static final Logger incoming_log = LoggerFactory.getLogger("incoming.Publication");
    private static final Logger outgoing_log = LoggerFactory.getLogger("outgoing.Publication");

    /**
     * These three defaults are replaced from Settings by the static block when the class loads.
     */
    public static boolean printPublicationTables = false;
    public static int jitterThreshold = 50;
    public static int deltaThreshold = 100;

    /**
     * Gates video: frames are dropped until a key frame arrives; start sets it back to false, stop
     * does not.
     */
    private boolean firstKeyFrame = false;
    private String name;
    private String mediaSessionId;
    /**
     * Zero means no active publisher; start refuses to run while it is non-zero.
     */
    private int publisherId;
    /**
     * HashMap, so listeners are served in no particular order.
     */
    private Map<Integer, Listener> listeners = new HashMap<Integer, Listener>();
    private boolean published = false;

    private RtmfpClient rtmfpClient;
    private FlowWriter flowWriter;
    private BufferVisitor flowStream;

    private QualityOfService videoQOS = new QualityOfService();
    private QualityOfService audioQOS = new QualityOfService();

    /**
     * True when the name contains "IN_" anywhere, e.g. "cam_IN_1"; it picks the incoming or
     * outgoing logger in save.
     */
    private boolean isIncoming;
    /**
     * Set by the first CSV report, so the differently formatted first block is produced once per
     * publication.
     */
    private boolean isReportPrinted = false;

	/**
	 * Used only by the WithOurSynch methods to convert their timestamps before the normal push
	 * path.
	 */
	private TimestampSynchronizer secondsFromRTPSynch = new TimestampSynchronizer();

    static {
        printPublicationTables = Settings.PRINT_PUBLICATION_TABLES.getValue();
        jitterThreshold = Settings.JITTER_THRESHOLD.getValue();
        deltaThreshold = Settings.DELTA_THRESHOLD.getValue();
        // PUBLICATION_REPORT_FORMAT is declared further down without an initializer, so the value
        // assigned here stays.
        PUBLICATION_REPORT_FORMAT = Settings.PUBLICATION_REPORT_FORMAT.getValue();
    }


    public Publication(String name) {
        log.info("New publication " + name);
        this.name = name;
        // Plain substring test; the name is not rechecked when setName changes it later.
        if (name.indexOf("IN_") != -1) isIncoming = true;
    }

    private static String PUBLICATION_REPORT_FORMAT;
    public static boolean isCsvReport() {
        // Case-insensitive, and a null setting gives false, meaning text reports.
        return "csv".equalsIgnoreCase(PUBLICATION_REPORT_FORMAT);
    }

    public boolean addListener(RtmfpClient peer, int id, FlowWriter flowWriter) {
        if (log.isDebugEnabled())
            log.debug("addListener peer: " + peer + " id: " + id + " FlowWriter: " + flowWriter.getFlowWriterId() + " flowId: " + flowWriter.getFlowId());
        // A duplicate id keeps the existing listener and ignores the new flow writer; the method
        // returns true in both cases.
        Listener listener = listeners.get(id);
        if (listener != null) {
            log.warn("Listener " + id + " is already subscribed for publication " + publisherId);
            return true;
        }

        listener = new Listener(id, this, flowWriter);
        listeners.put(id, listener);
        // init runs only after the listener is in the map.
        listener.init();
        return true;
    }


    public void removeListener(int id) {
        if (log.isDebugEnabled())
            log.debug("removeListener peer: " + rtmfpClient + " id: " + id + " FlowWriter: " + this.flowWriter);
        // An unknown id only logs a warning, so removing twice is harmless.
        Listener listener = listeners.get(id);
        if (listener == null) {
            log.warn("Listener " + id + " is already unsubscribed of publication " + publisherId);
            return;
        }

        listener.destroy();
        listeners.remove(id);
    }

    public void destroy() {
        // Destroys each listener but leaves them in the map.
        for (Listener listener : listeners.values()) {
            listener.destroy();
        }
    }

    public void start(RtmfpClient rtmfpClient, int publisherId, FlowWriter flowWriter) throws Exception {
         if (log.isDebugEnabled())
            log.debug("start peer: " + rtmfpClient + " publisherId: " + publisherId + " FlowWriter: " + flowWriter + " FlowSetream: " + this.flowStream);
        // A second start without stop sends Publish.BadName (when a writer exists) and throws,
        // leaving the current publisher untouched.
        if (this.publisherId != 0) {
            String error = name + " is already published";
            if(flowWriter!=null) flowWriter.writeStatusResponse("Publish.BadName", error);
            throw new Exception(error);
        }

        this.publisherId = publisherId;
        // With no client the permission check is skipped and publishing is always allowed.
        if (rtmfpClient != null) {
            Future<Boolean> futView = rtmfpClient.onPublish(this);
            // get() blocks until the client decides; exceptions from the future propagate to the
            // caller with publisherId already set.
            if (!futView.get()) {
                String error = "Not allowed to publish " + name;
                // Rolled back so a later start can retry.
                this.publisherId = 0;
                if (flowWriter != null) {
                    if (log.isDebugEnabled()) log.debug("Sending BadName response to "+rtmfpClient.toString());
                    flowWriter.writeStatusResponse("Publish.BadName", error);
                }
                throw new Exception(error);
            }
        }
        published = true;
        this.rtmfpClient = rtmfpClient;
        this.flowWriter = flowWriter;
        // Each new publish waits for a fresh key frame before forwarding video.
        firstKeyFrame = false;
        for (Listener listener : listeners.values()) {
            listener.startPublishing(name);
        }

        if (this.flowWriter != null) {
            if (log.isDebugEnabled()) log.debug("Sending publish start response on publication " + this.name);
            // Publish.Start is written only after every listener has been told publishing started.
            this.flowWriter.writeStatusResponse("Publish.Start", name + " is now published");
        }
    }

    public void stop() {
        if (log.isDebugEnabled())
            log.debug("stop name: " + name + " FlowWriter: " + flowWriter);
        published = false;
        for (Listener listener : listeners.values()) {
            listener.stopPublishing(name);
        }

        if(rtmfpClient!=null) rtmfpClient.onUnpublish(this);
        // save runs before the fields are cleared, so the report still shows the peer, flow writer
        // id and publisher id.
        save();
        publisherId = 0;
        rtmfpClient = null;
        flowWriter = null;
        videoQOS.reset();
        audioQOS.reset();
        // Clearing the last times means the next session's first packets are not adjusted against
        // old timestamps.
        lastAudioTime = -1;
        lastVideoTime = -1;
        lastFrameConfigFrame = false;

    }

    public void pushDataPacket(String name, final PacketBuffer data) {
        if (log.isDebugEnabled()) {
            byte[] dataBytes = data.toByteArray();
            int size = dataBytes.length;
            log.debug("pushDataPacket name:" + name + " size: " + size + " bytes: " + HexUtil.dump(dataBytes, 20));
        }

        // Each listener may advance the buffer, so the start position is restored after each one.
        int pos = data.getPosition();
        for (Listener listener : listeners.values()) {
            listener.pushDataPacket(name, data);
            data.setPosition(pos);
        }
        // The client receives the buffer at the saved position whether or not any listener exists.
        if(rtmfpClient!=null) rtmfpClient.onDataPacket(this, name, data);
    }

	public void pushAudioPacketWithOurSynch(int timestamp, PacketBuffer audio) {
		// The synchronized value then goes through the same ordering rules as any other audio
		// time.
		int time = secondsFromRTPSynch.synchronizeAudio(timestamp);
		pushAudioPacket(time, audio);
	}

    private int lastAudioTime = -1;
	/**
	 * Returns true only if at least one listener was subscribed when the packet arrived.
	 */
	public boolean pushAudioPacket(int time, final PacketBuffer audio) {
		if (log.isTraceEnabled()) {
			byte[] audioBytes = audio.toByteArray();
			int size = audioBytes.length;
			String dir = name.indexOf("IN_") != -1 ? "<--" : "-->";
			log.debug(dir + " pushAudioPacket time:" + time + " p:" + (rtmfpClient != null ? rtmfpClient.getAddress() : "") + " flowWriter:" + ((flowWriter != null) ? flowWriter.getFlowWriterId() : "") + " name:" + name + " publisherId:" + publisherId + " size:" + size + " bytes:" + HexUtil.dump(audioBytes, 20));
		}
        // lets check that time of fragment is greater then last added fragment time
        if (lastAudioTime!=-1&&lastAudioTime==time){
            // Equal timestamp: last 100 and time 100 gives 101.
            time++;
            log.debug("Move audio time++: "+time);
        } else if (lastAudioTime!=-1&&time<lastAudioTime){
            log.debug("Move audio time, time less then last time, time "+time+" lastAudioTime "+lastAudioTime);
            // Earlier timestamp: last 100 and time 95 gives 101; a later one such as 120 passes
            // unchanged.
            time = lastAudioTime+1;
        }
        // The adjusted time becomes the baseline, so three packets all stamped 100 go out as 100,
        // 101, 102.
        lastAudioTime = time;

        // The QoS record reads the buffer's limit and flags, not its position, so this saved
        // position is what listeners start from.
        int pos = audio.getPosition();
        try {
            // collect audio QoS stats
            audioQOS.recordPacket(time, audio.getFlags(), audio.getLimit());
        } catch (Exception e) {
            // Statistics failures are only logged so that delivery still happens.
            log.warn("Error in audio statistics", e);
        }

        for (Listener listener : listeners.values()) {

            listener.pushAudioPacket(time, audio);
            audio.setPosition(pos);
        }
        if(rtmfpClient!=null) rtmfpClient.onAudioPacket(this, time, audio);
        return (!listeners.isEmpty());
	}

	public void pushVideoPacketWithOurSynch(int timestamp, final PacketBuffer video) {
		int time = secondsFromRTPSynch.synchronizeVideo(timestamp);
		pushVideoPacket(time, video);
	}

    private int lastVideoTime = -1;
    private boolean lastFrameConfigFrame = false;
	public void pushVideoPacket(int time, final PacketBuffer video) {
		if (log.isTraceEnabled()) {
			byte[] videoBytes = video.toByteArray();
			int size = videoBytes.length;
			String dir = name.indexOf("IN_") != -1 ? "<--" : "-->";
			log.debug(dir + " pushVideoPacket time:" + time + " p:" + (rtmfpClient != null ? rtmfpClient.getAddress() : "") + " flowWriter:" + ((flowWriter != null) ? flowWriter.getFlowWriterId() : "") + " name:" + name + " publisherId:" + publisherId + " size:" + size + " bytes:" + HexUtil.dump(videoBytes, 20));
		}

		// lets check that time of fragment is greater then last added fragment time
		if (lastVideoTime!=-1&&lastVideoTime==time&&!lastFrameConfigFrame){
            log.debug("Move frame time "+time);
            // After a packet whose first two bytes were 0x1700, an equal timestamp is kept instead
            // of bumped.
            time++;
        } else if (lastVideoTime!=-1&&time<lastVideoTime){
			  if (lastFrameConfigFrame){
				  // After such a packet an earlier time is clamped to the last one, e.g. last 200
				  // and time 180 gives 200 rather than 201.
				  time = lastVideoTime;
			  } else {
				  log.debug("Move frame time, time less then last time, time "+time+" lastVideoTime "+lastVideoTime);
				  time = lastVideoTime + 1;
			  }
        }
        lastVideoTime = time;

		// Computed from this packet after its time is chosen, so it decides the timestamp rule for
		// the next video packet.
		lastFrameConfigFrame = (video.readShort()==0x1700);
		video.retreat(2); // moves back over the short just read
		// Once set, the flag stays true until the next start, so later non-key frames pass.
		if ((video.peekByte() & 0xF0) == 0x10) { // key frame
			firstKeyFrame = true;
		}

        // QoS is recorded before the key-frame gate, so frames dropped below still appear in the
        // statistics.
        try {
            // collect video QoS stats
            videoQOS.recordPacket(time, video.getFlags(), video.getLimit());
        } catch (Exception e) {
            log.warn("Error in video statistics", e);
        }

        // Drop any video frames here until first key frame received
        if (!firstKeyFrame) {
            if (log.isDebugEnabled())
                log.debug("No key frame available on publication " + publisherId + ", frame dropped to wait first key frame");
            // A dropped frame still moved lastVideoTime, so the next frame is ordered against it.
            videoQOS.onDroppedFrame();
            return;
        }

        int pos = video.getPosition();
        for (Listener listener : listeners.values()) {
            listener.pushVideoPacket(time, video);
            video.setPosition(pos);
        }

        // Reached only once a key frame has been seen; the client gets the buffer at its saved
        // position.
        if(rtmfpClient!=null) rtmfpClient.onVideoPacket(this, time, video);
    }

    public void save() {
        // Called by stop; the extra blank lines separate consecutive reports in the log.
        if (isIncoming)
            incoming_log.info(printReport() + "\n\n");
        else outgoing_log.info(printReport() + "\n\n");
    }

    public String printReport() {
        // Report order is header, listener reports, the optional fragment report, then audio and
        // video QoS.
        Report header = createReport("PUBLICATION", "pub_");
        List<Report> allReports = createListenerReports();
        if (flowStream != null)
            allReports.add(flowStream.createReport("FLASH TO SERVER FRAGMENTS", "f2s_"));
        List<Report> qosReports = new ArrayList<Report>();
        // CSV mode always adds both QoS reports, even empty, so every row has the same columns.
        if (audioQOS.hasPackets() || (isCsvReport())) qosReports.add(audioQOS.createReport("AUDIO", "audio_"));
        if (videoQOS.hasPackets() || (isCsvReport())) qosReports.add(videoQOS.createReport("VIDEO", "video_"));
        List<Report> joinedReports = new ArrayList<Report>();
        joinedReports.add(header);
        joinedReports.addAll(allReports);
        joinedReports.addAll(qosReports);
        if (isCsvReport()) {
            if (isReportPrinted) {
                // Later CSV calls return only the false-flagged formatting.
                return Report.formatValues(joinedReports, false);
            } else {
                isReportPrinted = true;
                // The first CSV call returns the true-flagged formatting, a newline, then the
                // false-flagged one.
                return Report.formatValues(joinedReports, true) + "\n" + Report.formatValues(joinedReports, false);
            }
        } else {
            StringBuffer sb = new StringBuffer();
            for (Report report : joinedReports) {
                sb.append(Report.formatReport(report) + "\n\n");
            }
            return sb.toString();
        }

    }

    public int getPublisherId() {
        return publisherId;
    }

    /**
     * Returns the live map itself, so changes made through it alter who receives packets.
     */
    public Map<Integer, Listener> getListeners() {
        return listeners;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public PlayMetaData getPlayMetaData() {
        // Publications carry no play metadata; this always returns null.
        return null;
    }

    @Override
    public String getMediaSessionId() {
        return mediaSessionId;
    }

    @Override
    public void setMediaSessionId(String mediaSessionId) {
        this.mediaSessionId = mediaSessionId;
    }

    public boolean isPublished() {
        return published;
    }

    public FlowWriter getFlowWriter() {
        return flowWriter;
    }

    @Override
    public String toString() {
        return "Publication{" +
                "name='" + name + '\'' +
                '}';
    }

    private List<Report> createListenerReports() {
        List<Report> reports = new ArrayList<Report>();
        for (Listener listener : listeners.values()) {
            reports.addAll(listener.createReport());
        }
        return reports;
    }

    public void setFlowStream(BufferVisitor flowStream) {
        this.flowStream = flowStream;
    }

    @Override
    public Report createReport(String name, String prefix) {
        // After stop, or without a client, the peer and flow writer id print as "unknown".
        String peer = (rtmfpClient != null ? rtmfpClient.getAddress().toString() : "unknown");
        String flowWriterId = (flowWriter != null ? Integer.toString(flowWriter.getFlowWriterId()) : "unknown");
        Report report = new Report(name, prefix);
        // Stamped with the time the report is built, not when publishing started.
        report.addLine("time", HexUtil.formatDate(new Date()));
        report.addLine("publication", this.name + "");
        report.addLine("peer_ip", peer + "");
        report.addLine("flow_writer_id", flowWriterId + "");
        report.addLine("publisher_id", publisherId + "");
        return report;
    }
}
