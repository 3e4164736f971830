package se.veltadex.arrowhead.system.service;

import java.util.List;

import se.veltadex.arrowhead.common.service.ServiceEndpoint;
import se.veltadex.arrowhead.common.service.ws.rest.ClientFactoryREST_WS;

/**
 * Contract for a factory that turns endpoints of its supported service types into started
 * consumers and can stop them all.
 */
public interface ServiceConsumerFactory {

	void SetParams(ClientFactoryREST_WS clientFactory, int pollingInterval);

	List<String> getSupportedServiceTypes();

	/** Creates a consumer of the endpoint and starts it. */
	AppServiceConsumer createServiceConsumer(String name, String serviceType, ServiceEndpoint endpoint);

	List<AppServiceConsumer> getAllServiceConsumers();

	void destroyAllConsumers();
}
