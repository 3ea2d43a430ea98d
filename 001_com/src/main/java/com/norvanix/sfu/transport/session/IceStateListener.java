/*
 * Watches an ICE agent's state changes for a DefaultMediaTransport and drives what follows.
 * Entering RUNNING starts a one-shot timeout thread, and a finished state interrupts it. On
 * COMPLETED it builds the DTLS connection on the STUN socket of the bundle stream's first
 * component, attaches that socket and asks the connection listener to accept the handshake; on
 * FAILED or on errors it notifies the listener and closes. It reads and writes the owner's agent,
 * dtlsConnection and connectionListener fields directly.
 */
package com.norvanix.sfu.transport.session;

import com.norvanix.ice.Component;
import com.norvanix.ice.IStunSocket;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.sdk.setting.Settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.ice4j.ice.IceProcessingState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IceStateListener implements PropertyChangeListener{

    private static final Logger LOGGER = LoggerFactory.getLogger(IceStateListener.class);

    private final DefaultMediaTransport owner;
    /**
     * At most one timeout thread is held; null when none is pending.
     */
    private Thread timeoutThread;

    public IceStateListener(DefaultMediaTransport owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        IceProcessingState newState = (IceProcessingState) propertyChangeEvent.getNewValue();
        LOGGER.info("propertyChange Agent for id = " + owner.getLocalUfrag() + " entered the " + newState + " state.");
        if (newState == IceProcessingState.RUNNING) {
            startTimeout();
        } else if (newState.isOver()) {
            cancelTimeout();
        }

        if (newState == IceProcessingState.COMPLETED) {
            try {
                // A missing bundle stream or empty component list throws here and falls into the
                // generic handler below, which notifies the listener and closes.
                IStunSocket stunSocket = ((Component) owner.agent.getStream("bundle").getComponents().get(0)).getStunSocket();
                // dtlsConnection must be set before onHandshake, which receives it as its
                // argument.
                owner.dtlsConnection = owner.createDtlsSession(stunSocket);
                owner.attachSocket(stunSocket);
                // ice4j keeps the checks alive by itself once ICE is complete.
                if (!owner.connectionListener.onHandshake(owner.dtlsConnection)) {
                    LOGGER.error("Initialization failed, closing");
                    owner.close();
                }
            } catch (StunSocketClosedException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Stun socket already close by stopping session " + owner.getLocalUfrag());
                }
                owner.close();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                try {
                    owner.connectionListener.onClose();
                    owner.close();
                } catch (Exception closeException) {
                    LOGGER.error(closeException.getMessage(), closeException);
                }
            }
        } else if (newState == IceProcessingState.FAILED) {
            // Notify the listener and close the transport
            try {
                owner.connectionListener.onClose();
                owner.close();
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    private void cancelTimeout() {
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
    }

    /**
     * Sleeps ICE_TIMEOUT seconds (10 gives 10000 ms); if the agent is still RUNNING then, only
     * onClose is called and the transport is not closed here. An interrupt from cancelTimeout ends
     * the thread with no action.
     */
    private void startTimeout() {
        if (timeoutThread == null) {
            timeoutThread = new Thread("IceTimeoutThread - " + owner.getLocalUfrag()) {
                @Override
                public void run() {
                    try {
                        sleep(Settings.ICE_TIMEOUT.getValue()*1000);
                        if (owner.agent.getState() == IceProcessingState.RUNNING ) {
                            try {
                                owner.connectionListener.onClose();
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    } catch (InterruptedException e) {
                        LOGGER.info("Ice timeout thread interrupted");
                    }
                }
            };
            timeoutThread.start();
        }
    }
}
