/*
 * Holds an error reply from a remote HTTP API, read from JSON with unknown fields ignored.
 * fromJson turns a numeric status string into statusCode. isValid accepts only a 4xx code with a
 * non-empty reason, so callers can fall back to the HTTP status line in every other case.
 */
package com.norvanix.rest.client;

import com.norvanix.util.Utils;
import com.google.common.base.Strings;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for deserialisation of error statuses from HTTP API requests
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorStatus {

	private static Logger log = LoggerFactory.getLogger("ErrorStatus");

	private String status;
	private String reason;
	/**
	 * -1 marks a missing or non-numeric status; -1 / 100 is 0, so such an instance fails is4xx.
	 */
	private int statusCode = -1;

	/**
	 * Default constructor for mapper
	 */
	ErrorStatus() {
	}

	ErrorStatus(int code, String reason) {
		this.statusCode = code;
		this.reason = reason;
	}

	public static ErrorStatus fromJson(String json) throws IOException {
		ErrorStatus newStatus = Utils.objectMapper.readValue(json, ErrorStatus.class);
		// A status of "404" becomes 404, while a non-numeric value such as "error" leaves -1.
		if(StringUtils.isNumeric(newStatus.status)) {
			newStatus.statusCode = Integer.parseInt(newStatus.status);
		}
		return newStatus;
	}

	public static boolean isValid(ErrorStatus status) {
		if(status == null) {
			return false;
		}
		if(!status.is4xx()) {
			log.info("Invalid ErrorStatus because status code is not 4xx");
			return false;
		}
		if(Strings.isNullOrEmpty(status.getReason())) {
			log.info("Invalid ErrorStatus because reason is empty");
			return false;
		}
		return true;
	}

	public boolean is4xx() {
		return statusCode / 100 == 4;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReason() {
		return reason;
	}
}
