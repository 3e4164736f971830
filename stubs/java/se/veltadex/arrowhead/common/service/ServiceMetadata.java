// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.service;

import java.util.HashMap;

/** The key=value pairs of a service's TXT record. */
public class ServiceMetadata extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
