/*
 * Contract for deciding whether a named consumer may use a resource identified by a number.
 */
package se.veltadex.arrowhead.system.service;

public interface Authoriser {

	boolean checkAuthorisation(String consumer);

	int getResourceId();
}
