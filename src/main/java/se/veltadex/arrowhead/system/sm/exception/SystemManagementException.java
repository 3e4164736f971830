/*
 * Checked exception thrown by SystemManagement, carrying either a message or the discovery failure
 * that caused it.
 */
package se.veltadex.arrowhead.system.sm.exception;

public class SystemManagementException extends Exception {

	private static final long serialVersionUID = -3205268256800323149L;

	public SystemManagementException() {
	}

	public SystemManagementException(String message) {
		super(message);
	}

	public SystemManagementException(Throwable cause) {
		super(cause);
	}

}
