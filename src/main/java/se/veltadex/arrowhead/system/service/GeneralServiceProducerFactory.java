/*
 * Builds producers by reflection from a class with a fixed ten-argument public constructor, looked
 * up once when the factory is made, and keeps them in a list. SetParams supplies the key store,
 * discovery and authorisation objects passed to every producer. It must run before
 * createServiceProducer, or those arguments are null. destroy walks the list, unpublishing each
 * match and dropping it.
 */
package se.veltadex.arrowhead.system.service;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import se.veltadex.arrowhead.common.core.service.authorisation.AuthorisationControl;
import se.veltadex.arrowhead.common.core.service.discovery.ServiceDiscovery;
import se.veltadex.arrowhead.common.core.service.discovery.exception.ServiceRegisterException;

/**
 * Creates producers of the given class, which has GeneralPublisher's constructor, for the given service types.
 */
public class GeneralServiceProducerFactory implements ServiceProducerFactory {
	private static final Logger LOG = Logger.getLogger(GeneralServiceProducerFactory.class.getName());

	private List<String> serviceTypes;
	private Constructor<?> producerConstructor;
	private String keyStoreFile;
	private String keyStorePassword;
	private ServiceDiscovery discovery;
	private AuthorisationControl authControl;
	/**
	 * Handed out in creation order and never reused: the first producer gets 1 and the second gets
	 * 2, even after earlier ones are destroyed.
	 */
	private int resourceId = 1;
	private List<AppServiceProducer> producers = new ArrayList<>();

	public GeneralServiceProducerFactory(List<String> serviceTypes, Class<?> producerClass)
			throws ClassNotFoundException, NoSuchMethodException, SecurityException {
		this.serviceTypes = serviceTypes;
		// Looking the constructor up here makes a class without it fail at once with
		// NoSuchMethodException, not on the first producer.
		this.producerConstructor = producerClass.getConstructor(String.class, String.class, String.class,
				boolean.class, String.class, String.class, String.class, ServiceDiscovery.class,
				AuthorisationControl.class, int.class);
	}

	@Override
	public void SetParams(String keyStoreFile, String keyStorePassword, ServiceDiscovery discovery,
			AuthorisationControl authControl) {
		this.keyStoreFile = keyStoreFile;
		this.keyStorePassword = keyStorePassword;
		this.discovery = discovery;
		this.authControl = authControl;
	}

	@Override
	public List<String> getSupportedServiceTypes() {
		return serviceTypes;
	}

	/** serviceUri is "port|path"; a service type containing "https" makes a secure producer. */
	@Override
	public AppServiceProducer createServiceProducer(String name, String serviceType, String serviceUri,
			String serviceDescription) throws ServiceRegisterException {
		try {
			// The secure flag follows the type name: "_general-ws-https._tcp" gives true and
			// "_open-ws-http._tcp" gives false. The post-increment gives this producer the current
			// id and readies the next one.
			AppServiceProducer producer = (AppServiceProducer) producerConstructor.newInstance(name,
					serviceDescription, serviceUri, serviceType.contains("https"), keyStoreFile, keyStorePassword,
					keyStoreFile, discovery, authControl, resourceId++);
			producer.setServiceType(serviceType);
			producers.add(producer);
			return producer;
		} catch (ReflectiveOperationException e) {
			throw new ServiceRegisterException("Failed to create service producer " + name + ". Reason: " + e);
		}
	}

	@Override
	public List<AppServiceProducer> getAllServiceProducers() {
		return producers;
	}

	@Override
	public void destroyServiceProducer(String name) {
		destroy(name);
	}

	@Override
	public void destroyAllProducers() {
		destroy(null);
	}

	/** Destroys the producers of that name, or all of them for null. */
	private void destroy(String name) {
		for (Iterator<AppServiceProducer> it = producers.iterator(); it.hasNext();) {
			AppServiceProducer producer = it.next();
			if (name == null || producer.getName().equals(name)) {
				try {
					// The producer is dropped even when unpublishing fails; the failure is only
					// logged.
					producer.unpublish();
				} catch (ServiceRegisterException e) {
					LOG.warning("Failed to unpublish service producer " + producer.getName() + ". Reason: "
							+ e.getMessage());
				}
				// Removing through the iterator keeps the loop valid, whereas producers.remove
				// here would make the next call to next throw ConcurrentModificationException.
				it.remove();
			}
		}
	}
}
