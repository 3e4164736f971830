/*
 * Contract for a named producer whose service is published to and withdrawn from discovery, with
 * its endpoint available only once the service has started.
 */
package se.veltadex.arrowhead.system.service;

import se.veltadex.arrowhead.common.core.service.discovery.exception.ServiceRegisterException;
import se.veltadex.arrowhead.common.service.ServiceEndpoint;
import se.veltadex.arrowhead.common.service.exception.ServiceNotStartedException;

public interface AppServiceProducer {

	String getName();

	ServiceEndpoint getEndpoint() throws ServiceNotStartedException;

	void publish() throws ServiceRegisterException;

	void unpublish() throws ServiceRegisterException;

	void setServiceType(String serviceType);
}
