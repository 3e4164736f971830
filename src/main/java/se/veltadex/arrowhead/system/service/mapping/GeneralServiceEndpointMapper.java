/*
 * Maps every service type, null included, to the "HttpEndpoint" endpoint type.
 */
package se.veltadex.arrowhead.system.service.mapping;

public class GeneralServiceEndpointMapper implements ServiceEndpointMapper {

	public GeneralServiceEndpointMapper() {
	}

	@Override
	public String getEndpointTypeForServiceType(String serviceType) {
		return "HttpEndpoint";
	}
}
