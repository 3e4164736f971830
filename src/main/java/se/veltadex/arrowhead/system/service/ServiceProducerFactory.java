package se.veltadex.arrowhead.system.service;

import java.util.List;

import se.veltadex.arrowhead.common.core.service.authorisation.AuthorisationControl;
import se.veltadex.arrowhead.common.core.service.discovery.ServiceDiscovery;
import se.veltadex.arrowhead.common.core.service.discovery.exception.ServiceRegisterException;

/**
 * Contract for a factory that builds producers of its supported types from a name, type, URI and
 * description, and keeps them so they can be listed and destroyed one by one or all at once.
 */
public interface ServiceProducerFactory {

	/**
	 * Supplies the security and discovery objects that producers made afterwards receive.
	 */
	void SetParams(String keyStoreFile, String keyStorePassword, ServiceDiscovery discovery,
			AuthorisationControl authControl);

	List<String> getSupportedServiceTypes();

	AppServiceProducer createServiceProducer(String name, String serviceType, String serviceUri,
			String serviceDescription) throws ServiceRegisterException;

	List<AppServiceProducer> getAllServiceProducers();

	/** Unpublishes the producer of that name when it is published, and drops it. */
	void destroyServiceProducer(String name);

	void destroyAllProducers();
}
