/*
 * Audits the SIP stack held in SipStackManager and fails the EventScannerDown report when the
 * thread auditor names the event scanner thread as unhealthy or the audit throws. handleFailure
 * installs one new EventScanner on every provider of that stack. The static count outlives the
 * fresh instance TestsFactory makes for each call.
 */
package com.norvanix.watchdog.tests;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.sip.SipEventDispatcher;
import com.norvanix.sip.SipStackManager;
import com.norvanix.watchdog.impl.WDEvent;
import com.norvanix.watchdog.impl.WatchDogReport;

import gov.nist.core.ThreadAuditor;
import gov.nist.javax.sip.EventScanner;
import gov.nist.javax.sip.ProviderFields;
import gov.nist.javax.sip.SipProviderImpl;
import gov.nist.javax.sip.SipStackImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventScannerDownTest implements IWatchDogTest {

	private static Logger log = LoggerFactory
			.getLogger("_com.norvanix.server.commons.watchdog.tests.EventScannerDownTest");

	private static int count = 0;
	
	@Override
	public WatchDogReport execute() {
		log.info("Audit SIP stack");

		SipEventDispatcher sipDispatcher = SipStackManager.sipListener;
		SipStackImpl s = SipStackManager.sipStack;

		WatchDogReport report = new WatchDogReport(WDEvent.EventScannerDown.toString());
				
		report.setResult(true);
		
		// With no listener or stack there is nothing to audit and the report stays successful.
		if (null == sipDispatcher || null == s) {
			return report;
		}

		try {
			// The stack's textual audit result is only logged; it never changes the report.
			String auditResult = s.auditStack(sipDispatcher.getAllCallsId(),
					Settings.SIP_AUDITOR_DIALOG_TIMEOUT
							.getValue().intValue(), Settings.SIP_AUDITOR_TRANSACTION_TIMEOUT
							.getValue().intValue());

			log.debug("Audit results:\n" + auditResult);

			ThreadAuditor threadAuditor = s.getThreadAuditor();
			
			// The served SIP stack has no thread auditor unless thread auditing is configured.
			if (threadAuditor != null && threadAuditor.isEnabled()) {
				List<Thread> unhealthyThreads = auditAndGetThreads(threadAuditor);

				if (!unhealthyThreads.isEmpty()) {
					log.warn("Detected unhealthy sip stack threads!");
					for (final Thread unhealthyThread : unhealthyThreads) {
						log.warn("Thread name " + unhealthyThread.getName()
								+ " class " + unhealthyThread.getClass().getName() + " state "
								+ unhealthyThread.getState());
						// An unhealthy scanner is removed from the auditor and fails the report;
						// continue skips the terminated check below for it.
						if (unhealthyThread.getName().contains(
								"EventScannerThread")) {
							log.warn("Found dead event scanner!");
							threadAuditor.removeThread(unhealthyThread);
							report.setResult(false);
							report.setDescription("EventScannerThread failed");						
							continue;
						}
						if (unhealthyThread.getState().equals(Thread.State.TERMINATED)) {
							threadAuditor.removeThread(unhealthyThread);
						}
					}
				}
				
				// Lock the stack once, on the fifth audit, when KILL_EVENT_SCANNER is set
				count++;
				// count rises only on audits with an enabled auditor, so the fifth such audit
				// meets 4 < count <= 5; resetting to Integer.MIN_VALUE keeps it below 5 for
				// billions of audits.
				if (Settings.KILL_EVENT_SCANNER.getValue() && count > 4 && count <= 5) {
					s.getEventScanner().forceStop();
					count = Integer.MIN_VALUE;
				}

				log.debug("Threads on audit:\n" + threadAuditor);
			}
		} catch (Throwable t) {
			// Throwable is caught, so errors inside the stack also yield a failed report with
			// their message.
			log.warn("Error during audit SIP stack", t);
			report.setResult(false);
			report.setDescription("Error: " + t.getMessage());
		}
		return report;
	}

	@Override
	public boolean handleFailure() {
		log.info("handleFailure resetEventScanner");
		// A fresh scanner thread for every provider of the stack.
		EventScanner scanner = new EventScanner(SipStackManager.sipStack);
		// Needs SipStackManager.sipStack set, with no null check here; one scanner instance is
		// shared by all providers, and false is returned every time.
		for (Iterator<?> it = SipStackManager.sipStack.getSipProviders(); it.hasNext();) {
			ProviderFields.setEventScanner((SipProviderImpl) it.next(), scanner);
		}
		return false;
	}

	/**
	 * The live threads that the auditor's report names as not answering its audit.
	 */
	private static List<Thread> auditAndGetThreads(ThreadAuditor threadAuditor) {
		String audit = threadAuditor.auditThreads();
		List<Thread> threads = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// A thread matches when its name appears as Thread [name] in the audit text; only
			// threads alive now are checked, and same-named threads all match.
			if (audit.contains("Thread [" + thread.getName() + "]")) {
				threads.add(thread);
			}
		}
		return threads;
	}
}
