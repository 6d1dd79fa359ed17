package de.zendalio.core.fpevents;

import de.zendalio.StoredModel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an event class. The value is the event name.
 */
@StoredModel
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FpEvent {
	/**
	 * Event name; the bus prefixes it with "fp-event_" to form the topic.
	 */
	String value();
}
