package com.norvanix.frep;

import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.database.DatabaseManager;
import com.norvanix.frep2.FrepManager;
import com.norvanix.packet.AbstractPacket;
import com.norvanix.packet.PacketType;
import com.norvanix.packet.cdn.CdnEventPacket;
import com.norvanix.protocol.header.HeaderField;
import com.norvanix.protocol.header.HeaderMessageNameField;
import com.norvanix.protocol.connection.ConnectMessage;
import com.norvanix.protocol.connection.ConnectionStatusMessage;
import com.norvanix.protocol.stream.StreamMessage;
import com.norvanix.protocol.stream.StreamStatusMessage;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.commons.rmi.data.IStreamParams;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frep service.
 */
public class FrepService {

    public static final String HASH_ALGORITHM = "SHA-256";
    private static final Logger LOG = LoggerFactory.getLogger(FrepService.class);

    /**
     * Eagerly built, so the constructor reads settings and may connect during class
     * initialization.
     */
    private static final FrepService INSTANCE = new FrepService();

    /**
     * Read once at class load; later settings reloads do not change it.
     */
    private static final String LOCAL_IP;

    static {
        LOCAL_IP = Settings.IP.getValue();
    }

    private FrepRole role;

    private volatile boolean enabled;

    private DatabaseManager serverConnection;

    private FrepManager eventSender;

    /**
     * Replaced, not mutated, on each reload; readers may see the old list until the swap.
     */
    private ArrayList<String> filterEvents;

    /**
     * Get service instance.
     *
     * @return Service instance
     */
    public static FrepService getInstance() {
        return INSTANCE;
    }

    private FrepService() {
        role = Settings.FREP_ROLE.getValue();
        enabled = Settings.FREP_ENABLED.getValue();
        serverConnection = new DatabaseManager();
        eventSender = new FrepManager(serverConnection);
        filterEvents = Settings.FREP_FILTER_EVENTS.getValue();
        // Reload handling order matters. An enabled flag change takes precedence over a role
        // change, and enable() re-reads the role itself. With the flag unchanged, only a role
        // change connects or disconnects; otherwise the address is reloaded.
        SettingsLoader.addListener(() -> {
            synchronized (this) {
                boolean newEnabled = Settings.FREP_ENABLED.getValue();
                FrepRole newRole = Settings.FREP_ROLE.getValue();
                filterEvents = Settings.FREP_FILTER_EVENTS.getValue();
                if (enabled != newEnabled) {
                    enabled = newEnabled;
                    if (newEnabled) {
                        enable();
                    } else {
                        disable();
                    }
                } else if (!role.equals(newRole)) {
                    role = newRole;
                    if (FrepRole.SERVER.equals(newRole)) {
                        serverConnection.connect(Settings.FREP_DATABASE_ADDRESS.getValue());
                    } else {
                        serverConnection.disconnect();
                    }
                    eventSender.reconfigure();
                } else {
                    serverConnection.reloadAddress();
                    eventSender.reconfigure();
                }
            }
        });
        // Runs after the listener is registered, so the initial state and later reloads follow the
        // same enable path.
        if (enabled) {
            enable();
        }
    }

    private void enable() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Enable FREP");
        }
        // The role is re-read here so enabling after a role change while disabled picks up the
        // current role.
        role = Settings.FREP_ROLE.getValue();
        if (FrepRole.SERVER.equals(role)) {
            serverConnection.connect(Settings.FREP_DATABASE_ADDRESS.getValue());
        }
        eventSender.restart();
    }

    private void disable() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Disable FREP");
        }
        // The sender is stopped before disconnecting the database, so no queued packets go to a
        // closed connection.
        eventSender.stop();
        serverConnection.disconnect();

    }

    //##########################################################################
    //Add items
    //##########################################################################

    /**
     * Log text message.
     *
     * @param text Text message
     */
    public void logText(String text) {
        // enabled is volatile, so this check works without a lock, but a toggle may race with an
        // in-flight route.
        if (!enabled) {
            return;
        }
        route(new ConnectMessage(System.currentTimeMillis(), text));
    }

    /**
     * Log audio/video notification.
     *
     * @param notificationName    Notification name
     * @param notificationModule  Notification module
     * @param notificationContext Notification context
     * @param level               Notification level
     */
    public void logNotify(String notificationName, String notificationModule, String notificationContext, long level) {
        if (!enabled) {
            return;
        }
        // level is truncated to int.
        route(new ConnectionStatusMessage(notificationName, notificationModule, notificationContext, (int) level));
    }

    /**
     * Log audio/video stream details.
     *
     * @param iStreamParams Stream parameters
     */
    public void logStream(IStreamParams iStreamParams) {
        if (!enabled) {
            return;
        }
        route(new StreamMessage(System.currentTimeMillis(),
                iStreamParams.getSessionId(),
                iStreamParams.getMediaProvider(),
                iStreamParams.getName(),
                iStreamParams.getMediaSessionId(),
                iStreamParams.isPublished() ? "PUBLISH" : "SUBSCRIBE"));
    }

    /**
     * Log audio/video stream status.
     *
     * @param notificationName            Notification name
     * @param notificationModule          Notification module
     * @param timeMs                      Time
     * @param data                        Extra data
     * @param streamName                  Stream name
     * @param mediaProviderName           Media provider name
     * @param sessionId                   Session ID
     * @param eventSeqNum                 Sequence number
     * @param audioCurLevel               Audio level
     * @param audioDelayEstimate          Audio delay estimate
     * @param audioJitterBufferMs         Audio jitter (ms)
     * @param videoResolution             Video resolution
     * @param videoSsrc                   Video SSRC
     * @param videoCurDelayMs             Video current delay (ms)
     * @param videoMaxDelayMs             Video maximum delay (ms)
     * @param codecType                   Codec type
     * @param delay                       Delay
     * @param receiverAddressHashCode     Receiver address hash
     * @param senderAddressHashCode       Sender address hash
     * @param localUIDHashCode            Local UID hash
     */
    public void logMediaSession(String notificationName,
                                String notificationModule,
                                long timeMs,
                                String data,
                                String streamName,
                                String mediaProviderName,
                                int sessionId,
                                short eventSeqNum,
                                int audioCurLevel,
                                String audioDelayEstimate,
                                short audioJitterBufferMs,
                                short videoResolution,
                                short videoSsrc,
                                short videoCurDelayMs,
                                int videoMaxDelayMs,
                                short codecType,
                                short delay,
                                String receiverAddressHashCode,
                                byte[] senderAddressHashCode,
                                byte[] localUIDHashCode) {
        if (!enabled) {
            return;
        }
        route(new StreamStatusMessage(notificationName,
                notificationModule,
                (int) timeMs,
                data,
                streamName,
                (short) sessionId,
                mediaProviderName,
                eventSeqNum,
                audioCurLevel,
                audioDelayEstimate,
                audioJitterBufferMs,
                videoResolution,
                videoSsrc,
                videoCurDelayMs,
                videoMaxDelayMs,
                codecType,
                delay,
                receiverAddressHashCode,
                senderAddressHashCode,
                localUIDHashCode));
    }

    /**
     * Log cdn message
     *
     * @param cdnProviderName Cdn provider name
     * @param sessionId       Session ID
     * @param message         Cdn message
     */
    public void logCdnMessage(String cdnProviderName, String sessionId, CDNMessage message){
        if(!enabled){
            return;
        }
        route(new CdnEventPacket(System.currentTimeMillis(), cdnProviderName, sessionId, message.getType(), message.toString()));
    }

    //##########################################################################
    //Event sender API
    //##########################################################################

    /**
     * Get list of registered events.
     *
     * @return List of registered events
     */
    public List<String> getEvents() {
        return eventSender.getNames();
    }

    /**
     * Check whether an event is registered.
     *
     * @param name Event name to check
     * @return true if event is registered
     */
    public boolean containsEvent(String name) {
        return eventSender.isRegistered(name);
    }

    /**
     * Get frep service status.
     *
     * @return Status
     */
    public String getStatus() {
        return eventSender.getState().toString();
    }

    /**
     * Flush events by restarting the event sender.
     */
    public void flush() {
        eventSender.restart();
    }

    //##########################################################################
    //Internal
    //##########################################################################


    private void route(AbstractPacket<?> pkt) {
        if (!isAllowed(pkt)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Packet is " + pkt.getType() + " not allowed for routing");
            }
            return;
        }
        if (FrepRole.SERVER.equals(role)) {
            serverConnection.handlePacket(pkt, LOCAL_IP);
        } else {
            eventSender.sendPacket(pkt);
        }
    }

    /**
     * An empty filter list blocks everything. For CDN events, the type name admits all of them;
     * otherwise the packet's message name must be listed.
     */
    private boolean isAllowed(AbstractPacket<?> pkt) {
        if (pkt.getType().equals(PacketType.CDN_EVENT)) {
            if (filterEvents.contains(pkt.getType().toString())) {
                return true;
            }
            // Throws if the CDN packet has no messageName attribute, since get() is called on an
            // empty Optional.
            HeaderMessageNameField messageNameField = (HeaderMessageNameField) ((CdnEventPacket) pkt).getAttributes().stream().filter(e -> e.getType() == HeaderField.messageName.ordinal()).findFirst().get();
            return filterEvents.contains(messageNameField.getValue());
        } else {
            return filterEvents.contains(pkt.getType().toString());
        }

    }

}
