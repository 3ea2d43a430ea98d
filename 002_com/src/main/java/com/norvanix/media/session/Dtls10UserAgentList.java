/*
 * Holds a lazily created singleton list of user-agent strings read line by line from the dtls0_ua
 * file in the conf directory, and answers whether a given user agent is on that list. After the
 * first load, a background thread watches the conf directory: it reloads the list when the file is
 * created or modified and clears it when the file is deleted. Lookups and loads synchronise on a
 * shared lock object.
 */
package com.norvanix.media.session;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * list of user agents, which do not support dtls 1.2, created for retrieving user agent list from file
 */
public class Dtls10UserAgentList {

	private final static String LOGGER_NAME = "DtlsZeroUserAgent";
	private final static Logger log = LoggerFactory.getLogger(LOGGER_NAME);
	private static String UA_FILE_NAME = "dtls0_ua";

	private static Path confDir;
	private static Path uaFilePath;

	private static Dtls10UserAgentList instance;

	private List<String> userAgents;

	private final Object lock = new Object();

	static {
		// Both paths are resolved once, at class load: the directory to watch and the file inside
		// it.
		Config.getInstance();
		confDir = Paths.get(Config.getFullPath("conf"));
		Config.getInstance();
		uaFilePath = Paths.get(Config.getFullPath("conf/" + UA_FILE_NAME));
	}

	private Dtls10UserAgentList() throws IOException {
		loadUserAgents();
		// The watcher thread starts only after the first load succeeds.
		Thread watchThread = new Thread(new UserAgentFileWatcher());
		watchThread.start();
	}

	/**
	 * If the first load throws IOException, the error is logged and null is returned; a later call
	 * tries again.
	 */
	public synchronized static Dtls10UserAgentList getInstance() {
		if (instance == null) {
			try {
				instance = new Dtls10UserAgentList();
			} catch (IOException e) {
				log.error("Error while opening file ", e);
			}
		}
		return instance;
	}

	/**
	 * checks if user agent is present in list
	 *
	 * @param userAgent user agent to check
	 * @return true if user agent is present in list; a client that names no user agent is not on it
	 */
	public boolean isDtls10UserAgent(String userAgent) {
		synchronized (lock) {
			if (userAgent == null) {
				return false;
			}

			// Exact mode needs a line identical to the user agent, whitespace included. Substring
			// mode matches when any non-blank trimmed line occurs inside it: a line " Chrome/49 "
			// matches "Mozilla/5.0 Chrome/49.0" only in substring mode.
			if (!Settings.DTLS0_UA_MATCH_SUBSTRING.getValue()) {
				return userAgents.contains(userAgent);
			}

			return userAgents.stream().anyMatch(
					ua -> (!ua.trim().isEmpty()) && userAgent.contains(ua.trim())
			);
		}
	}

	private void loadUserAgents() throws IOException {
		synchronized (lock) {
			// A missing file gives an empty list instead of an error.
			if (Files.exists(uaFilePath)) {
				userAgents = Files.readAllLines(uaFilePath);
			} else {
				log.warn("Dtls 1.0 UA file not found");
				userAgents = new ArrayList<>();
			}
		}

	}

	private class UserAgentFileWatcher implements Runnable {
		@Override
		public void run() {
			try {
				WatchService watcher = FileSystems.getDefault().newWatchService();
				// WatchService watches directories, so the whole conf directory is registered and
				// events are filtered by file name.
				confDir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
				WatchKey key;
				do {
					key = null;
					try {
						key = watcher.take();
					} catch (InterruptedException e) {
						log.error("Error while taking key", e);
					}
					for (WatchEvent<?> event : key.pollEvents()) {
						WatchEvent.Kind<?> kind = event.kind();
						Path eventPath = (Path) event.context();
						// The event context is a file name relative to the directory, so it is
						// compared with the bare file name.
						if (eventPath.toString().equals(UA_FILE_NAME)) {
							if (kind == StandardWatchEventKinds.ENTRY_MODIFY || kind == StandardWatchEventKinds.ENTRY_CREATE) {
								try {
									log.debug("Dtls 1.0 UA list modified, reloading");
									loadUserAgents();
								} catch (IOException e) {
									log.error("Error while reloading dtls 1.0 ua list ", e);
								}
							} else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
								log.debug("Dtls 1.0 UA list deleted");
								userAgents.clear();
							}
						}
					}
				} while (key.reset());
			} catch (IOException e) {
				log.error("Error while registering watcher", e);
			}
		}
	}

}
