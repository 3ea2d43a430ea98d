/*
 * Supplies the set of streams currently held by an implementation.
 */
package com.norvanix.cdn.stream;

import java.util.Set;

public interface IStreamStorage {

    Set<IStream> getStreams();

}
