// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.service;

public class ServiceIdentity {
	private String id;
	private String type;

	public ServiceIdentity(String id, String type) {
		this.id = id;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return id + "." + type;
	}
}
