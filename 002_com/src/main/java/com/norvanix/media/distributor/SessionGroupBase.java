/*
 * Session membership queries and naming common to distributor groups.
 */
package com.norvanix.media.distributor;

public interface SessionGroupBase {

    boolean removeSession(String id);
	
	boolean isEmpty();
	
	boolean containsSession(String id);

    boolean isProxy();

    String getName2();

}
