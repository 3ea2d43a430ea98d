/*
 * Contract for feeding frames in with process and taking normalized frames out with pollFrame.
 */
package com.norvanix.media.normalizer;

import com.norvanix.media.depacketizer.AbstractDepacketizer;

public interface Normalizer {
    void process(AbstractDepacketizer packet);

    AbstractDepacketizer pollFrame();

    boolean accepts(AbstractDepacketizer packet);

    void setConfig(byte[]... configNals);
}
