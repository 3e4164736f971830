// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.core.service.authorisation;

public interface AuthorisationControl {

	boolean isAuthorized(String consumer, String serviceType, String serviceId);
}
