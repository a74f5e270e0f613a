/*
 * Callback that Topics.publish invokes once per subscriber with the key and message.
 */
package com.calnevik.magicpix.topics;

import com.calnevik.magicpix.global.TypedKey;

public interface TopicListener<T>{

    void onPublish(TypedKey<T> topicName, T message);
}
