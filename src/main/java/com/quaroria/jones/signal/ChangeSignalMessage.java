/*
 * Carries an old value, a new value and the sender, all fixed when built; handlers can read the
 * sender through getSender.
 */
package com.quaroria.jones.signal;

/**
 * A value change together with the object that sent it.
 */
public class ChangeSignalMessage<T> {

    private final T _oldValue;
    private final T _newValue;
    private final Object _sender;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        _oldValue = oldValue;
        _newValue = newValue;
        _sender = sender;
    }

    public Object getSender() {
        return _sender;
    }
}
