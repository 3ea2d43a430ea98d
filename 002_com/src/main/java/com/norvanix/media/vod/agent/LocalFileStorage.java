/*
 * Resolves paths relative to the configured media directory and returns the file or an input
 * stream for them. Paths that normalize to somewhere outside that directory are refused as not
 * found.
 */
package com.norvanix.media.vod.agent;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LocalFileStorage implements FileStorage {

    private static final LocalFileStorage INSTANCE = new LocalFileStorage();

    public static LocalFileStorage getInstance() {
        return INSTANCE;
    }

    private Path resolve(String path) throws FileNotFoundException {
        // The base is made absolute and normalized so the check below compares clean name
        // elements.
        Path base = Paths.get(Config.getFullPath(Settings.MEDIA_DIR.getValue())).toAbsolutePath().normalize();
        Path filePath = Paths.get(Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/" + path));
        // Path.startsWith compares whole name elements, so "../other.mp4", or a sibling directory
        // whose name merely begins with the media directory's name, is rejected.
        if (!filePath.toAbsolutePath().normalize().startsWith(base)) {
            throw new FileNotFoundException(path);
        }
        return filePath;
    }

    @Override
    public File getFile(String path) throws Exception {
        Path filePath = resolve(path);
        // A path inside the base that does not exist also throws FileNotFoundException, which
        // FileVodAgent reports as file not found.
        if (Files.notExists(filePath)) {
            throw new FileNotFoundException(filePath.toString());
        }
        return filePath.toFile();
    }

    @Override
    public InputStream openStream(String path) throws Exception {
        Path filePath = resolve(path);
        if (Files.notExists(filePath)) {
            throw new FileNotFoundException();
        }
        return Files.newInputStream(filePath);
    }

}
