package it.zenvetec.arrowhead.controller;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import se.veltadex.arrowhead.common.core.service.authorisation.AuthorisationControl;
import se.veltadex.arrowhead.common.core.service.authorisation.ws.rest.AuthorisationControlConsumerREST_WS;
import se.veltadex.arrowhead.common.core.service.discovery.ServiceDiscovery;
import se.veltadex.arrowhead.common.core.service.discovery.dnssd.ServiceDiscoveryDnsSD;
import se.veltadex.arrowhead.common.core.service.discovery.endpoint.HttpEndpoint;
import se.veltadex.arrowhead.common.core.service.discovery.exception.ServiceRegisterException;
import se.veltadex.arrowhead.common.core.service.orchestration.OrchestrationStore;
import se.veltadex.arrowhead.common.core.service.orchestration.ws.rest.OrchestrationStoreConsumerREST_WS;
import se.veltadex.arrowhead.common.service.ServiceEndpoint;
import se.veltadex.arrowhead.common.service.ServiceIdentity;
import se.veltadex.arrowhead.common.service.ServiceInformation;
import se.veltadex.arrowhead.common.service.ServiceMetadata;
import se.veltadex.arrowhead.common.service.exception.ServiceNotStartedException;
import se.veltadex.arrowhead.common.service.ws.rest.ClientFactoryREST_WS;
import se.veltadex.arrowhead.system.orchestration.OrchestrationMonitor;
import se.veltadex.arrowhead.system.service.AppServiceConsumer;
import se.veltadex.arrowhead.system.service.AppServiceProducer;
import se.veltadex.arrowhead.system.service.GeneralPublisher;
import se.veltadex.arrowhead.system.service.GeneralServiceProducerFactory;
import se.veltadex.arrowhead.system.service.ServiceConsumerFactory;
import se.veltadex.arrowhead.system.service.ServiceProducerFactory;
import se.veltadex.arrowhead.system.service.mapping.GeneralServiceEndpointMapper;
import se.veltadex.arrowhead.system.service.mapping.ServiceEndpointMapper;
import se.veltadex.arrowhead.system.sm.SystemManagement;
import se.veltadex.arrowhead.system.sm.exception.SystemManagementException;

/**
 * Arrowhead Framework core
 * 
 * Class description this is the Arrowhead system and contains everything you
 * need to facilitate service registration/discovery and produces and consumes
 * services.
 * 
 * Function description A system coordinates all the services and provides
 * management of service producing and service consuming.
 */
public class ArrowheadSystem {
	private static final Logger LOG = Logger.getLogger(ArrowheadSystem.class.getName());

	private ServiceDiscovery serviceDiscovery;
	private AuthorisationControl authControl;
	private OrchestrationStore orchestration;
	private SystemManagement systemManagement;
	private ServiceEndpointMapper serviceEndpointMapper;
	private List<ServiceProducerFactory> producerFactories;

	private List<ServiceConsumerFactory> consumerFactories;
	private Set<String> supportedConsumptionServiceTypes;
	private ClientFactoryREST_WS clientFactoryREST_WS;

	private OrchestrationMonitor orchestrationMonitor;

	/**
	 * Function description creates an ArrowheadSystem without a specified
	 * ServiceEndpointMapper
	 */
	public ArrowheadSystem() {

		// The mapper must be set before configureCore and configureApp run, because configureApp
		// hands it to SystemManagement.
		serviceEndpointMapper = new GeneralServiceEndpointMapper();

		// Core comes first: configureApp needs serviceDiscovery, authControl, orchestration and
		// clientFactoryREST_WS, which are only set here.
		configureCore();
		configureApp();

	}

	/**
	 * Function description creates an ArrowheadSystem using the given
	 * ServiceEndpointMapper
	 *
	 * @param serviceEndpointMapper
	 */
	public ArrowheadSystem(ServiceEndpointMapper serviceEndpointMapper) {

		// Must be assigned before configureApp, which passes this mapper to SystemManagement.
		this.serviceEndpointMapper = serviceEndpointMapper;

		configureCore();
		configureApp();

	}

	/**
	 * Uses only the first discovered instance of the type. Returns null when discovery finds none
	 * or has no "HttpEndpoint" information for it, so the caller can fall back to the property
	 * file.
	 */
	private HttpEndpoint findAndCreateEndpoint(String name) {
		HttpEndpoint endpoint = null;
		if (serviceDiscovery != null) {

			List<ServiceIdentity> serviceIds = serviceDiscovery.getServicesByType(name);
			if (serviceIds.size() > 0) {
				ServiceIdentity serviceId = serviceIds.get(0);
				ServiceInformation info = serviceDiscovery.getServiceInformation(serviceId, "HttpEndpoint");
				if (info != null) {
					endpoint = (HttpEndpoint) info.getEndpoint();
					LOG.info("Found service " + serviceId);
				} else {
					LOG.warning("Could not get service information about " + serviceId);
				}
			} else {
				LOG.info("Could not find any services of type" + name);
			}

		}
		return endpoint;
	}

	/*
	 * Arrowhead core setup
	 */
	private void configureCore() {
		serviceDiscovery = new ServiceDiscoveryDnsSD();
		// The truststore and keystore both default to "<system name>.jks", so one file can serve
		// as both.
		clientFactoryREST_WS = new ClientFactoryREST_WS(
				ArrowheadController.properties.getProperty("truststore.file",
						ArrowheadController.getSystemName() + ".jks"),
				ArrowheadController.properties.getProperty("truststore.password", "PASSWORD_PLACEHOLDER_1"),
				ArrowheadController.properties.getProperty("keystore.file",
						ArrowheadController.getSystemName() + ".jks"),
				ArrowheadController.properties.getProperty("keystore.password", "PASSWORD_PLACEHOLDER_1"));

		// Look up auth and orch endpoints via service discovery, falling back to the property file
		HttpEndpoint authEndpoint = findAndCreateEndpoint("_auth-ws-https._tcp");

		if (authEndpoint == null) {
			authEndpoint = HttpEndpoint
					.createFromString(ArrowheadController.properties.getProperty("authorisation.url"));
		}
		// With neither discovery nor the "authorisation.url" property giving an endpoint, the
		// process exits with status -1 and the constructor never returns.
		if (authEndpoint == null) {
			LOG.severe("Failed to read authorisation url");
			System.out.println("Failed to read authorisation url. Check the system configuration.");
			System.exit(-1);
		}
		LOG.info("Using authorisation control provider " + authEndpoint);

		HttpEndpoint orchEndpoint = findAndCreateEndpoint("_orch-s-ws-https._tcp");

		if (orchEndpoint == null) {
			orchEndpoint = HttpEndpoint
					.createFromString(ArrowheadController.properties.getProperty("orchestration.url"));
		}
		// Same exit rule as for authorisation, using the "orchestration.url" property.
		if (orchEndpoint == null) {
			LOG.severe("Failed to read orchestration url");
			System.out.println("Failed to read orchestration url. Check the system configuration.");
			System.exit(-1);
		}
		LOG.info("Using orchestration store provider " + orchEndpoint);

		authControl = new AuthorisationControlConsumerREST_WS(authEndpoint, clientFactoryREST_WS);
		orchestration = new OrchestrationStoreConsumerREST_WS(orchEndpoint, clientFactoryREST_WS);
	}

	/*
	 * Arrowhead application setup
	 */
	private void configureApp() {

		String keyStoreFile = ArrowheadController.properties.getProperty("keystore.file",
						ArrowheadController.getSystemName() + ".jks");
		String keyStorePwd = ArrowheadController.properties.getProperty("keystore.password", "PASSWORD_PLACEHOLDER_2");
		
		producerFactories = new ArrayList<ServiceProducerFactory>();
		// The factory instances in ArrowheadController.Producers are configured and kept here, so
		// the producers they create belong to this system.
		for (ServiceProducerFactory producerFactory : ArrowheadController.Producers) {
			producerFactory.SetParams(keyStoreFile, keyStorePwd, 
					serviceDiscovery, authControl);
			producerFactories.add(producerFactory);
		}
		
		// Stays 30 when the property holds no integer; a missing property also parses its default
		// to 30.
		int pollingInterval = 30;
		try {
			pollingInterval = Integer
					.parseInt(ArrowheadController.properties.getProperty("service.consume.polling.interval", "30"));
		} catch (NumberFormatException e) {
			LOG.warning("Invalid number format for configuration property \"service.consume.polling.interval\"");
		}
		
		// Consumer factories must be filled before parseProperties runs, since only types some
		// consumer factory supports are kept.
		consumerFactories = new ArrayList<ServiceConsumerFactory>();
		for (ServiceConsumerFactory consumerFactory : ArrowheadController.Consumers) {
			consumerFactory.SetParams(clientFactoryREST_WS, pollingInterval);
			consumerFactories.add(consumerFactory);
		}
		
		this.supportedConsumptionServiceTypes = new HashSet<String>();
		parseProperties(ArrowheadController.properties);

		systemManagement = new SystemManagement(serviceDiscovery, supportedConsumptionServiceTypes,
				serviceEndpointMapper, consumerFactories);

		int interval = 30;
		try {
			interval = Integer
					.parseInt(ArrowheadController.properties.getProperty("orchestration.monitor.interval", "30"));
		} catch (NumberFormatException e) {
			LOG.warning("Invalid number format for configuration property \"orchestration.monitor.interval\"");
		}
		
		// Started last, once systemManagement exists, because the monitor passes orchestration
		// updates to it.
		orchestrationMonitor = new OrchestrationMonitor(orchestration, interval, systemManagement);

		orchestrationMonitor.start();

	}

	/*
	 * Determines what kind of Consumer that can be created with the factories
	 * contained in ArrowheadSystem
	 */
	private void parseProperties(Properties properties) {
		// "service.consume.support" must be set; getProperty gives null when it is absent, and
		// split would throw.
		String consume = properties.getProperty("service.consume.support");
		// split takes a regex, so the bar is escaped to split on a literal "|". For example "a|b"
		// gives ["a", "b"].
		String[] servicetypes = consume.split("\\|");
		for (String servicetype : servicetypes) {
			LOG.fine("Parsing consume support " + servicetype);
			for (ServiceConsumerFactory factory : consumerFactories) {
				// Types no consumer factory lists are dropped without error. Repeats collapse in
				// the set.
				if (factory.getSupportedServiceTypes().contains(servicetype)) {
					LOG.fine("Adding " + servicetype + " to supported consumption service types");
					supportedConsumptionServiceTypes.add(servicetype);
				}
			}
		}
	}

	/**
	 * Function description create a producer based on a name, serviceType,
	 * serviceUri and ServiceDescription
	 * 
	 * @param name
	 * @param serviceType
	 * @param serviceUri
	 * @param serviceDescription
	 * @param publish
	 * @param forceCreateNewProducer
	 * @return
	 * @throws ServiceRegisterException
	 */
	public AppServiceProducer createProducer(String name, String serviceType, String serviceUri,
			String serviceDescription, boolean publish, boolean forceCreateNewProducer) throws ServiceRegisterException {

		AppServiceProducer producer = null;
		for (ServiceProducerFactory producerFactory : producerFactories) {
			// Without force, the first factory listing serviceType is used. With force, the first
			// factory listing "general" is used, whatever serviceType is. Returns null when
			// nothing matches.
			if ((producerFactory.getSupportedServiceTypes().contains(serviceType) && !forceCreateNewProducer)
					|| (producerFactory.getSupportedServiceTypes().contains("general")
							&& forceCreateNewProducer)) {
				producer = producerFactory.createServiceProducer(name, serviceType, serviceUri, serviceDescription);
				if (publish) {
					try {
						producer.publish();
					} catch (ServiceRegisterException e) {
						LOG.warning("Failed to publish service producer " + name + ". Reason: " + e.getMessage());
						// Only the message is carried over to the rethrown exception, not the
						// original cause.
						throw new ServiceRegisterException(e.getMessage().toString());
					}
				}
				break;
			}
		}
		return producer;
	}

	/**
	 * Function description create a producer with the first factory that
	 * supports the given serviceType, or null if there is none
	 *
	 * @param name
	 * @param serviceType
	 * @param serviceUri
	 * @param serviceDescription
	 * @return
	 * @throws ServiceRegisterException
	 */
	public AppServiceProducer createProducer(String name, String serviceType, String serviceUri,
			String serviceDescription) throws ServiceRegisterException {

		AppServiceProducer producer = null;
		for (ServiceProducerFactory producerFactory : producerFactories) {
			if (producerFactory.getSupportedServiceTypes().contains(serviceType)) {
				producer = producerFactory.createServiceProducer(name, serviceType, serviceUri, serviceDescription);
				break;
			}
		}
		return producer;
	}

	/**
	 * Function description create a publisher based on name, serviceUri,
	 * serviceType and serviceDescription
	 * 
	 * @param name
	 * @param serviceType
	 * @param serviceUri
	 * @param serviceDescription
	 * @return
	 * @throws ServiceRegisterException
	 */
	public AppServiceProducer createPublisher(String name, String serviceType, String serviceUri,
			String serviceDescription) throws ServiceRegisterException {

		AppServiceProducer producer = null;
		for (ServiceProducerFactory producerFactory : producerFactories) {
			if (producerFactory.getSupportedServiceTypes().contains(serviceType)) {
				producer = producerFactory.createServiceProducer(name, serviceType, serviceUri, serviceDescription);
				break;
			}
		}

		if (producer == null) {
			// No factory supports this type yet: register a general publisher factory for it and retry
			try {
				GeneralServiceProducerFactory generalFactory = new GeneralServiceProducerFactory(Arrays.asList(serviceType),
						GeneralPublisher.class);
				generalFactory.SetParams(ArrowheadController.properties.getProperty("keystore.file",
						ArrowheadController.getSystemName() + ".jks"),
						ArrowheadController.properties.getProperty("keystore.password", "PASSWORD_PLACEHOLDER_2"), serviceDiscovery,
						authControl);
				producerFactories.add(generalFactory);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			return createPublisher(name, serviceType, serviceUri, serviceDescription);
		}
		return producer;
	}

	/**
	 * Function description Returns all services produced by factories who are
	 * under control of the this ArrowheadSystem
	 * 
	 * @return
	 */
	public ArrayList<AppServiceProducer> getAllServiceProducers() {

		ArrayList<AppServiceProducer> producers = new ArrayList<AppServiceProducer>();
		for (ServiceProducerFactory producerFactory : producerFactories) {
			producers.addAll(producerFactory.getAllServiceProducers());
		}
		return producers;
	}

	/**
	 * Returns the ServiceProducer based on the name string. Or null if it
	 * cannot find the Producer
	 * 
	 * @param name
	 * @return
	 */
	public AppServiceProducer getServiceProducerByName(String name) {
		for (ServiceProducerFactory producerFactory : producerFactories) {
			for (AppServiceProducer producer : producerFactory.getAllServiceProducers()) {
				// The first match in factory order wins.
				if (producer.getName().equals(name)) {
					try {
						producer.getEndpoint();
					} catch (ServiceNotStartedException e) {
						// the producer is returned even if it has not been started
					}
					return producer;
				}
			}
		}
		return null;
	}

	/**
	 * Function description get all service from serviceDiscovery
	 * 
	 * @return
	 */
	public List<ServiceIdentity> getAllServices() {
		return serviceDiscovery.getAllServices();
	}

	/**
	 * Function description get a list of all services of a specific type
	 * 
	 * @param name
	 *            - the service type
	 * @return all services of that type
	 */
	public List<ServiceIdentity> getServicesByType(String name) {
		return serviceDiscovery.getServicesByType(name);
	}

	/**
	 * Function description returns the first service whose id starts with
	 * that name
	 * 
	 * @param name
	 * @return
	 */
	public ServiceIdentity getServiceByName(String name) {
		for (ServiceIdentity id : serviceDiscovery.getAllServices()) {
			// Prefix match: "temp" also matches "temp-2". The first hit in discovery order is
			// returned.
			if (id.getId().startsWith(name))
				return id;
		}
		return null;
	}

	private ServiceInformation serviceGetInfo(ServiceIdentity identity) {
		ServiceInformation info = null;
		// Null when the mapper has no endpoint type for this service type. The public serviceGet*
		// methods then have no information to read, so they need a mapped type.
		String type = serviceEndpointMapper.getEndpointTypeForServiceType(identity.getType());
		if (type != null) {
			info = serviceDiscovery.getServiceInformation(identity, type);
		}
		return info;
	}

	/**
	 * Function description get Endpoint to the service with the specific
	 * identity
	 * 
	 * @param identity
	 * @return
	 */
	public ServiceEndpoint serviceGetEndpoint(ServiceIdentity identity) {
		return serviceGetInfo(identity).getEndpoint();
	}

	/**
	 * Function description get a ServiceIdentity based on the ServiceIdentity
	 *
	 * @param identity
	 * @return
	 */
	public ServiceIdentity serviceGetIdentity(ServiceIdentity identity) {
		return serviceGetInfo(identity).getIdentity();
	}

	/**
	 * Function description get metaData for a specific service
	 *
	 * @param identity
	 * @return
	 */
	public ServiceMetadata serviceGetMetadata(ServiceIdentity identity) {
		return serviceGetInfo(identity).getMetadata();
	}

	/**
	 * Builds the complete URL of a resource on the service's HTTP endpoint
	 * @param id
	 * @param resource
	 * @return
	 * @throws MalformedURLException
	 */
	public URL serviceGetCompleteUrlForResource(ServiceIdentity id, String resource) throws MalformedURLException {
		// The cast requires the service's mapped endpoint to be an HttpEndpoint.
		HttpEndpoint serviceEndpoint = (HttpEndpoint) serviceGetInfo(id).getEndpoint();
		String uriEndpoint = serviceEndpoint.toURL().toString().replace(".:", ":");
		// A single "/" is inserted, so a resource passed with a leading slash yields "//".
		return new URL(uriEndpoint + "/" + resource);
	}

	/**
	 * Function description this creates a new ConsumerService to access a
	 * service
	 *
	 * @param serviceName
	 * @return
	 */
	public AppServiceConsumer createConsumer(String serviceName) {
		AppServiceConsumer consumer = null;
		try {
			// Passes false to consume, where getConsumer passes true. Returns null when
			// SystemManagementException is thrown.
			consumer = systemManagement.consume(serviceName, false);
		} catch (SystemManagementException e) {
			// no consumer could be created; null is returned
		}
		return consumer;
	}

	/**
	 * Function description get the ConsumerService for a service
	 *
	 * @param serviceName
	 * @return
	 */
	public AppServiceConsumer getConsumer(String serviceName) {
		AppServiceConsumer consumer = null;
		try {
			consumer = systemManagement.consume(serviceName, true);
		} catch (SystemManagementException e) {
			// no consumer available; null is returned
		}
		return consumer;
	}
	

	/**
	 * Function description this will destroy the producer
	 *
	 * @param name
	 */
	public void destroyProducer(String name) {

		for (ServiceProducerFactory producerFactory : producerFactories) {
			// Every factory is asked to destroy the name, not just the first one that holds it.
			producerFactory.destroyServiceProducer(name);
		}
	}


	/**
	 * Function description unpublishes the service found by name
	 *
	 * @param name
	 */
	public void eraseService(String name) {
		try {
			// The service is looked up by id prefix, so the first service whose id starts with
			// name is unpublished.
			serviceDiscovery.unpublish(getServiceByName(name));
		} catch (ServiceRegisterException e) {
			LOG.severe("Failed to erase service " + name + ". Reason: " + e.getMessage());
		}
		LOG.info("Erased service " + name);
	}

	/**
	 * 
	 * @param identity
	 */
	public void eraseService(ServiceIdentity identity) {
		try {
			serviceDiscovery.unpublish(identity);
		} catch (ServiceRegisterException e) {
			LOG.severe("Failed to erase service " + identity.getId() + ". Reason: " + e.getMessage());
		}
		LOG.info("Erased service " + identity.getId());
	}

	private void shutDownApp() {

		// Producers are destroyed first, then consumers, and the orchestration monitor is stopped
		// last.
		for (ServiceProducerFactory producerFactory : producerFactories) {
			producerFactory.destroyAllProducers();
		}
		for (ServiceConsumerFactory consumerFactory : consumerFactories) {
			consumerFactory.destroyAllConsumers();
		}

		orchestrationMonitor.stop();

	}

	private void shutDownCore() {
	}

	/**
	 * Function description stops the system, destroying all producers and
	 * consumers and the orchestration monitor
	 */
	public void stop() {

		// App resources are released before the core.
		shutDownApp();
		shutDownCore();
	}
}
