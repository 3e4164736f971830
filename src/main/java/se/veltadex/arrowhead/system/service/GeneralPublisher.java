/*
 * Publishes a REST provider whose HTTP endpoint combines the discovery host name with a port and a
 * path, and decides for each consumer whether its calls are allowed.
 */
package se.veltadex.arrowhead.system.service;

import java.util.logging.Logger;

import se.veltadex.arrowhead.common.core.service.authorisation.AuthorisationControl;
import se.veltadex.arrowhead.common.core.service.discovery.ServiceDiscovery;
import se.veltadex.arrowhead.common.core.service.discovery.endpoint.HttpEndpoint;
import se.veltadex.arrowhead.common.service.ws.rest.BaseProviderREST_WS;

public class GeneralPublisher extends BaseProviderREST_WS implements AppServiceProducer, Authoriser {
	private int resourceId;
	private static final Logger LOG = Logger.getLogger(GeneralPublisher.class.getName());
	private AuthorisationControl authControl;

	public GeneralPublisher(String name, String description, String hostPortPath,
			boolean secure, String keyStorePath, String keyStorePassword, String trustStorePath,
			ServiceDiscovery discovery, AuthorisationControl authControl, int resourceId) {
		super(name, description, secure, keyStorePath, keyStorePassword, LOG, discovery);
		this.authControl = authControl;
		this.resourceId = resourceId;
		// hostPortPath must hold the port and the path separated by "|", e.g. "8080|/temp" gives
		// port 8080 and path "/temp"; a missing part or a non-numeric port throws during
		// construction.
		String[] parts = hostPortPath.split("\\|");
		int port = Integer.parseInt(parts[0]);
		String path = parts[1];
		this.endpoint = new HttpEndpoint(discovery.getHostName(), port, path);
		this.resource = null;
	}

	@Override
	public int getResourceId() {
		return this.resourceId;
	}

	@Override
	public boolean checkAuthorisation(String consumer) {
		boolean authorised = false;
		// Without security every caller is allowed; with security a null consumer is refused, and
		// if no AuthorisationControl is set, any named consumer is allowed.
		if (this.secure) {
			if (consumer != null) {
				if (this.authControl != null) {
					authorised = this.authControl.isAuthorized(consumer, this.serviceId.getType(), this.serviceId.getId());
				} else {
					LOG.info(this.name + " has no authorisation control. Default allow of " + consumer);
					authorised = true; // Allow ('default allow')
				}
			}
		} else {
			authorised = true;
		}
		return authorised;
	}
}
