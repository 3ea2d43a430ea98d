/*
 * Callbacks from a media transport; IceStateListener closes the transport when onHandshake returns
 * false.
 */
package com.norvanix.sfu.transport;

import com.norvanix.dtls.DtlsConnection;
import com.norvanix.sfu.session.MediaEndpoint;

public interface ConnectionListener {

    boolean onHandshake(DtlsConnection connection);

    void onClose();

    void onChannel(MediaEndpoint endpoint);
}
