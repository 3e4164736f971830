/*
 * Maps a service type to the kind of endpoint its services expose.
 */
package se.veltadex.arrowhead.system.service.mapping;

public interface ServiceEndpointMapper {

	/** The endpoint type of the services of that type, or null when there is none. */
	String getEndpointTypeForServiceType(String serviceType);
}
