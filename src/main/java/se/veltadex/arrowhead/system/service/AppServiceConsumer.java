/*
 * Contract for a running consumer of one endpoint, which can report and end its polling.
 */
package se.veltadex.arrowhead.system.service;

import se.veltadex.arrowhead.common.service.ServiceEndpoint;

public interface AppServiceConsumer {

	ServiceEndpoint getConfiguredEndpoint();

	boolean isConsuming();

	void stop();
}
