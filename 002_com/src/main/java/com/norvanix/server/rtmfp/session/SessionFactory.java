/*
 * Builds a Session for a client from its far id and cipher keys.
 */
package com.norvanix.server.rtmfp.session;

import com.norvanix.server.rtmfp.client.RtmfpClient;

public interface SessionFactory {
    public Session createSession(int farId, byte[] decryptKey, byte[] encryptKey, RtmfpClient client);
}
