/*
 * Declares a notification that handlers subscribe to: each receives the dispatched value through
 * onDispatch, and can be added for good, added for one dispatch, or removed.
 */
package com.quaroria.jones.signal;

/**
 * A notification that handlers subscribe to. Handlers run on the thread that dispatches, in the
 * order they were added; a handler is held at most once.
 */
public interface Signal<T> {

    interface Handler<T> {
        void onDispatch(T data);
    }

    /** Adds the handler; adding one that is already held changes nothing. */
    void add(Handler<T> handler);

    /** Adds the handler for the next dispatch only. */
    void addOnce(Handler<T> handler);

    void remove(Handler<T> handler);

    void removeAll();
}
