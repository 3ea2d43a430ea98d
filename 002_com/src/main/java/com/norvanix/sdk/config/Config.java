/*
 * Reads startup metadata from files under the application home: client version, server version,
 * patch version and a node id, which is generated and saved if it cannot be read. The singleton
 * constructor does this reading once, on the first getInstance call, and fills the static NODE_ID
 * as a side effect. Static helpers also give the native library extension for the OS and a
 * normalized CPU architecture, and resolve relative paths against the home directory used by every
 * file read here.
 */
package com.norvanix.sdk.config;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {

    public static final String OS_ARCH_X8664 = "x8664";
    public static final String OS_ARCH_X86 = "X86";
    /**
     * Filled lazily by the first getOsArch call and reused afterwards.
     */
    public static String osArch = null;
    /**
     * Stays empty until getInstance first builds the singleton.
     */
    public static String NODE_ID = "";


    private static Logger log = LoggerFactory.getLogger("_com.norvanix.sdk.client.Config");

    private static String extension = null;
    private static Config config;
    private String clientVersion = "";
    private String version = "";
    private String versionPath = "";

    static {
        try {
            String osName = System.getProperty("os.name").toLowerCase();
            // The lowercased OS name decides the suffix, for example "windows 10" gives ".dll" and
            // "linux" gives ".so".
            if (osName.matches(".*win.*"))
                extension = ".dll";
            else
                extension = ".so";
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Each file is read in its own try block, so a missing or unreadable file only leaves its
     * field empty and does not stop the later reads.
     */
    private Config() {
        try {
            String versionFilePath = getFullPath("client2/client.version");
            FileInputStream versionReader = new FileInputStream(versionFilePath);
            byte[] buff = new byte[255];
            int len = 0;
            // The file is read in 255-byte chunks appended to the string, and then only the text
            // before the first newline is kept.
            while ((len = versionReader.read(buff)) > 0) {
                clientVersion += new String(buff, 0, len);
            }
            int pos = clientVersion.indexOf("\n");
            if (pos > -1)
                clientVersion = clientVersion.substring(0, pos);
        } catch (FileNotFoundException e) {
            log.warn("Client version file not found");

        } catch (Exception e) {
            log.error("Error read version of norvanix client", e);
        }

        try {
            String versionFilePath = getFullPath("conf/WCS.version");
            FileInputStream versionReader = new FileInputStream(versionFilePath);
            byte[] buff = new byte[255];
            int len = 0;
            while ((len = versionReader.read(buff)) > 0) {
                version += new String(buff, 0, len);
            }
            int pos = version.indexOf("\n");
            if (pos > -1)
                version = version.substring(0, pos);
        } catch (FileNotFoundException e) {
            log.warn("Version file not found");
        } catch (Exception e) {
            log.error("Error read version of norvanix", e);
        }

        try {
            // Unlike the other versions, this text is not cut at the first newline and is only
            // logged.
            String versionFilePath = getFullPath("conf/norvanix_patch.version");
            FileInputStream versionReader = new FileInputStream(versionFilePath);
            byte[] buff = new byte[255];
            int len = 0;
            while ((len = versionReader.read(buff)) > 0) {
                versionPath += new String(buff, 0, len);
            }
            log.info("Installed PATCH with version: " + versionPath);
        } catch (FileNotFoundException e) {
            log.info("Patches NOT installed");
        } catch (Exception e) {
            log.error("Error read version of norvanix", e);
        }

        try {
            String nodeIdPath = getFullPath("conf/node_id");
            FileInputStream nodeIdReader = new FileInputStream(nodeIdPath);
            byte[] buff = new byte[255];
            int len = 0;
            while ((len = nodeIdReader.read(buff)) > 0) {
                NODE_ID += new String(buff, 0, len);
            }
            int pos = NODE_ID.indexOf("\n");
            if (pos > -1)
                NODE_ID = NODE_ID.substring(0, pos);
        } catch (Exception e) {
            log.warn("Failed to read node_id, auto generating");
            String nodeIdSuffix = RandomStringUtils.randomAlphanumeric(32);
            NODE_ID = nodeIdSuffix + "@" + Settings.IP.getValue();
            try {
                String path = Config.getFullPath("conf/node_id");
                FileOutputStream confSaver = new FileOutputStream(path);
                confSaver.write(NODE_ID.getBytes());
                confSaver.close();
            } catch (IOException e2) {
                log.warn("Failed to write node_id", e2);
            }
        }

        log.info("NODE_ID: " + NODE_ID);
    }

    /**
     * Maps the os.arch property by substring: "amd64" contains "64" and becomes "x8664", a value
     * containing "86" becomes "X86"; any other value is logged and returned unchanged.
     */
    public static String getOsArch() {
        if (osArch == null) {
            osArch = System.getProperty("os.arch");
            log.info("getOsArch: " + osArch);
            if (osArch.matches(".*64.*"))
                osArch = OS_ARCH_X8664;
            else if (osArch.matches(".*86.*"))
                osArch = OS_ARCH_X86;
            else
                log.error("UNKNOWN OS ARCHITECT: " + osArch);
        }
        return osArch;
    }

    public static String getExtension() {
        return extension;
    }

    public static synchronized Config getInstance() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    /**
     * Absolute paths are returned unchanged; otherwise, with the app home property set to
     * "/opt/app", "conf/node_id" becomes "/opt/app/conf/node_id", and with it unset the path stays
     * relative to the working directory.
     */
    public static String getFullPath(String relativePath) {
        if (relativePath.startsWith("/")) {
            return relativePath;
        }
        String prefixPath = System.getProperty(Utils.SYSTEM_APP_HOME, null);
        prefixPath = (prefixPath != null ? prefixPath + "/" : "");
        return prefixPath + relativePath;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getVersion() {
        return version;
    }

    private String readFile(String path, Charset encoding)
            throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    /**
     * Returns defaultConfig when the file under conf is absent or cannot be read; when it is read,
     * its full contents are logged at info level.
     */
    public String readConfigAsString(String configName, String defaultConfig) {
        String config = defaultConfig;
        String configFile = getFullPath("conf/" + configName);
        if (new File(configFile).exists()) {
            try {
                config = readFile(configFile, Charset.defaultCharset());
                log.info("Config has been parsed from path: " + configFile + "\n" + config);
            } catch (IOException e) {
                log.error("Can't read config file " + configFile);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("readConfigAsString\n" + config);
        }
        return config;
    }
}
