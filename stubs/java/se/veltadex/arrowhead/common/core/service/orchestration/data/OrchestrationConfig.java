// Replacement of the maker's common library, which no registry serves.
package se.veltadex.arrowhead.common.core.service.orchestration.data;

import java.util.List;

/** An orchestration configuration; its rules are the prefixes of the service ids to consume. */
public class OrchestrationConfig {
	private String name;
	private int serialNumber;
	private List<String> rules;

	public String getName() {
		return name;
	}

	public int getSerialNumber() {
		return serialNumber;
	}

	public List<String> getRules() {
		return rules;
	}

	@Override
	public String toString() {
		return name + " #" + serialNumber + " " + rules;
	}
}
