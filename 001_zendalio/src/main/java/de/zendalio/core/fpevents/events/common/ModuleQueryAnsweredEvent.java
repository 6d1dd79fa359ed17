package de.zendalio.core.fpevents.events.common;

import de.zendalio.RequestModel;
import de.zendalio.Tagged;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Answer to an {@link ExecuteModuleQueryEvent}.
 */
@RequestModel
@FpEvent("ModuleQueryAnsweredEvent")
public class ModuleQueryAnsweredEvent {

	/**
	 * Answers carry the request's queryId, so one query can collect answers from several modules,
	 * each with its own outcome.
	 */
	@Tagged
	public enum Outcome {
		OK,
		UNKNOWN_QUERY,
		INVALID_ARGUMENTS,
		NOT_LICENSED,
		FAILED
	}

	/** Correlates this answer with the {@link ExecuteModuleQueryEvent#queryId}. */
	public String queryId;

	/** Identifier of the answering module. */
	public String moduleId;

	/** Name of the answering module. */
	public String module;

	/** Version of the answering module. */
	public long moduleVersion;

	/** Outcome of the query evaluation. */
	public Outcome outcome;

	/** Query result, if any. */
	public String result;

	/** Error or diagnostic message, if any. */
	public String message;

}
