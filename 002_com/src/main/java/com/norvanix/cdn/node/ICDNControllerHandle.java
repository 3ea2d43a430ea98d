/*
 * Lets callers ask an in-group controller node to calculate a route for a stream and profile,
 * getting false when no controller is known.
 */
package com.norvanix.cdn.node;

import com.norvanix.cdn.message.CDNMessage;
import com.norvanix.cdn.message.ISynchronizedMessageHandle;
import com.norvanix.cdn.profile.Profile;

public interface ICDNControllerHandle {

    boolean requestRouteCalculation(ISynchronizedMessageHandle<CDNMessage> messageHandle, String stream, Profile profile);

}
