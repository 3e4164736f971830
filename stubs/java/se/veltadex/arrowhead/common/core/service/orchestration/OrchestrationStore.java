// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.core.service.orchestration;

import se.veltadex.arrowhead.common.core.service.orchestration.data.OrchestrationConfig;

public interface OrchestrationStore {

	OrchestrationConfig getActiveConfiguration();
}
