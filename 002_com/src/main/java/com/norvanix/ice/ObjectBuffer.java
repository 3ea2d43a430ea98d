/*
 * Holds up to capacity objects in a first-in, first-out pool, with every operation synchronized.
 * get returns null when the pool is empty, and add logs and drops the object when the pool is
 * full.
 */
package com.norvanix.ice;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectBuffer<T> {

	protected static final Logger log = LoggerFactory.getLogger(ObjectBuffer.class);

	protected final int capacity;
	protected final List<T> buffer;

	public ObjectBuffer(int capacity) {
		this.capacity = capacity;
		this.buffer = new ArrayList<T>(capacity);
	}

	public synchronized T get() {
		if (buffer.isEmpty()) {
			
			return null;
		}

		// remove(0) takes the oldest entry and shifts the rest down.
		return buffer.remove(0);
	}

	public synchronized void add(T o) {
		if (buffer.size() == capacity) {
			log.error("ObjectBuffer overflow, size " + buffer.size() + " capacity " + capacity);
		} else {
			buffer.add(o);
		}
	}

	public synchronized int size() {
		return buffer.size();
	}
	
	public synchronized void clear() {
		buffer.clear();
	}
}
