// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.core.service.orchestration.ws.rest;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import se.veltadex.arrowhead.common.core.service.discovery.endpoint.HttpEndpoint;
import se.veltadex.arrowhead.common.core.service.orchestration.OrchestrationStore;
import se.veltadex.arrowhead.common.core.service.orchestration.data.OrchestrationConfig;
import se.veltadex.arrowhead.common.service.ws.rest.ClientFactoryREST_WS;

/** Reads the active configuration of the Orchestration Store: GET <endpoint>/active as JSON. */
public class OrchestrationStoreConsumerREST_WS implements OrchestrationStore {
	private static final Logger LOG = Logger.getLogger(OrchestrationStoreConsumerREST_WS.class.getName());

	private HttpEndpoint endpoint;
	private ClientFactoryREST_WS clientFactory;

	public OrchestrationStoreConsumerREST_WS(HttpEndpoint endpoint, ClientFactoryREST_WS clientFactory) {
		this.endpoint = endpoint;
		this.clientFactory = clientFactory;
	}

	/** Null when there is no active configuration or the store can't be read. */
	@Override
	public OrchestrationConfig getActiveConfiguration() {
		try {
			return new Gson().fromJson(clientFactory.get(new URL(endpoint + "/active")), OrchestrationConfig.class);
		} catch (IOException | JsonParseException e) {
			LOG.info("No active orchestration configuration from " + endpoint + ": " + e.getMessage());
			return null;
		}
	}
}
