package com.calnevik.magicpix.topics;

import com.calnevik.magicpix.global.TypedKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Topics {

	/**
	 * Listeners are grouped by topic name, so two TypedKeys with the same name share one set. The
	 * HashSet delivers a listener added twice only once.
	 */
	private final static Map<String, Set<TopicListener<?>>> topics = new HashMap<String, Set<TopicListener<?>>>();
	public static final Topics INSTANCE = new Topics();

	private Topics() {
	}

	public synchronized <T> void subscribe(TypedKey<T> key, TopicListener<T> l) {
		Set<TopicListener<?>> listeners = topics.get(key.getName());
		if (listeners == null) {
			listeners = new HashSet<TopicListener<?>>();
			topics.put(key.getName(), listeners);
		}
		listeners.add(l);
	}

	/**
	 * Unknown topics or listeners are ignored.
	 */
	public synchronized <T> void unsubscribe(TypedKey<T> key, TopicListener<T> l) {
		String topicName = key.getName();
		for (Map.Entry<String, Set<TopicListener<?>>> entry : topics.entrySet()) {
			if (entry.getKey().equals(topicName))
				entry.getValue().remove(l);
		}
	}

	/**
	 * The cast holds as long as every subscriber under a name used a TypedKey of the same type T.
	 * The listeners are copied under the lock and called outside it, so a listener may subscribe
	 * or unsubscribe while it is called; every listener subscribed when publish starts is called.
	 */
	@SuppressWarnings("unchecked")
	public <T> void publish(TypedKey<T> key, T msg) {
		String topicName = key.getName();
		Set<TopicListener<?>> listeners = new HashSet<TopicListener<?>>();
		synchronized (this) {
			for (Map.Entry<String, Set<TopicListener<?>>> entry : topics.entrySet()) {
				if (entry.getKey().equals(topicName)) {
					listeners.addAll(entry.getValue());
				}
			}
		}
		for (TopicListener<?> tl : listeners) {
			((TopicListener<T>)tl).onPublish(key, msg);
		}
	}
}
