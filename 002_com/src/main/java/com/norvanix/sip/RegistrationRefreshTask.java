/*
 * A java.util.Timer task that re-sends the SIP REGISTER for one SipUserAgent. It skips the send
 * once the agent reports shutdown, and it logs rather than rethrows any failure.
 */
package com.norvanix.sip;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Timer refresh registration task implementation
 */
public class RegistrationRefreshTask extends TimerTask {
	private static Logger log = LoggerFactory.getLogger("_com.norvanix.sip.RegistrationRefreshTimerTask");

	private SipUserAgent agent;

	public RegistrationRefreshTask(SipUserAgent agent) {
		this.agent = agent;
	}

	@Override
	public void run() {
		try {
			// Tags every log line from this timer thread with the user's login through the SLF4J
			// MDC.
			MDC.put("login", agent.getWCSClient().getClientConfig().getLogin());
			if (log.isDebugEnabled()) {
				log.info("Timer task - start refresh of the registration");
			}
			if (agent.isShutdown()) {
				if (log.isDebugEnabled()) {
					log.info("Timer task - can not start refresh, because SipUserAgent is shutdown");
				}
			} else {
				// Passes false, marking this as a refresh rather than an initial registration.
				agent.register(false);
			}
		} catch (Exception e) {
			// Catching here matters: an exception escaping a TimerTask ends the Timer's thread and
			// cancels every task scheduled on it.
			log.error("Timer task - exception", e);
		}
	}
}
