/*
 * Starts and stops consumers for every discovered service whose id begins with a given prefix. For
 * each match it asks the ServiceEndpointMapper for an endpoint type and fetches that endpoint from
 * ServiceDiscovery. It then looks for a consumer that is already consuming that endpoint among all
 * consumers held by the factories. consume creates a consumer through the first factory that
 * supports the service type when none is reused, and stopConsuming stops the consumer it found.
 * Consumers are held only by the factories, and this class matches them by configured endpoint.
 */
package se.veltadex.arrowhead.system.sm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import se.veltadex.arrowhead.common.core.service.discovery.ServiceDiscovery;
import se.veltadex.arrowhead.common.service.ServiceEndpoint;
import se.veltadex.arrowhead.common.service.ServiceIdentity;
import se.veltadex.arrowhead.common.service.ServiceInformation;
import se.veltadex.arrowhead.system.service.AppServiceConsumer;
import se.veltadex.arrowhead.system.service.ServiceConsumerFactory;
import se.veltadex.arrowhead.system.service.mapping.ServiceEndpointMapper;
import se.veltadex.arrowhead.system.sm.exception.SystemManagementException;

public class SystemManagement {

	private static final Logger LOG = Logger.getLogger(SystemManagement.class.getName());

	/**
	 * The counter is shared by all instances and names consumers "cons-01", "cons-02" and so on;
	 * past 99 the name widens, e.g. "cons-100".
	 */
	private static int consumerIndex = 1;

	private ServiceDiscovery serviceDiscovery;
	private Set<String> supportedConsumptionServiceTypes;
	private ServiceEndpointMapper serviceEndpointMapper;
	private List<ServiceConsumerFactory> consumerFactories;

	public SystemManagement(ServiceDiscovery serviceDiscovery, Set<String> supportedConsumptionServiceTypes,
			ServiceEndpointMapper serviceEndpointMapper, List<ServiceConsumerFactory> consumerFactories) {
		this.serviceDiscovery = serviceDiscovery;
		this.supportedConsumptionServiceTypes = supportedConsumptionServiceTypes;
		this.serviceEndpointMapper = serviceEndpointMapper;
		this.consumerFactories = consumerFactories;
	}

	/**
	 * With several matches the returned consumer comes from the last supported match, e.g. prefix
	 * "temp" matching "temp-1" and "temp-2" returns the consumer for "temp-2"; the result is null
	 * if nothing matched.
	 */
	public AppServiceConsumer consume(String serviceIdPrefix, boolean reuseExisting)
			throws SystemManagementException {
		List<String> consumedIds = new ArrayList<>();
		AppServiceConsumer appServiceConsumer = null;
		LOG.info("Start consuming " + serviceIdPrefix);
		for (ServiceIdentity serviceIdentity : this.serviceDiscovery.getAllServices()) {
			// This is a plain prefix test, so an empty prefix selects every service.
			if (serviceIdentity.getId().startsWith(serviceIdPrefix)) {
				LOG.info("Found matching service " + serviceIdentity);
				if (this.supportedConsumptionServiceTypes.contains(serviceIdentity.getType())) {
					String endpointTypeForServiceType = this.serviceEndpointMapper
							.getEndpointTypeForServiceType(serviceIdentity.getType());
					ServiceInformation serviceInformation = null;
					// A missing mapping aborts the whole call, and consumers already started for
					// earlier matches keep running.
					if (endpointTypeForServiceType == null) {
						throw new SystemManagementException(
								"No mapping found for service type " + serviceIdentity.getType());
					}
					try {
						serviceInformation = this.serviceDiscovery.getServiceInformation(serviceIdentity,
								endpointTypeForServiceType);
					} catch (Exception e) {
						// Any discovery failure is wrapped, so callers only ever see
						// SystemManagementException.
						throw new SystemManagementException(e);
					}
					// With reuseExisting false, a new consumer is created even when one already
					// consumes this endpoint.
					if (reuseExisting) {
						appServiceConsumer = findServiceConsumerByEndpoint(serviceInformation.getEndpoint());
					} else {
						appServiceConsumer = null;
					}
					if (appServiceConsumer == null) {
						for (ServiceConsumerFactory factory : this.consumerFactories) {
							if (factory.getSupportedServiceTypes().contains(serviceIdentity.getType())) {
								// Only the first factory that lists the type is used, and the
								// counter advances only when a consumer is actually created.
								appServiceConsumer = factory.createServiceConsumer(String.format("cons-%02d", consumerIndex++), serviceIdentity.getType(), serviceInformation.getEndpoint());
								consumedIds.add(serviceIdentity.getId());
								break;
							}
						}
					} else {
						consumedIds.add(serviceIdentity.getId());
					}
				} else {
					LOG.severe("Unsupported consumption service type for service " + serviceIdentity);
				}
			}
		}
		return appServiceConsumer;
	}

	public List<String> stopConsuming(String serviceIdPrefix) throws SystemManagementException {
		List<String> stoppedIds = new ArrayList<>();
		for (ServiceIdentity serviceIdentity : this.serviceDiscovery.getAllServices()) {
			if (serviceIdentity.getId().startsWith(serviceIdPrefix)) {
				String endpointTypeForServiceType = this.serviceEndpointMapper
						.getEndpointTypeForServiceType(serviceIdentity.getType());
				if (endpointTypeForServiceType == null) {
					throw new SystemManagementException(
							"No mapping found for service type " + serviceIdentity.getType());
				}
				ServiceInformation serviceInformation = serviceDiscovery.getServiceInformation(serviceIdentity,
						endpointTypeForServiceType);
				// At most one consumer is stopped for each matching service, so a second consumer
				// on the same endpoint keeps running.
				AppServiceConsumer consumer = findServiceConsumerByEndpoint(serviceInformation.getEndpoint());
				if (consumer != null) {
					consumer.stop();
					LOG.info("Stopped consuming " + serviceIdentity.getId());
					stoppedIds.add(serviceIdentity.getId());
				}
			}
		}
		return stoppedIds;
	}

	private AppServiceConsumer findServiceConsumerByEndpoint(ServiceEndpoint endpoint) {
		AppServiceConsumer consumer = null;
		for (ServiceConsumerFactory factory : this.consumerFactories) {
			for (AppServiceConsumer c : factory.getAllServiceConsumers()) {
				// The break exits only the current factory's loop, so a consuming match in a later
				// factory overwrites an earlier one and the last match wins.
				if (c.getConfiguredEndpoint().equals(endpoint)) {
					if (c.isConsuming()) {
						consumer = c;
						break;
					}
				}
			}
		}
		return consumer;
	}
}
