package app.events;

import f7.s_2;

import i7.d_2;

/**
 * Receives events; {@code handleEvent} is a suspending call that takes a continuation.
 */
public interface EventHandler {

    void onEvent(Object event);

    /**
     * Returns Object because the call may finish later through the continuation.
     */
    Object handleEvent(Object event, d_2<? super s_2> continuation);
}
