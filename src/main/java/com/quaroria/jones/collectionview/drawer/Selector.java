package com.quaroria.jones.collectionview.drawer;

import com.quaroria.jones.signal.SignalFactory;

/**
 * Simple class providing access to the current selection and dispatching a signal when
 * the selection is changed.
 *
 * Used by the drawer menu to know which menu item to select.
 */
public class Selector<T> {

    private T _selection = null;
    private final SignalFactory.SignalImpl<T> _changeSignal;

    public Selector(SignalFactory signalFactory) {
        _changeSignal = signalFactory.createSignal();
    }
    
    /**
     * Compares with equals, so an equal but distinct item counts as selected; null is never
     * selected.
     */
    public boolean isSelected(T item) {
        return item == null ? false : item.equals(_selection);
    }

    /**
     * Changes are detected by reference, so setting an equal but distinct object still dispatches.
     */
    public void setSelection(T selection) {
        if (selection != _selection) {
            _selection = selection;
            _changeSignal.dispatch(_selection);
        }
    }

    @SuppressWarnings("unused")
    public T getSelection() {
        return _selection;
    }

}
