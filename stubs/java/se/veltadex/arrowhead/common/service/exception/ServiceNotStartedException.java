// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.service.exception;

public class ServiceNotStartedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceNotStartedException(String message) {
		super(message);
	}
}
