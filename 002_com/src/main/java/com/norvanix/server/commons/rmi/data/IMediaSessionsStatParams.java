/*
 * Wraps an array of per-session media statistics inside one IContext.
 */
package com.norvanix.server.commons.rmi.data;

public interface IMediaSessionsStatParams extends IContext {
    public IMediaStatParams[] getMediaStatParams();

    public void setMediaStatParams(IMediaStatParams[] mediaStatParams);
}
