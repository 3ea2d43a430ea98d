/*
 * Wraps an array of per-session media statistics with the Context fields; the array is stored and
 * returned by reference, so holders share it.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.IMediaSessionsStatParams;
import com.norvanix.server.commons.rmi.data.IMediaStatParams;

public class MediaSessionsStatParams extends Context implements IMediaSessionsStatParams {

	private IMediaStatParams[] mediaStatParams;

	@Override
	public IMediaStatParams[] getMediaStatParams() {
		return mediaStatParams;
	}

	@Override
	public void setMediaStatParams(IMediaStatParams[] mediaStatParams) {
		this.mediaStatParams = mediaStatParams;
	}
}
