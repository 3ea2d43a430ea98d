/*
 * Chooses where media files come from, either S3 objects or the local media directory, and lets
 * callers get each one as a local File or as an InputStream.
 */
package com.norvanix.media.vod.agent;

import com.norvanix.sdk.setting.Settings;
import com.google.common.base.Strings;

import java.io.File;
import java.io.InputStream;

public interface FileStorage {

    static FileStorage forPath(String path) {
        return usesS3(path) ? S3Storage.getInstance() : LocalFileStorage.getInstance();
    }

    static boolean usesS3(String path) {
        // A path starting with "s3" uses S3 only when credentials are configured; otherwise it is
        // resolved as a local path under the media directory.
        return path.startsWith("s3") && !Strings.isNullOrEmpty(Settings.AWS_S3_CREDENTIALS.getValue());
    }

    File getFile(String path) throws Exception;

    InputStream openStream(String path) throws Exception;

}
