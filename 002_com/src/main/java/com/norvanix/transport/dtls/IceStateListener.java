/*
 * Watches an ICE agent's state and drives the transport through its next steps. Entering RUNNING
 * starts a one-shot timeout thread, and any finished state interrupts it. On COMPLETED, it takes
 * the stun socket of the first component of the "bundle" stream and runs the DTLS handshake on it.
 * The handshake result becomes the session's SRTP transformer, then the tracks are started on that
 * socket, and only after that is the listener asked to accept the keys. FAILED, any setup error or
 * a timeout ends in the listener's onReject, and most of these paths also close the session.
 */
package com.norvanix.transport.dtls;

import com.norvanix.srtp.transform.SrtpTransformer;
import com.norvanix.dtls.SrtpCryptoOffer;
import com.norvanix.ice.Component;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.sdk.setting.Settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.ice4j.ice.IceProcessingState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to handle ICE agent state changes
 *
 */
public class IceStateListener implements PropertyChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(IceStateListener.class);

    private final DtlsIceTransport session;
    private Thread timeoutThread;

    public IceStateListener(DtlsIceTransport session) {
        this.session = session;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The new value is cast without a check, so this listener expects only agent state
        // changes.
        IceProcessingState iceState = (IceProcessingState) evt.getNewValue();
        LOG.info("propertyChange Agent for id = " + session.getId() + " entered the " + iceState + " state.");
        if(iceState == IceProcessingState.RUNNING) {
            startTimeout();
        } else if(iceState.isOver()) {
            cancelTimeout();
        }
        if(iceState == IceProcessingState.COMPLETED) {
            try {
                // Only the first component of the "bundle" stream is used, because the handshake
                // and every track share one socket.
                IStunSocket stunSocket = ((Component) session.agent.getStream("bundle").getComponents().get(0)).getStunSocket();
                // The order matters: dtlsConfig is set before startTracks and before accept, so
                // both of them see the new transformer.
                SrtpCryptoOffer cryptoOffer = session.performDtlsHandshake(session.isControlling(), stunSocket);
                session.dtlsConfig = new SrtpTransformer(cryptoOffer);
                
                session.startTracks(stunSocket);
                // The agent keeps the selected pair alive by itself once ICE completed; a rejection
                // of the keys closes the session.
                if(!session.listener.accept(session.dtlsConfig)) {
                    LOG.error("Initialization failed, closing");
                    session.close();
                }
            } catch (StunSocketClosedException e) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug("Stun socket already close by stopping session " + session.getId());
                }
                session.close();
            } catch(Exception e) {
                LOG.error(e.getMessage(), e);
                try {
                    session.listener.onReject();
                    session.close();
                } catch(Exception ex) {
                    LOG.error(ex.getMessage(), ex);
                }
            }
        } else if(iceState == IceProcessingState.FAILED) {
            try {
                session.listener.onReject();
                session.close();
            } catch(Exception e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Cancels ice timeout thread
     */
    private void cancelTimeout() {
        if(timeoutThread != null) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
    }

    /**
     * Starts ice process timeout thread
     */
    private void startTimeout() {
        if(timeoutThread == null) {
            timeoutThread = new Thread("IceTimeoutThread - " + session.getId()) {
                @Override
                public void run() {
                    try {
                        // The setting is in seconds, so a value of 10 sleeps 10000 ms. If the
                        // agent is still RUNNING after that, only onReject is called and the
                        // session is not closed here.
                        sleep(Settings.ICE_TIMEOUT.getValue() * 1000);
                        if(session.agent.getState() == IceProcessingState.RUNNING) {
                            try {
                                session.listener.onReject();
                            } catch(Exception e) {
                                LOG.error(e.getMessage(), e);
                            }
                        }
                    } catch(InterruptedException e) {
                        LOG.info("Ice timeout thread interrupted");
                    }
                }
            };
            timeoutThread.start();
        }
    }
}
