/*
 * Publishes event objects as JSON strings on the static EventBus and subscribes typed callbacks to
 * them, with one topic per @FpEvent name formed as "fp-event_" plus the name. Each subscriber is
 * recorded in the module-scope map under keyPrefix plus the event name, and a later subscribe for
 * the same class replaces and unsubscribes the stored one. On every delivery a subscriber checks
 * whether it is still the recorded entry and unsubscribes itself if not. unsubscribeAll and
 * unsubscribeForeign turn stored keys back into topics to detach subscribers.
 */
package de.zendalio.core.fpevents;

import de.zendalio.JsonOperationException;
import de.zendalio.JsonUtils;
import de.zendalio.ModuleDescriptor;
import de.zendalio.ModuleEnvironment;
import de.zendalio.ModuleLogger;
import de.zendalio.ModuleScopes;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventTopicSubscriber;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FpEventBus {

	private static final String EVENT_PREFIX = "fp-event";

	/**
	 * Starts every topic and, after the instance id and "_", every subscription key; for example,
	 * toTopic("X") gives "fp-event_X".
	 */
	private static final String TOPIC_PREFIX = "fp-event_";

	/**
	 * Derives the event name from the {@link FpEvent} annotation.
	 */
	public static String eventNameOf(Class<?> clazz) {
		FpEvent annotation = clazz.getAnnotation(FpEvent.class);
		if (annotation == null) {
			throw new IllegalArgumentException("Class " + clazz.getName() + " is no FpEvent");
		}

		return annotation.value();
	}

	/**
	 * Derives the EventBus topic for an event name.
	 */
	public static String toTopic(String eventName) {
		return TOPIC_PREFIX + eventName;
	}

	/**
	 * Reverses toTopic, so "fp-event_X" gives "X"; a topic without the prefix throws
	 * IllegalArgumentException.
	 */
	public static String fromTopic(String topic) {
		if (!topic.startsWith(TOPIC_PREFIX)) {
			throw new IllegalArgumentException("Topic " + topic + " is not a valid FpEvent topic");
		}

		return topic.substring(TOPIC_PREFIX.length());
	}

	/**
	 * Pattern matching every FpEvent topic.
	 */
	public static Pattern topicPattern() {
		// Pattern.quote makes the prefix match literally, and ".*" accepts any event name,
		// including an empty one.
		return Pattern.compile("^" + Pattern.quote(TOPIC_PREFIX) + ".*");
	}

	private final ModuleLogger logger;

	/**
	 * Instance id plus "_fp-event_", for example "m1_fp-event_"; it keeps this instance's keys
	 * apart in the map so unsubscribeAll touches only its own entries.
	 */
	private final String keyPrefix;

	private final ModuleScopes store;

	@Autowired
	public FpEventBus(ModuleDescriptor moduleDescriptor, ModuleLogger logger, ModuleScopes store) {
		this.logger = logger;
		this.keyPrefix = moduleDescriptor.getModuleInstanceId() + "_" + TOPIC_PREFIX;
		this.store = store;
	}

	/**
	 * Non-Spring path that derives the same key prefix from the environment and builds its own
	 * ModuleScopes over it.
	 */
	public FpEventBus(ModuleEnvironment moduleEnvironment) {
		this.logger = moduleEnvironment.getLogger();
		this.keyPrefix = moduleEnvironment.getModuleInstanceId() + "_" + TOPIC_PREFIX;
		this.store = new ModuleScopes(moduleEnvironment);
	}

	private Map<Object, Object> getSubscriptions() {
		return store.getModuleScope();
	}

	public void publish(Object event) {
		String eventName = eventNameOf(event.getClass());

		try {
			EventBus.publish(toTopic(eventName), JsonUtils.toJson(event));
		} catch (JsonOperationException ex) {
			logger.errorException(ex);
		}
	}

	public void publishRaw(String eventName, String jsonPayload) {
		// A null or empty payload becomes "{}", so subscribers still get a parseable object; other
		// payloads are passed through unchecked.
		String payload = (jsonPayload == null || jsonPayload.isEmpty()) ? "{}" : jsonPayload;
		EventBus.publish(toTopic(eventName), payload);
	}

	public <T> void subscribe(Class<T> clazz, Consumer<T> callback) {
		String eventName = eventNameOf(clazz);
		String subscriptionKey = namespaced(eventName);
		String brokerTopic = toTopic(eventName);

		EventTopicSubscriber<String> subscriber = new EventTopicSubscriber<>() {
			@Override
			public void onEvent(String eventTopic, String json) {
				handle(eventTopic, json);
			}

			private void handle(String eventTopic, String json) {
				// runAsync uses CompletableFuture's default async executor, so onEvent returns at
				// once and callbacks for one topic may run concurrently and out of order.
				CompletableFuture.runAsync(() -> {
					try {
						if (isStale(subscriptionKey, this)) {
							logger.trace("FpEventSubscriber " + subscriptionKey + " is outdated. Unsubscribe");
							// Inside the lambda, "this" is still the anonymous subscriber, so
							// exactly the replaced instance detaches itself.
							EventBus.unsubscribe(brokerTopic, this);
							return;
						}
						// Any exception from parsing or the callback is caught and logged, so it
						// never reaches the EventBus.
						callback.accept(JsonUtils.fromJson(json, clazz));
					} catch (Throwable ex) {
						logger.errorException(ex);
					}
				});
			}
		};

		@SuppressWarnings("unchecked")
		EventTopicSubscriber<String> replaced = (EventTopicSubscriber<String>) getSubscriptions().put(subscriptionKey, subscriber);
		if (replaced != null) {
			EventBus.unsubscribe(brokerTopic, replaced);
		}

		// Registering after the map update means the new subscriber passes its own stale check on
		// its first delivery.
		EventBus.subscribe(brokerTopic, subscriber);
	}

	/**
	 * Same as subscribe, but the stale check and callback run directly inside onEvent on the
	 * delivering thread.
	 */
	public <T> void subscribeSync(Class<T> clazz, Consumer<T> callback) {
		String eventName = eventNameOf(clazz);
		String subscriptionKey = namespaced(eventName);
		String brokerTopic = toTopic(eventName);

		EventTopicSubscriber<String> subscriber = new EventTopicSubscriber<>() {
			@Override
			public void onEvent(String eventTopic, String json) {
				handle(eventTopic, json);
			}

			private void handle(String eventTopic, String json) {
				try {
					if (isStale(subscriptionKey, this)) {
						logger.trace("FpEventSubscriber " + subscriptionKey + " is outdated. Unsubscribe");
						EventBus.unsubscribe(brokerTopic, this);
						return;
					}
					callback.accept(JsonUtils.fromJson(json, clazz));
				} catch (Throwable ex) {
					logger.errorException(ex);
				}
			}
		};

		@SuppressWarnings("unchecked")
		EventTopicSubscriber<String> replaced = (EventTopicSubscriber<String>) getSubscriptions().put(subscriptionKey, subscriber);
		if (replaced != null) {
			logger.debug("Unsubscribe previous FpEventSubscriber " + subscriptionKey);
			EventBus.unsubscribe(brokerTopic, replaced);
		}

		EventBus.subscribe(brokerTopic, subscriber);
	}

	public boolean isSubscribed(Class<?> clazz) {
		// instanceof is false for a missing entry, so this is true only while a subscriber is
		// stored for the class's key.
		return getSubscriptions().get(namespaced(eventNameOf(clazz))) instanceof EventTopicSubscriber;
	}

	public void unsubscribe(Class<?> clazz) {
		String eventName = eventNameOf(clazz);
		String subscriptionKey = namespaced(eventName);

		@SuppressWarnings("unchecked")
		EventTopicSubscriber<String> subscriber = (EventTopicSubscriber<String>) getSubscriptions().remove(subscriptionKey);
		if (subscriber != null) {
			EventBus.unsubscribe(toTopic(eventName), subscriber);
		}
	}

	/**
	 * Removes every subscription created by this bus instance.
	 */
	public void unsubscribeAll() {
		// For example, with keyPrefix "m1_fp-event_", key "m1_fp-event_X" is detached from topic
		// "fp-event_X" and removed; entries of other instances stay.
		getSubscriptions().entrySet().removeIf(e -> {
			Object key = e.getKey();
			Object value = e.getValue();
			if (key instanceof String
					&& value instanceof EventTopicSubscriber
					&& ((String) key).startsWith(keyPrefix)) {
				EventBus.unsubscribe(toTopic(((String) key).replace(keyPrefix, "")), (EventTopicSubscriber<?>) value);
				return true;
			}
			return false;
		});
	}

	private String namespaced(String eventName) {
		return keyPrefix + eventName;
	}

	private boolean isStale(String subscriptionKey, EventTopicSubscriber<String> subscriber) {
		// Identity comparison: a replaced or removed subscriber no longer equals the stored value,
		// even for the same event class.
		return getSubscriptions().get(subscriptionKey) != subscriber;
	}

	/**
	 * Unsubscribes every FpEvent subscriber found in the given map, whichever bus instance created it.
	 */
	public static void unsubscribeForeign(Map<Object, Object> subscriptions) {
		// The event name is taken after the first "_fp-event_". For example, "m1_fp-event_X" yields
		// "X". The map itself is left unchanged.
		final String marker = "_" + TOPIC_PREFIX;
		subscriptions.entrySet().forEach(e -> {
			if (e.getKey() instanceof String
					&& e.getValue() instanceof EventTopicSubscriber) {
				String subscriptionKey = (String) e.getKey();
				int idx = subscriptionKey.indexOf(marker);
				// Keys without the marker are not FpEvent subscriptions and are skipped.
				if (idx < 0) {
					return;
				}
				String eventName = subscriptionKey.substring(idx + marker.length());
				// Ignoring a failure here lets the loop continue with the remaining entries.
				try {
					EventBus.unsubscribe(toTopic(eventName), (EventTopicSubscriber<?>) e.getValue());
				} catch (Throwable t) {
					// failures are ignored
				}
			}
		});
	}
}
