/*
 * Maps a per-decoder file, named by the configured shm path plus the pointer as unsigned decimal,
 * read-write into memory and creates the file if it is absent.
 */
package com.norvanix.media.transcoder.ffmpeg;

import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;

public class SharedMemory {
    public static MappedByteBuffer openSharedMemory(Logger log, long pointer) {
        try {
            FileChannel channel = FileChannel.open(
                    new File(Settings.QUEUE_TRANSCODER_SHM_PATH.getValue() + Long.toUnsignedString(pointer)).toPath(),
                    StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
            // The size setting is in MiB; for example 8 maps 8388608 bytes and grows the file to
            // that length if it is shorter.
            MappedByteBuffer cache  = channel.map(FileChannel.MapMode.READ_WRITE, 0, Settings.QUEUE_TRANSCODER_SHM_SIZE.getValue().intValue() * 1024 * 1024);
            // Closing the channel does not unmap the buffer, which stays valid after this.
            channel.close();
            cache.load();
            return cache;
        } catch (IOException e) {
            log.error("Can not open shm memory: " + e.getMessage(), e);
        }

        // Callers get null when the file cannot be opened or mapped.
        return null;
    }
}
