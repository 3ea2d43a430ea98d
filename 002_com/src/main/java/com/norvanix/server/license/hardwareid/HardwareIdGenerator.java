/*
 * Produces a machine identifier and caches it in a static field. generate() checks, in order, the
 * TEST_HW_ID system property, the cache and the EC2 metadata instance id. Only when all of these
 * give nothing does it run two bash pipelines: the first finds the root-mounted device, and the
 * second reads that device's UUID with blkid. It then hashes the UUID through four chained md5
 * rounds. Because generate() is synchronized, concurrent first callers fill the cache only once.
 */
package com.norvanix.server.license.hardwareid;

import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.license.hardwareid.errors.HardwareIdException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareIdGenerator {

    private static Logger log = LoggerFactory.getLogger("norvanix_license.HardwareIdGenerator");
    private static final int LENGTH = 4;

    /**
     * Cache shared by all callers; it stays null until the first successful lookup and is never
     * cleared afterwards.
     */
    private static String hardwareId = null;

    public static synchronized String generate() throws HardwareIdException, IOException {
        // The test property wins even over the cache and is never stored in it, so removing the
        // property brings back the real id.
        String testHwId = System.getProperty("HardwareIdGenerator.TEST_HW_ID");
        if (testHwId != null) {
            log.debug("generate ret: " + testHwId);
            return testHwId;
        }

        if (hardwareId != null) {
            return hardwareId;
        }

        // A non-null instance id is cached at once; on null the field stays null and the disk-UUID
        // path runs.
        hardwareId = getAmazonInstanceId();
        if (hardwareId != null) {
            return hardwareId;
        }

        // Hardware id is derived from the UUID of the device mounted as the root partition

        List<String> getRootPartitionCommand = Arrays.asList("/bin/bash", "-c", "mount | grep \" / \" | awk '{print $1}'");
        Process process = new ProcessBuilder(getRootPartitionCommand).start();
        String rootPartition = IOUtils.toString(process.getInputStream()).replace("\n", "").replace("\r", "");

        List<String> getBlkidCommand = Arrays.asList("/bin/bash", "-c", "blkid " + rootPartition + " -s UUID | cut -d= -f2");
        ProcessBuilder processBuilder = new ProcessBuilder(getBlkidCommand);
        Process blkidProcess = processBuilder.start();
        String blkidResult = IOUtils.toString(blkidProcess.getInputStream());
        // Only double quotes are stripped; any trailing line break from the command output is kept
        // and becomes part of the hashed text.
        blkidResult = blkidResult.replace("\"", "");

        StringBuffer uidBuffer = new StringBuffer();
        String uid = blkidResult;

        // Each round hashes the previous digest, not the UUID: md5(uuid)=h1, md5(h1)=h2,
        // md5(h2)=h3, md5(h3)=h4, and the result is h1+h2+h3+h4 upper-cased.
        for (int i = 0; i < LENGTH; i++) {
            try {
                uid = md5(uid.toString());
            } catch (Exception ex) {
                throw new HardwareIdException("Can not gen hwId", ex);
            }
            uidBuffer.append(uid);
        }
        hardwareId = uidBuffer.toString().toUpperCase();

        return hardwareId;
    }

    /**
     * Returns Amazon EC2 instance id
     * @return Instance id, or null if it can not be read
     */
    public static String getAmazonInstanceId() {
        String instanceId = null;
        // The metadata address can be pointed elsewhere (for example at this machine) with the
        // system property HardwareIdGenerator.INSTANCE_ID_URL.
        String urlString = System.getProperty("HardwareIdGenerator.INSTANCE_ID_URL", "http://169.254.169.254/latest/meta-data/instance-id");
        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            // At most about half a second to connect and one second to read, so an unreachable
            // metadata address delays generate() only briefly.
            connection.setConnectTimeout(500);
            connection.setReadTimeout(1000);
            LineNumberReader reader = new LineNumberReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line is kept; an empty body gives null, which sends generate() on to
            // the disk-UUID path.
            instanceId = reader.readLine();
        } catch (IOException e) {
            // Ignoring exceptions, instanceId == null in this case
        }
        return instanceId;
    }

    public static String md5(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return Utils.md5(key);
    }

    public static String hostName() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }
}
