package com.norvanix.server.ws.client;

import org.jboss.netty.channel.ChannelFuture;

/**
 * WebSocket client connection.
 * 
 */
public interface Session {
	/**.
	 * Appends new listener.
	 * @param listener new listener
	 */
	public void addListener2(ConnectionListener listener);
	/**.
	 * Appends new listener, see {@link #addListener2(ConnectionListener)}.
	 * @param listener new listener
	 */
	public default void addListener(ConnectionListener listener) {
		// Same behaviour as addListener2.
		addListener2(listener);
	}
	/**.
	 * Removes connection listener.
	 * @param listener existing listener
	 */
	public void removeListener(ConnectionListener listener);
	/**.
	 * Connects session to the remote end-point.
	 * @param localPort local port to bind to; not bound if not positive
	 * @throws Exception
	 */
	public void connect(int localPort) throws Exception;
	/**.
	 * Connects without binding a local port
	 * @throws Exception
	 */
	public void connect() throws Exception;
	/**.
	 * Closes and disconnects session.
	 */
	public void disconnect();
	/**.
	 * Sends {@link Message} to the server.
	 * @param msg message
	 * @return netty future
	 */
	public ChannelFuture send(Message msg);
	/**
	 * Tries to sends {@link Message} to the server.
	 * @param msg message
	 * @return success status
	 */
	public boolean trySend(Message msg);
	/**.
	 * Session state
	 * @return session state
	 */
	public WsState getState();
	/**.
	 * Session remote host's name
	 * @return remote host
	 */
	public String getHost();
	/**.
	 * Session last activity time in milliseconds
	 * @return last activity time
	 */
	public long getLastActivityTime();
}
