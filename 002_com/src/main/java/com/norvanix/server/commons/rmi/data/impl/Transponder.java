/*
 * A transponder carries every filter field and tests itself against a filter: a null filter, or a
 * null URL or stream name in it, matches anything.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ITransponder;

public class Transponder extends TransponderFilter implements ITransponder {
	
	public boolean matchesFilter(TransponderFilter filter) {
		return filter == null ||
				((filter.getRtmpUrl() == null || filter.getRtmpUrl().equals(this.getRtmpUrl())) && (filter.getStreamName() == null || filter.getStreamName().equals(this.getStreamName())));
	}

}
