/*
 * Polls one HTTP endpoint on its own single-thread scheduler and logs each reply or failure. start
 * schedules the polling and stop shuts the scheduler down for good. A shut-down executor refuses
 * new tasks, so a stopped consumer cannot be started again and a new one must be built.
 */
package se.veltadex.arrowhead.system.service;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import se.veltadex.arrowhead.common.core.service.discovery.endpoint.HttpEndpoint;
import se.veltadex.arrowhead.common.service.ServiceEndpoint;
import se.veltadex.arrowhead.common.service.ws.rest.ClientFactoryREST_WS;

/** Polls the endpoint's URL every pollingInterval seconds and logs what it received. */
public class GeneralConsumer implements AppServiceConsumer {
	private static final Logger LOG = Logger.getLogger(GeneralConsumer.class.getName());

	private String name;
	private HttpEndpoint endpoint;
	private ClientFactoryREST_WS clientFactory;
	private int pollingInterval;
	/**
	 * Created with the object, so each consumer has its own thread and stopping one never affects
	 * another.
	 */
	private ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Volatile because other threads read it through isConsuming while start and stop write it.
	 */
	private volatile boolean consuming;

	public GeneralConsumer(String name, HttpEndpoint endpoint, ClientFactoryREST_WS clientFactory,
			int pollingInterval) {
		this.name = name;
		this.endpoint = endpoint;
		this.clientFactory = clientFactory;
		this.pollingInterval = pollingInterval;
	}

	public void start() {
		consuming = true;
		// An initial delay of 0 runs the first poll at once, and each later poll starts
		// pollingInterval seconds after the previous one ends. An interval of 0 or less makes this
		// call throw IllegalArgumentException.
		poller.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				poll();
			}
		}, 0, pollingInterval, TimeUnit.SECONDS);
		LOG.info(name + " started consuming " + endpoint);
	}

	private void poll() {
		try {
			LOG.info(name + " received from " + endpoint + ": " + clientFactory.get(endpoint.toURL()));
		} catch (IOException e) {
			LOG.warning(name + " failed to poll " + endpoint + ". Reason: " + e.getMessage());
		}
	}

	@Override
	public ServiceEndpoint getConfiguredEndpoint() {
		return endpoint;
	}

	@Override
	public boolean isConsuming() {
		return consuming;
	}

	@Override
	public void stop() {
		consuming = false;
		// Interrupts a poll in progress and cancels the pending ones.
		poller.shutdownNow();
		LOG.info(name + " stopped consuming " + endpoint);
	}
}
