/*
 * Static entry point that opens an MP4 source as an Mp4Container. The path overload reads a
 * setting on each call to choose between two readers. The stream overload has no choice. The
 * caller owns the returned container and must close it.
 */
package com.norvanix.media.mp4.container;

import com.norvanix.media.mp4.container.isoparser.IsoContainer;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.operations.exception.FormatNotSupportedException;

import java.io.IOException;
import java.io.InputStream;

public class ContainerFactory {
    public static Mp4Container open(String path) throws IOException, FormatNotSupportedException {
        // The setting selects between the two path-based readers. An InputStream always uses
        // the new reader.
        if (Settings.VOD_MP4_CONTAINER_NEW.getValue()) {
            // Written fully qualified because the interface in this package has the same simple
            // name.
            return new com.norvanix.media.mp4.track.Mp4Container(path);
        } else {
            return new IsoContainer(path);
        }
    }

    public static Mp4Container open(InputStream inputStream) throws IOException {
        return new com.norvanix.media.mp4.track.Mp4Container(inputStream);
    }
}
