/*
 * Turns a transfer object into a Stream; both public methods make the same AmfConverter call and
 * give the same result.
 */
package com.norvanix.util;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.commons.rmi.data.impl.Stream;

/**
 * Streams from the transfer objects agents receive; see AmfConverter.
 */
public final class StreamConverter {

    private StreamConverter() {
    }

    public static Stream convert(TransferObject transferObject) {
        return AmfConverter.fromTransferObject(transferObject);
    }

    public static Stream toStream(TransferObject transferObject) {
        return AmfConverter.fromTransferObject(transferObject);
    }
}
