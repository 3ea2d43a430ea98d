/*
 * Pairs a media session with the listener registered for it, so MultiStreamRecorder can remove
 * exactly that listener when it detaches or clears sessions.
 */
package com.norvanix.media.mp4;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.listeners.SessionListener;

public class SessionEntry {
	private final MediaSession session;
	private final SessionListener listener;

	public SessionEntry(MediaSession session, SessionListener listener) {
		this.session = session;
		this.listener = listener;
	}

	public MediaSession getSession() {
		return session;
	}

	public SessionListener getListener() {
		return listener;
	}

}
