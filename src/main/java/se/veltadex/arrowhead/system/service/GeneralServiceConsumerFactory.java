/*
 * Builds a GeneralConsumer for each endpoint it is given, starts it at once and keeps it until
 * destroyAllConsumers. The REST client and polling interval come from SetParams, which must run
 * first. Until then they are null and 0, and an interval of 0 makes starting the consumer throw.
 */
package se.veltadex.arrowhead.system.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import se.veltadex.arrowhead.common.core.service.discovery.endpoint.HttpEndpoint;
import se.veltadex.arrowhead.common.service.ServiceEndpoint;
import se.veltadex.arrowhead.common.service.ws.rest.ClientFactoryREST_WS;

/** Creates, starts and keeps GeneralConsumers for the given service types. */
public class GeneralServiceConsumerFactory implements ServiceConsumerFactory {
	private List<String> serviceTypes;
	private ClientFactoryREST_WS clientFactory;
	private int pollingInterval;
	// Filled by the orchestration monitor's thread too
	private List<AppServiceConsumer> consumers = new CopyOnWriteArrayList<>();

	public GeneralServiceConsumerFactory(List<String> serviceTypes) {
		this.serviceTypes = serviceTypes;
	}

	@Override
	public void SetParams(ClientFactoryREST_WS clientFactory, int pollingInterval) {
		this.clientFactory = clientFactory;
		this.pollingInterval = pollingInterval;
	}

	@Override
	public List<String> getSupportedServiceTypes() {
		return serviceTypes;
	}

	@Override
	public AppServiceConsumer createServiceConsumer(String name, String serviceType, ServiceEndpoint endpoint) {
		// The cast needs an HttpEndpoint; any other ServiceEndpoint throws ClassCastException.
		// Each call makes a fresh consumer, even for an endpoint that is already consumed.
		GeneralConsumer consumer = new GeneralConsumer(name, (HttpEndpoint) endpoint, clientFactory, pollingInterval);
		consumer.start();
		consumers.add(consumer);
		return consumer;
	}

	@Override
	public List<AppServiceConsumer> getAllServiceConsumers() {
		// Returns the live list, which still holds consumers that were stopped one by one, so the
		// test filters it with isConsuming.
		return consumers;
	}

	@Override
	public void destroyAllConsumers() {
		// The copy-on-write list is iterated over a snapshot, so an add from the orchestration
		// thread during the loop cannot throw.
		for (AppServiceConsumer consumer : consumers) {
			consumer.stop();
		}
		consumers.clear();
	}
}
