/*
 * Checks SIP registration end to end: it builds a ClientConfig from the
 * server.registration.credentials property, starts a MainWCSClient with a RegistrationClient, and
 * polls that client's registered flag. Success returns at once; a timeout, interrupt or any
 * throwable falls through to a failed report. The finally block releases the softphone and client
 * on every path.
 */
package com.norvanix.watchdog.tests;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.client.MediaConfig;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.exception.SoftphoneException;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.watchdog.impl.WDEvent;
import com.norvanix.watchdog.impl.WatchDogReport;
import com.norvanix.watchdog.impl.WatchDogServerRegister;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SIPRegDoesNotWorkTest implements IWatchDogTest {

	// Constants
	public static final List<String> MEDIA_PROVIDERS = Lists.newArrayList("WebRTC");
	public static final String Q_VALUE = "0.1";
	public static final String CONTACT_PARAMS = "";
	// display name
	public static final String WATCH_DOG = "WatchDog";
	public static final boolean REG_REQUIRED = true;
	public static final String SWF_URL = "";
	public static final String PAGE_URL = "";
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;
	public static final String SUPPORTED_RESOLUTIONS = "";
	public static final boolean USE_DTLS = true;
	//watchdog.properties
	public static final int REGISTRATION_CHECKING_INTERVAL = 1000;
	public static final int CHECKING_CYCLES = 10;
	private static Logger log = LoggerFactory
			.getLogger(SIPRegDoesNotWorkTest.class);

	@Override
	public WatchDogReport execute() {
		WatchDogReport report = new WatchDogReport(WDEvent.SIPRegDoesNotWork.toString());

		String credentials = WatchDogServerRegister
				.getProperty("server.registration.credentials");

		String delimiter1 = WatchDogServerRegister.getProperty(
				"server.registration.credentials.delimiter1", ",");

		String delimiter2 = WatchDogServerRegister.getProperty(
				"server.registration.credentials.delimiter2", ":");

		// clientConfig setters
		ClientConfig clientConfig = new ClientConfig();
		// The credentials property must be set, since a null value throws here outside any try.
		// split takes regexes, so a delimiter such as '|' or '.' needs escaping; "x:1,y:z" sets
		// field x to 1 and field y to "z".
		String[] creds = credentials.split(delimiter1);
		for (String cred : creds) {
			String[] str = cred.split(delimiter2);
			// A pair without delimiter2 makes str[1] throw outside the try; with "a:b:c" only b is
			// kept.
			String fieldName = str[0];
			String fieldValue = str[1];

			try {
				Field field = ClientConfig.class.getDeclaredField(fieldName);
				field.setAccessible(true);

				// Only Boolean, Integer, int and String fields are set; fields of any other type
				// are skipped without a log.
				if (Boolean.class.equals(field.getType())) {
					field.set(clientConfig, Boolean.parseBoolean(fieldValue));
				} else if (Integer.class.equals(field.getType())
						|| int.class.equals(field.getType())) {
					field.set(clientConfig, Integer.parseInt(fieldValue));
				} else if (String.class.equals(field.getType())) {
					field.set(clientConfig, fieldValue);
				}
			} catch (Exception ex) {
				// A missing field or a bad value is logged and the loop goes on to the next pair.
				log.error("Can't set field: name: " + fieldName + " value: "
						+ fieldValue + " for ClientConfig", ex);
			}
		}

		clientConfig.setQValue(Q_VALUE);
		clientConfig.setContactParams(CONTACT_PARAMS);
		clientConfig.setVisibleName(WATCH_DOG);
		clientConfig.setRegRequired(REG_REQUIRED);
		clientConfig.setSwfUrl(SWF_URL);
		clientConfig.setAuthDate(new Date());

		MediaConfig mc = new MediaConfig();
		mc.setWidth(WIDTH);
		mc.setHeight(HEIGHT);
		mc.setSupportedResolutions(SUPPORTED_RESOLUTIONS);
		mc.setUseDTLS(USE_DTLS);
		mc.setClientConfig(clientConfig);

		log.info("ClientConfig is created: " + clientConfig);

		// watchdog.properties
		int interval = WatchDogServerRegister.getIntProperty(
				"server.registration.checking.interval",
				REGISTRATION_CHECKING_INTERVAL);
		int cycles = WatchDogServerRegister.getIntProperty(
				"server.registration.checking.cycles", CHECKING_CYCLES);

		MainWCSClient wcsClient = null;

		try {

			wcsClient = new MainWCSClient(clientConfig, mc,
					new RegistrationClient(),
					"com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");

			wcsClient.setMediaProviders(MEDIA_PROVIDERS);

			for (int i = 0; i < cycles; i++) {
				try {
					Thread.sleep(interval);
				} catch (InterruptedException iex) {
					// An interrupt ends polling early, which leads to the failed report.
					break;
				}
				if (((RegistrationClient) wcsClient.getClient()).registered) {
					report.setResult(true);
					report.setDescription("Testing user is registered successfully: " + clientConfig.getLogin());
					// Returning here still runs the finally block, so the client is released on
					// success as well.
					return report;
				}
			}
			
			wcsClient.release();
		} catch (Throwable th) {
			// Any throwable is only logged, and the code falls through to the failed report.
			log.error(th.getMessage(), th);
		} finally {
			if (wcsClient != null) {
				try {
					ISoftphone softphone = wcsClient.getSoftphone();
					if (softphone != null) {
						softphone.release(null);
					}
				} catch (SoftphoneException spex) {
					log.error(spex.getMessage(), spex);
				}

				wcsClient.release();
			}
		}

		report.setResult(false);
		report.setDescription("Can't register test user: " + clientConfig.getLogin() 
				+ " checking cycles: " + cycles 
				+ " checking interval: " + interval);
		return report;
	}

	@Override
	public boolean handleFailure() {
		return true;
	}
}
