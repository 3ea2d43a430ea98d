/*
 * A one-shot thread that marks a stream FAILED with a given info text and ends its publish or
 * subscribe session on a MediaWCSClient. It then sends the updated stream to the client's callback
 * handler. run picks the branch from the SessionType and reports exactly one outcome to the
 * listener: failed if termination threw, terminated otherwise. If the client no longer holds the
 * stream, nothing changes, yet success is still reported.
 */
package com.norvanix.server.session;

import com.norvanix.media.session.SessionType;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import org.slf4j.Logger;

public class SessionTerminator extends Thread {

    private final MediaWCSClient client;
    private final Stream stream;
    private final SessionType type;
    private final SessionTerminationListener listener;
    private final String info;
    /**
     * Assigned in run from the client's WCSClient and named after this thread, so it is null until
     * the thread starts.
     */
    private Logger log;

    public SessionTerminator(MediaWCSClient client, Stream stream, String info, SessionType streamType,
                             SessionTerminationListener listener) {
        this.client = client;
        this.stream = stream;
        this.type = streamType;
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        log = client.getWCSClient().getLogger(getName());
        try {
            // A SessionType other than PUBLISH or SUBSCRIBE does nothing and is reported as
            // terminated.
            switch (type) {
                case PUBLISH :
                    terminatePublish();
                    break;
                case SUBSCRIBE:
                    terminateSubscribe();
                    break;
            }
        } catch (Exception e) {
            // Only the stream is logged, not the exception; the listener is told of the failure
            // and success is not reported.
            log.error("Failed to terminate stream " + stream);
            listener.sessionTerminationFailed(stream);
            return;
        }
        listener.sessionTerminated(stream);
    }

    private void terminateSubscribe() {
        log.info("Terminate subscribe stream " + stream);

        if (client.containsSubscribeStream(stream)) {
            // Status and info are set before terminating and notifying, so the notified stream
            // carries FAILED and the termination reason.
            stream.setStatus(StreamStatus.FAILED);
            stream.setInfo(info);
            client.terminateSubscribeSession(stream);
            client.getCallbackHandler().notifyStreamStatusEvent(stream);

            log.info("Stream terminated");
        }
    }

    private void terminatePublish() {
        log.info("Terminate publish stream " + stream);

        if (client.containsPublishStream(stream)) {
            stream.setStatus(StreamStatus.FAILED);
            stream.setInfo(info);

            client.terminatePublishStreamAndSession(stream);
            client.getCallbackHandler().notifyStreamStatusEvent(stream);
        }
        // Logged whether or not the client still held the stream, unlike the subscribe path.
        log.info("Stream terminated");
    }
}
