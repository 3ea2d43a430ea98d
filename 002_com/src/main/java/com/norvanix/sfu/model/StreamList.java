/*
 * Wraps a list of StreamDescriptor objects; the no-arg constructor leaves the list null, not
 * empty.
 */
package com.norvanix.sfu.model;

import java.util.List;

public class StreamList {

    private List<StreamDescriptor> streams;

    public StreamList() {
	}

	public StreamList(List<StreamDescriptor> streams) {
		this.streams = streams;
	}

	public List<StreamDescriptor> getStreams() {
        return streams;
    }

    public void setStreams(List<StreamDescriptor> streams) {
        this.streams = streams;
    }

}
