// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.core.service.discovery.exception;

public class ServiceRegisterException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceRegisterException(String message) {
		super(message);
	}
}
