/*
 * Contract shared by body, div, row and video nodes: find the root body, lay out into a box, and
 * prefix relative watermark paths.
 */
package com.norvanix.media.mixer.video.presentation.xml;

import com.norvanix.media.mixer.video.presentation.Box;
import com.norvanix.sdk.media.YUVFrame;

import java.util.List;
import java.util.Map;

public interface StructuredType {
    BodyType getRootParent();

    void connectToBox(Box box, YUVFrame[] frames, Map<String, Integer> streams, Map<String, List<String>> connections);

    void addWatermarkPrefix(String path);
}
