package com.quaroria.jones.signal.collection;

import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * An ArrayList that dispatches itself after each add, and each remove that removed an element.
 * The signal is made, from the statically injected factory, when first asked for.
 */
public class SignalingArrayList<E> extends ArrayList<E> {

    @Inject static SignalFactory _signalFactory;

    private SignalFactory.SignalImpl<SignalingArrayList<E>> _changedSignal;

    public synchronized Signal<SignalingArrayList<E>> getChangedSignal() {
        if (_changedSignal == null) {
            _changedSignal = _signalFactory.createSignal();
        }
        return _changedSignal;
    }

    @Override
    public boolean add(E element) {
        super.add(element);
        dispatchChanged();
        return true;
    }

    @Override
    public boolean remove(Object element) {
        final boolean removed = super.remove(element);
        if (removed) {
            dispatchChanged();
        }
        return removed;
    }

    private void dispatchChanged() {
        final SignalFactory.SignalImpl<SignalingArrayList<E>> signal;
        synchronized (this) {
            signal = _changedSignal;
        }
        if (signal != null) {
            signal.dispatch(this);
        }
    }
}
