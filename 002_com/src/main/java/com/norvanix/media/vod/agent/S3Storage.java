/*
 * Fetches S3 objects over HTTPS with hand-built Signature Version 4 GET requests, either as a
 * stream or downloaded to a temporary file. Credentials come from one setting, split once when the
 * singleton is created, and both public methods check them before any request. getObject builds
 * the URL, derives the signing key, signs the host and x-amz-date headers, and maps HTTP errors to
 * exceptions. For error statuses other than 404 and 403, it parses the Message element from the
 * XML body.
 */
package com.norvanix.media.vod.agent;

import com.norvanix.media.vod.exception.StreamException;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.Utils;
import com.norvanix.server.http.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.utils.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class S3Storage implements FileStorage {

    protected static final Logger LOG = LoggerFactory.getLogger("AWSS3StorageService");
    private static final String HTTPS_PREFIX = "https://";
    /**
     * Created at class load, so the credentials setting is read once and later changes to it are
     * not seen.
     */
    private static S3Storage INSTANCE = new S3Storage();
    private static String AUTHORIZATION_HEADER = "Authorization";
    private static String DATE_HEADER = "x-amz-date";
    private static String CONTENT_SHA256_HEADER = "x-amz-content-sha256";
    private static String ALGORITHM = "AWS4-HMAC-SHA256";

    /**
     * These stay null unless the setting has at least three ';'-separated parts, and
     * checkCredentials then refuses every request.
     */
    private String region;
    private String accessKey;
    private String secretKey;
    private DocumentBuilderFactory xmlFactory;

    private S3Storage() {
        String[] credentials = Settings.AWS_S3_CREDENTIALS.getValue().split(";");
        // For example, a value with only two parts leaves all three fields null and the XML
        // factory unset.
        if (credentials.length < 3) {
            return;
        }
        this.region = credentials[0];
        this.accessKey = credentials[1];
        this.secretKey = credentials[2];
        xmlFactory = DocumentBuilderFactory.newInstance();
        try {
            // error responses are parsed as XML; refuse DOCTYPE declarations so no external entities are resolved
            xmlFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            LOG.warn("Failed to disable DOCTYPE declarations for XML parser", e);
        }
    }

    public static S3Storage getInstance() {
        return INSTANCE;
    }

    private void checkCredentials() {
        if (region == null || accessKey == null || secretKey == null) {
            throw new StreamException("Invalid AWS S3 credentials. Check aws_s3_credentials property");
        }
    }

    private InputStream getObject(String path) throws Exception {
        URL uri = buildUrl(path);
        Date now = new Date();
        // Date and time are formatted by DateUtils in GMT and joined as yyyyMMdd'T'HHmmss'Z'. The
        // same values must appear in the header, the credential scope and the signing key.
        String dateStamp = DateUtils.formatDate(now, "yyyyMMdd");
        String time = DateUtils.formatDate(now, "HHmmss");
        String dateTime = dateStamp + "T" + time + "Z";

        // A GET has no body, so the payload hash is the SHA-256 of the empty string; it is also
        // sent as x-amz-content-sha256.
        String payloadSha = Utils.sha256("");
        byte[] signingKey = deriveSigningKey(secretKey, dateStamp, region, "s3");
        // Canonical request: method, path, empty query string, the two canonical headers, a blank
        // line, the signed header list and the payload hash. Any change to the signed headers must
        // be matched in SignedHeaders below.
        String canonicalRequest = "GET\n" + uri.getPath() + "\n\nhost:" + uri.getHost() + "\nx-amz-date:" + dateTime + "\n\nhost;x-amz-date\n" + payloadSha;
        // String to sign: the algorithm, the timestamp, the credential scope and the hex SHA-256
        // of the canonical request.
        String toSign = ALGORITHM + "\n" + dateTime + "\n" + dateStamp + "/" + region + "/s3/aws4_request\n" + Utils.sha256(canonicalRequest);
        String authorization = ALGORITHM + " Credential=" + accessKey + "/" + dateStamp + "/" + region + "/s3/aws4_request, SignedHeaders=host;x-amz-date, Signature=" + Utils.hmacSHA256String(toSign, signingKey);
        HttpClient client = new HttpClient(uri, true);
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, authorization);
        headers.put(CONTENT_SHA256_HEADER, payloadSha);
        headers.put(DATE_HEADER, dateTime);
        int status = client.execute(headers);
        // 404 becomes FileNotFoundException so FileVodAgent reports file not found, and 403
        // becomes a credentials error. Any other non-200 body is parsed for its message.
        if (status != 200) {
            if (status == 404) {
                throw new FileNotFoundException();
            }
            if (status == 403) {
                throw new StreamException("Invalid AWS S3 credentials. Check aws_s3_credentials property");
            }
            String message = parseErrorMessage(client.openInputStream());
            throw new StreamException("[" + status + "] " + message);
        }
        return client.openInputStream();
    }

    private URL buildUrl(String path) throws MalformedURLException {
        URL uri;
        if (path.contains(HTTPS_PREFIX)) {
            int i = path.indexOf(HTTPS_PREFIX);
            uri = new URL(path.substring(i));
        } else {
            // Otherwise a virtual-hosted URL is built from the path; for example,
            // "s3/media/dir/a.mp4" gives bucket "media" and key "dir/a.mp4".
            uri = new URL(HTTPS_PREFIX + bucketName(path) + ".s3.amazonaws.com/" + objectKey(path));
        }
        return uri;
    }

    private byte[] deriveSigningKey(String key, String date, String region, String service) throws Exception {
        // Chained HMACs: "AWS4" plus the secret keys the date, and each result keys the next
        // input, namely region, then service, then the literal "aws4_request".
        byte[] init = ("AWS4" + key).getBytes("UTF8");
        byte[] sign = Utils.hmacSHA256(date, init);
        byte[] sign2 = Utils.hmacSHA256(region, sign);
        byte[] sign3 = Utils.hmacSHA256(service, sign2);
        byte[] sign4 = Utils.hmacSHA256("aws4_request", sign3);
        return sign4;
    }

    private String parseErrorMessage(InputStream error) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilder documentBuilder = xmlFactory.newDocumentBuilder();
        Document doc = documentBuilder.parse(new ByteArrayInputStream(IOUtils.toString(error).getBytes("UTF-8")));
        // Uses the text of the first Message element in the error document.
        String message = doc.getDocumentElement().getElementsByTagName("Message").item(0).getTextContent();
        return message;
    }

    @Override
    public File getFile(String path) throws Exception {
        checkCredentials();
        LOG.info("Starting download " + path);
        long start = new Date().getTime();
        // The caller owns the temp file, and FileVodAgent.cleanup deletes it. REPLACE_EXISTING is
        // needed because createTempFile has already created the empty file.
        Path file = Files.createTempFile(null, null);
        try (InputStream s3 = getObject(path)) {
            Files.copy(s3, file, StandardCopyOption.REPLACE_EXISTING);
        }
        long finish = new Date().getTime();
        // Integer division, so 2500 ms logs as 2 seconds.
        LOG.info("Download completed " + path + " in " + ((finish - start) / 1000) + " seconds");
        return file.toFile();
    }

    @Override
    public InputStream openStream(String path) throws Exception {
        checkCredentials();
        return getObject(path);
    }

    private String bucketName(String path) {
        // split with limit 3 keeps slashes inside the key: index 1 is the bucket and index 2 is
        // everything after it.
        return path.split("/", 3)[1];
    }

    private String objectKey(String path) {
        return path.split("/", 3)[2];
    }

}
