package com.quaroria.jones.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates signals. The owner of a signal keeps the {@link SignalImpl} to dispatch and hands out
 * the {@link Signal} view.
 */
@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T> {

        /** Handler to whether it is to be removed after the next dispatch. */
        private final Map<Handler<T>, Boolean> _handlers = new LinkedHashMap<Handler<T>, Boolean>();

        SignalImpl() {
        }

        @Override
        public synchronized void add(Handler<T> handler) {
            _handlers.putIfAbsent(handler, Boolean.FALSE);
        }

        @Override
        public synchronized void addOnce(Handler<T> handler) {
            _handlers.putIfAbsent(handler, Boolean.TRUE);
        }

        @Override
        public synchronized void remove(Handler<T> handler) {
            _handlers.remove(handler);
        }

        @Override
        public synchronized void removeAll() {
            _handlers.clear();
        }

        /**
         * Calls the handlers on the calling thread. Handlers may add or remove handlers while
         * this runs; the handlers held when the dispatch began are the ones called.
         */
        public void dispatch(T data) {
            final List<Handler<T>> handlers;
            synchronized (this) {
                handlers = new ArrayList<Handler<T>>(_handlers.keySet());
                final Iterator<Boolean> once = _handlers.values().iterator();
                while (once.hasNext()) {
                    if (once.next()) {
                        once.remove();
                    }
                }
            }
            for (Handler<T> handler : handlers) {
                handler.onDispatch(data);
            }
        }
    }
}
