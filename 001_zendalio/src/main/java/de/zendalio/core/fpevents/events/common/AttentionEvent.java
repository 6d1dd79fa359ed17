package de.zendalio.core.fpevents.events.common;

import de.zendalio.ModuleDescriptor;
import de.zendalio.RequestModel;
import de.zendalio.Tagged;
import de.zendalio.core.fpevents.FpEvent;

/**
 * Published by a module to signal that something needs the user's attention.
 */
@RequestModel
@FpEvent("AttentionEvent")
public class AttentionEvent {

	/** Preferred upper bound for the subject length (not enforced). */
	public static final int SUBJECT_LIMIT = 200;

	/** Preferred upper bound for the description length (not enforced). */
	public static final int DESCRIPTION_LIMIT = 4000;

	/**
	 * Defaults to WARNING when of() gets no severity.
	 */
	@Tagged
	public enum Severity {
		INFO,
		WARNING,
		ERROR,
		CRITICAL
	}

	/** Name of the reporting module. */
	public String module;

	/** Identifier of the reporting module. */
	public String moduleId;

	/** Event creation time in epoch milliseconds. */
	public long timestamp;

	/**
	 * Short headline describing what needs attention. Preferably below {@value #SUBJECT_LIMIT} characters.
	 */
	public String subject;

	/**
	 * Long description of the occurrence. Preferably below {@value #DESCRIPTION_LIMIT} characters.
	 */
	public String description;

	/** Severity of the occurrence. */
	public Severity severity;

	/**
	 * Creates an event with the current timestamp and the module taken from the given descriptor; the severity
	 * defaults to {@link Severity#WARNING}.
	 */
	public static AttentionEvent of(ModuleDescriptor module, Severity severity, String subject, String description) {
		AttentionEvent event = new AttentionEvent();
		// module must not be null.
		event.module = module.getModuleName();
		event.moduleId = module.getModuleId();
		event.timestamp = System.currentTimeMillis();
		event.severity = severity != null ? severity : Severity.WARNING;
		// Subject and description are stored as given; SUBJECT_LIMIT and DESCRIPTION_LIMIT are not
		// checked.
		event.subject = subject;
		event.description = description;
		return event;
	}

}
