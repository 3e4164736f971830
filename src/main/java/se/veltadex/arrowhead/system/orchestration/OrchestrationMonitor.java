/*
 * Polls an OrchestrationStore on a background thread and brings service consumption in line with
 * the active configuration's rule list. When the active configuration's name differs from the last
 * one applied, or its serial number has grown, rules that were dropped go to
 * SystemManagement.stopConsuming and newly listed rules go to consume with reuse enabled. The last
 * applied configuration is held only in memory, so the first check after construction treats every
 * rule as new. start and stop flip the shared running flag that the loop tests before each check.
 */
package se.veltadex.arrowhead.system.orchestration;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import se.veltadex.arrowhead.common.core.service.orchestration.OrchestrationStore;
import se.veltadex.arrowhead.common.core.service.orchestration.data.OrchestrationConfig;
import se.veltadex.arrowhead.system.sm.SystemManagement;
import se.veltadex.arrowhead.system.sm.exception.SystemManagementException;

public class OrchestrationMonitor {

	private static final Logger LOG = Logger.getLogger(OrchestrationMonitor.class.getName());

	private OrchestrationStore orchestration;
	/**
	 * Polling period in seconds; the loop sleeps 1000 * interval milliseconds, so 5 gives a 5000
	 * ms pause between checks.
	 */
	private int interval;
	private boolean running;
	private Thread monitor;
	/**
	 * Configuration whose rules were last applied; it stays null until the first active
	 * configuration is seen.
	 */
	private OrchestrationConfig lastConfig;
	private SystemManagement systemManagement;

	public OrchestrationMonitor(OrchestrationStore orchestration, int interval, SystemManagement systemManagement) {
		this.orchestration = orchestration;
		this.interval = interval;
		this.systemManagement = systemManagement;
		this.running = false;
	}

	public void start() {
		if (!running) {
			monitor = new Thread(new Runnable() {

				@Override
				public void run() {
					LOG.info("OrchestrationMonitor started");
					while (running) {
						checkOrchestration();
						try {
							Thread.sleep(1000 * interval);
						} catch (InterruptedException ignore) {
						}
					}
					LOG.info("OrchestrationMonitor stopped");
				}
			});
			// The flag is set before the thread starts so that the loop's first test finds it true
			// and the loop does not exit at once.
			running = true;
			monitor.start();
		}
	}

	public void stop() {
		if (running) {
			try {
				running = false;
				// The interrupt cuts the sleep short so the loop sees running is false without
				// waiting out a full interval; join then waits at most five seconds.
				monitor.interrupt();
				monitor.join(5000);
			} catch (InterruptedException ignored) {
			}
		}
	}

	private void checkOrchestration() {
		LOG.fine("Checking for a new/updated active orchestration configuration");
		OrchestrationConfig activeConfiguration = orchestration.getActiveConfiguration();
		if (activeConfiguration != null) {
			LOG.fine("Found active orchestration configuration: " + activeConfiguration.getName());
			// A configuration counts as changed when its name differs or its serial number is
			// higher; the same name with an equal or lower serial is ignored.
			if (lastConfig == null || !lastConfig.getName().equals(activeConfiguration.getName())
					|| lastConfig.getSerialNumber() < activeConfiguration.getSerialNumber()) {
				LOG.fine("Detected an updated active orchestration config: " + activeConfiguration.toString());
				List<String> previousRules = new ArrayList<>();
				List<String> rules = activeConfiguration.getRules();
				if (lastConfig != null) {
					previousRules = lastConfig.getRules();
				}
				// Remove services no longer listed in the new config
				List<String> rulesToRemove = new ArrayList<>(previousRules);
				// The copy keeps only rules that were in the previous list and are absent from the
				// new one, e.g. old [a, b] and new [b, c] give [a].
				rulesToRemove.removeAll(rules);
				for (String rule : rulesToRemove) {
					LOG.info("Removing consumption according to orchestration rule: " + rule);
					try {
						this.systemManagement.stopConsuming(rule);
					} catch (SystemManagementException e) {
						LOG.warning("Failed to stop consuming " + rule + ". Reason: " + e.getMessage());
					}
				}
				// Add new services
				List<String> rulesToAdd = new ArrayList<>(rules);
				// With the same lists this gives [c]; each failure is only logged, so one bad rule
				// does not stop the rest.
				rulesToAdd.removeAll(previousRules);
				for (String rule : rulesToAdd) {
					LOG.info("Adding consumption according to orchestration rule: " + rule);
					try {
						this.systemManagement.consume(rule, true);
					} catch (SystemManagementException e) {
						LOG.warning("Failed to start consuming " + rule + ". Reason: " + e.getMessage());
					}
				}
				// The configuration is recorded even when some calls failed, so a failed rule is
				// not tried again until it leaves the list and comes back.
				lastConfig = activeConfiguration;
			}
		} else {
			LOG.fine("No active orchestration configuration found");
		}
	}
}
