// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.service;

public interface ServiceEndpoint {
}
