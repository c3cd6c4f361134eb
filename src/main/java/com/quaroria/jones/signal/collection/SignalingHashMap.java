package com.quaroria.jones.signal.collection;

import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

import java.util.HashMap;

import javax.inject.Inject;

/**
 * A HashMap that dispatches itself after each put and each remove that removed an entry. The
 * signal is made, from the statically injected factory, when first asked for.
 */
public class SignalingHashMap<K, V> extends HashMap<K, V> {

    @Inject static SignalFactory _signalFactory;

    private SignalFactory.SignalImpl<SignalingHashMap<K, V>> _changedSignal;

    public synchronized Signal<SignalingHashMap<K, V>> getChangedSignal() {
        if (_changedSignal == null) {
            _changedSignal = _signalFactory.createSignal();
        }
        return _changedSignal;
    }

    @Override
    public V put(K key, V value) {
        final V oldValue = super.put(key, value);
        dispatchChanged();
        return oldValue;
    }

    @Override
    public V remove(Object key) {
        final boolean present = containsKey(key);
        final V oldValue = super.remove(key);
        if (present) {
            dispatchChanged();
        }
        return oldValue;
    }

    private void dispatchChanged() {
        final SignalFactory.SignalImpl<SignalingHashMap<K, V>> signal;
        synchronized (this) {
            signal = _changedSignal;
        }
        if (signal != null) {
            signal.dispatch(this);
        }
    }
}
