package de.zendalio.core.fpevents.events.common;

import de.zendalio.ApiModel;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Request to execute a query on a module.
 */
@ApiModel
@FpEvent("ExecuteModuleQuery")
public class ExecuteModuleQueryEvent {

	/** Correlates this request with its {@link ModuleQueryAnsweredEvent}s. */
	public String queryId;

	/** Identifier of the module to query. */
	public String targetModuleId;

	/** Query to execute. */
	public String query;

	/** Query arguments. */
	public String arguments;

	/** Identifier of the requesting module. */
	public String requesterModuleId;

	/** Name of the requesting module. */
	public String requesterModule;

	/** Deadline for the answer. */
	public long deadline;

}
