// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.service;

public class ServiceInformation {
	private ServiceIdentity identity;
	private ServiceEndpoint endpoint;
	private ServiceMetadata metadata;

	public ServiceInformation(ServiceIdentity identity, ServiceEndpoint endpoint, ServiceMetadata metadata) {
		this.identity = identity;
		this.endpoint = endpoint;
		this.metadata = metadata;
	}

	public ServiceIdentity getIdentity() {
		return identity;
	}

	public ServiceEndpoint getEndpoint() {
		return endpoint;
	}

	public ServiceMetadata getMetadata() {
		return metadata;
	}
}
