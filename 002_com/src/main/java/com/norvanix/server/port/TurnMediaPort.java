/*
 * Tests whether a TURN media port is free by trying to bind a UDP socket to it on the local
 * address.
 */
package com.norvanix.server.port;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Port implementation for TURN media ports</p>
 */
public class TurnMediaPort extends AbstractPort {
	
	private static final Logger logger = LoggerFactory.getLogger("MediaPort");
	
	/**
	 * <p>Creates instance of this class</p>
	 * 
	 * @param port port number to represent
	 */
	public TurnMediaPort(int port) {
		super(port);
	}
	
    @Override
    public boolean isBound() {
        // The port counts as free only when this trial bind succeeds. A SocketException or any
        // other failure reports it as bound, and the finally block closes the trial socket so the
        // check does not keep the port.
        DatagramSocket ds = null;
        try {
            ds = new DatagramSocket(port,this.localAddress);
        } catch (SocketException e) {
        	if (logger.isDebugEnabled()) logger.debug("isBound " + port + " is BOUND");
            return true;
        } catch (Exception e) {
        	logger.error("Unexpected exception while checking port", e);
            return true;
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception e) {
                	logger.error("Unexpected error while closing socket upon isBound check "+this);
                }
            }
        }
        logger.debug("isBound " + port + " is FREE");
        return false;
    }	
}
