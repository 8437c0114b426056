package app.events;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Receives events; {@code handleEvent} is a suspending call that takes a continuation.
 */
public interface EventHandler {

    void onEvent(Object event);

    /**
     * Returns Object because the call may finish later through the continuation.
     */
    Object handleEvent(Object event, Continuation<? super Unit> continuation);
}
