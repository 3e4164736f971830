// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.core.service.authorisation.ws.rest;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Logger;

import se.veltadex.arrowhead.common.core.service.authorisation.AuthorisationControl;
import se.veltadex.arrowhead.common.core.service.discovery.endpoint.HttpEndpoint;
import se.veltadex.arrowhead.common.service.ws.rest.ClientFactoryREST_WS;

/** Asks the Authorisation system: GET <endpoint>?consumer=&type=&id= answers true or false. */
public class AuthorisationControlConsumerREST_WS implements AuthorisationControl {
	private static final Logger LOG = Logger.getLogger(AuthorisationControlConsumerREST_WS.class.getName());

	private HttpEndpoint endpoint;
	private ClientFactoryREST_WS clientFactory;

	public AuthorisationControlConsumerREST_WS(HttpEndpoint endpoint, ClientFactoryREST_WS clientFactory) {
		this.endpoint = endpoint;
		this.clientFactory = clientFactory;
	}

	@Override
	public boolean isAuthorized(String consumer, String serviceType, String serviceId) {
		try {
			URL url = new URL(endpoint + "?consumer=" + URLEncoder.encode(consumer, "UTF-8") + "&type="
					+ URLEncoder.encode(serviceType, "UTF-8") + "&id=" + URLEncoder.encode(serviceId, "UTF-8"));
			return "true".equals(clientFactory.get(url).trim());
		} catch (IOException e) {
			LOG.warning("Failed to ask " + endpoint + " about " + consumer + ". Reason: " + e.getMessage());
			return false;
		}
	}
}
