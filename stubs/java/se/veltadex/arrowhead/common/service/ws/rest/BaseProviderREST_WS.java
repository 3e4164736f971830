// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.service.ws.rest;

import java.util.logging.Logger;

import se.veltadex.arrowhead.common.core.service.discovery.ServiceDiscovery;
import se.veltadex.arrowhead.common.core.service.discovery.endpoint.HttpEndpoint;
import se.veltadex.arrowhead.common.core.service.discovery.exception.ServiceRegisterException;
import se.veltadex.arrowhead.common.service.ServiceEndpoint;
import se.veltadex.arrowhead.common.service.ServiceIdentity;
import se.veltadex.arrowhead.common.service.ServiceInformation;
import se.veltadex.arrowhead.common.service.ServiceMetadata;
import se.veltadex.arrowhead.common.service.exception.ServiceNotStartedException;

/**
 * A provider that publishes its endpoint in service discovery. It serves nothing itself: the endpoint is served by
 * whoever owns that port.
 */
public class BaseProviderREST_WS {
	protected String name;
	protected String description;
	protected boolean secure;
	protected HttpEndpoint endpoint;
	protected Object resource;
	protected ServiceIdentity serviceId;
	protected ServiceDiscovery discovery;
	private Logger log;
	private boolean published;

	public BaseProviderREST_WS(String name, String description, boolean secure, String keyStorePath,
			String keyStorePassword, Logger log, ServiceDiscovery discovery) {
		this.name = name;
		this.description = description;
		this.secure = secure;
		this.log = log;
		this.discovery = discovery;
	}

	public String getName() {
		return name;
	}

	public void setServiceType(String serviceType) {
		serviceId = new ServiceIdentity(name, serviceType);
	}

	public void publish() throws ServiceRegisterException {
		ServiceMetadata metadata = new ServiceMetadata();
		metadata.put("description", description);
		discovery.publish(new ServiceInformation(serviceId, endpoint, metadata));
		published = true;
		log.info("Published " + serviceId + " at " + endpoint);
	}

	/** Unpublishes a published provider; does nothing for one that is not. */
	public void unpublish() throws ServiceRegisterException {
		if (published) {
			discovery.unpublish(serviceId);
			published = false;
			log.info("Unpublished " + serviceId);
		}
	}

	public ServiceEndpoint getEndpoint() throws ServiceNotStartedException {
		if (!published) {
			throw new ServiceNotStartedException(name + " is not published");
		}
		return endpoint;
	}
}
