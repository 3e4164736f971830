// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.core.service.discovery;

import java.util.List;

import se.veltadex.arrowhead.common.core.service.discovery.exception.ServiceRegisterException;
import se.veltadex.arrowhead.common.service.ServiceIdentity;
import se.veltadex.arrowhead.common.service.ServiceInformation;

public interface ServiceDiscovery {

	List<ServiceIdentity> getAllServices();

	List<ServiceIdentity> getServicesByType(String type);

	ServiceInformation getServiceInformation(ServiceIdentity identity, String endpointType);

	void publish(ServiceInformation information) throws ServiceRegisterException;

	void unpublish(ServiceIdentity identity) throws ServiceRegisterException;

	String getHostName();
}
