/*
 * Provides one shared instance that reads two version strings once, at class load, from files
 * found through getFullPath, plus static helpers that need no state. The helpers cover hex-encoded
 * digests and HMACs, date formatting and parsing, day arithmetic, random identifiers and price
 * text. They also fetch an instance id from a fixed metadata URL. getFullPath is the one shared
 * piece: the version reads depend on the application-home system property that it consults. Each
 * date helper builds its own SimpleDateFormat per call, so no formatter is shared between threads.
 */
package com.norvanix.server.commons.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {
	private static Logger log = LoggerFactory.getLogger("_" + Utils.class.getCanonicalName());
	
	/**
	 * System property that getFullPath uses as the base directory for relative file names.
	 */
	public static String SYSTEM_APP_HOME = "com.norvanix.fms.AppHome";
	private static String DEFAULT_DATE_FORMAT = "yyyy.MM.dd";
	private String clientVersion = "unknown";
	private String version = "unknown";
	
	/**
	 * Created eagerly when the class loads, so both version files are read exactly once, before
	 * any getInstance call returns.
	 */
	private static Utils utils = new Utils();
	public static synchronized Utils getInstance(){
		return utils;
	}
	/**
	 * Each version file is read in 255-byte chunks with the default charset, and only the text
	 * before the first newline is kept. If a file can't be opened, its field keeps "unknown"; a
	 * failure after opening leaves whatever text had been read so far.
	 */
	private Utils(){
		FileInputStream in;
		try {
			in = new FileInputStream(getFullPath("client/client.version"));
			byte[] b = new byte[255];
			int l;
			clientVersion = "";
			while((l = in.read(b)) > 0) {
				clientVersion += new String(b, 0, l);
			}
			
			int i = clientVersion.indexOf("\n");
			if (i > -1) {
				clientVersion = clientVersion.substring(0, i);
			}
		} catch (FileNotFoundException e) {
			log.warn("Client version file not found");
		} catch (Exception e) {
			log.error("Error read version of norvanix client", e);
		}
		//Get version of wcs
		try {
			in = new FileInputStream(getFullPath("conf/WCS.version"));
			byte[] b = new byte[255];
			int l;
			version = "";
			while((l = in.read(b)) > 0) {
				version += new String(b, 0, l);
			}
			
			int i = version.indexOf("\n");
			if (i > -1) {
				version = version.substring(0, i);
			}
		} catch (FileNotFoundException e) {
			log.warn("Version file not found");
		} catch (Exception e) {
			log.error("Error read version of norvanix", e);
		}
		
		
	}
	
	public String getClientVersion() {
		return clientVersion;
	}
	
	public String getVersion() {
		return version;
	}
	
	/**
	 * Names starting with "/" pass through unchanged; other names get the property value and a
	 * slash in front. For example, a base of "/opt/app" with "conf/WCS.version" gives
	 * "/opt/app/conf/WCS.version". Without the property, the name stays relative to the working
	 * directory.
	 */
	public static String getFullPath(String fileName){
		if (fileName.startsWith("/")){
			return fileName;
		}
		String fullpath = System.getProperty(SYSTEM_APP_HOME, null);
		return (fullpath != null ? fullpath + "/" : "")+ fileName;
	}
	
	public static boolean isWindows() {
	    // Lower-cases the os.name property, so any value containing "win" in any case counts as
	    // Windows.
	    return System.getProperty("os.name").toLowerCase().contains("win");
	}
	
	/**
	 * An upper-cased random UUID string begins with 8 hex digits before its first dash, so the
	 * result is 8 characters drawn from 0-9 and A-F.
	 */
	public static String generatePassword(){
		return UUID().substring(0, 8);
	}
	
	public static String UUID(){
		return java.util.UUID.randomUUID().toString().toUpperCase();
	}
	
	/**
	 * Hashes the UTF-8 bytes of the value and returns the 16-byte digest as hex text.
	 */
	public static String md5(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] buffer = value.getBytes("UTF-8");
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    byte [] result = md.digest(buffer);
		return HexUtils.toHexString(result);
	}
	
	final private static String HMAC_SHA256 = "HmacSHA256";
	
	public static String hmacSHA256String(String data, byte[] key)
	        throws Exception  {    
		return HexUtils.toHexString(hmacSHA256(data, key));
	}
	
	/**
	 * The key bytes are used as given, while the data is encoded as UTF-8 before signing.
	 */
	public static byte[] hmacSHA256(String data, byte[] key)
	        throws Exception  {       
	    Mac mac = Mac.getInstance(HMAC_SHA256);
	    mac.init(new SecretKeySpec(key, HMAC_SHA256));
	    return mac.doFinal(data.getBytes("UTF8"));
	}
	
	/**
	 * Both key and message are UTF-8 encoded. The message and its hex result are written to the
	 * info log on every call.
	 */
	public static String hmacMd5(String key, String message) throws Exception {
		SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacMD5");
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(signingKey);
		String res = HexUtils.toHexString(mac.doFinal(message.getBytes("UTF-8")));
		log.info("hmacMd5 message={} result={}", message, res);
	    return res;
	}
	
	public static String sha256(String value) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// Unlike md5, this encodes the value with the platform default charset.
		byte[] buffer =  value.getBytes();
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] result = md.digest(buffer);
		return HexUtils.toHexString(result);
	}
	
	public static String newDate(){
		return dateAsString(new Date(), "yyyy.MM.dd.HH.mm.ss");
	}
	
	/**
	 * A null input returns null rather than throwing, while unparsable text raises ParseException.
	 */
	public static Date parseDate(String date, String pattern) throws ParseException{
		if (date == null) return null;
		return new SimpleDateFormat(pattern).parse(date);
	}
	
	public static Date parseDate(String date) throws ParseException{
		if (date == null) return null;
		return new SimpleDateFormat(DEFAULT_DATE_FORMAT).parse(date);
	}
	
	/**
	 * Returns null for a null date, so callers can format optional values without their own check.
	 */
	public static String dateAsString(Date date, String pattern){
		if (date == null) return null;

		return new SimpleDateFormat(pattern).format(date);
	
	}
	public static String dateAsString(Date date){
		if (date == null) return null;

		return new SimpleDateFormat(DEFAULT_DATE_FORMAT).format(date);
	}
	
	/**
	 * Uses a Calendar in the default time zone, so negative values go back in time and month or
	 * year boundaries roll over.
	 */
	public static Date addDays(Date date, int value) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date); 
		cal.add(Calendar.DATE, value);
		return cal.getTime();
	}

    public static String formatPrice(Double price) {
        // Always prints two decimals, rounding half-up, and uses the default locale's decimal
        // separator; 3.456 becomes "3.46".
        return String.format("%.2f", price);
    }

	/**
	 * Reads the first line from the metadata URL with a 500 ms connect timeout and a 1000 ms read
	 * timeout. Any IOException, including a timeout off that network, yields null.
	 */
	public static String getAmazonInstanceId() {
        URL weburl = null;
        String amazonInstanceId = null;
        String amazonInstanceIdAPI = "http://169.254.169.254/latest/meta-data/instance-id";
        try {
        	weburl = new URL(amazonInstanceIdAPI);
        	URLConnection connection = weburl.openConnection();
			connection.setConnectTimeout(500);
			connection.setReadTimeout(1000);
        	amazonInstanceId = new LineNumberReader(new InputStreamReader(connection.getInputStream()))
        		.readLine();
        } catch (IOException e){
        	return null;
        }
        
        return amazonInstanceId;
    }
}
