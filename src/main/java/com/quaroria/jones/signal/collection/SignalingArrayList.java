package com.quaroria.jones.signal.collection;

import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * An ArrayList that dispatches itself after each add, insert and clear, after an addAll that
 * added elements, and after each remove that removed an element.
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
    public void add(int index, E element) {
        super.add(index, element);
        dispatchChanged();
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        final boolean added = super.addAll(elements);
        if (added) {
            dispatchChanged();
        }
        return added;
    }

    @Override
    public E remove(int index) {
        final E removed = super.remove(index);
        dispatchChanged();
        return removed;
    }

    @Override
    public void clear() {
        super.clear();
        dispatchChanged();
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
