/*
 * Unit tests of the signal mechanism that run without Robolectric. Signals come from a
 * SignalFactory, and Recorder collects every value dispatched to it. The tests cover a content
 * lifecycle delegate's ready-to-display signal, a handler removing itself in the middle of a
 * dispatch, and a handler held by both add and addOnce.
 */
package com.quaroria.jones.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.quaroria.jones.content.IContent;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegate;
import com.quaroria.jones.content.delegates.IContentLifecycle;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SignalTest {

    /**
     * JUnit builds a new test instance, and so a new factory, for each test.
     */
    private final SignalFactory _signalFactory = new SignalFactory();

    /** Records what it receives. */
    private static class Recorder<T> implements Signal.Handler<T> {
        /**
         * Holds the values in dispatch order, so tests can check both how many arrived and in what
         * order.
         */
        final List<T> received = new ArrayList<T>();

        @Override
        public void onDispatch(T data) {
            received.add(data);
        }
    }

    @Test
    public void readyHandlerHearsEachChangeUntilRemoved() {
        // Every method is stubbed; only the object's identity matters, because it is the value the
        // delegate dispatches.
        final IContent content = new IContent() {
            public IContentLifecycle getLifecycleDelegate() { return null; }
            public View getView() { return null; }
            public boolean setLayerType(int layerType) { return false; }
            public int getMemoryEstimate(IContentLifecycle.LifecycleState state) { return 0; }
        };
        final ContentLifecycleDelegate delegate =
                new ContentLifecycleDelegate(content, LoadPriority.ContentType.OVERLAY_VIEWPORT, _signalFactory);
        final Recorder<IContent> handler = new Recorder<IContent>();

        delegate.addReadyToDisplayHandler(handler);
        delegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        // Setting FULL a second time dispatches nothing: only a change of ready state reaches the
        // handler.
        delegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        assertEquals(1, handler.received.size());
        assertSame(content, handler.received.get(0));

        delegate.removeReadyToDisplayHandler(handler);
        // Once the handler is removed, the change to NONE is not heard.
        delegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        assertEquals(1, handler.received.size());

        // onExitFar drops every handler.
        delegate.addReadyToDisplayHandler(handler);
        delegate.onExitFar();
        // After onExitFar, the change to PARTIAL reaches no handler, even though the handler was
        // added again before it.
        delegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
        assertEquals(1, handler.received.size());
    }

    @Test
    public void handlerRemovingItselfDuringDispatchLeavesTheOthersCalled() {
        final SignalFactory.SignalImpl<String> signal = _signalFactory.createSignal();
        final Recorder<String> other = new Recorder<String>();
        final List<String> selfRemoving = new ArrayList<String>();
        signal.add(new Signal.Handler<String>() {
            @Override
            public void onDispatch(String data) {
                selfRemoving.add(data);
                // The handler removes itself while "a" is being dispatched; other still receives
                // "a", and only other receives "b".
                signal.remove(this);
            }
        });
        signal.add(other);

        signal.dispatch("a");
        signal.dispatch("b");

        assertEquals(List.of("a"), selfRemoving);
        assertEquals(List.of("a", "b"), other.received);
    }

    @Test
    public void addOnceRunsOnTheNextDispatchOnlyAndAHandlerIsHeldOnce() {
        final SignalFactory.SignalImpl<Integer> signal = _signalFactory.createSignal();
        final Recorder<Integer> once = new Recorder<Integer>();
        final Recorder<Integer> twice = new Recorder<Integer>();
        // once is held only until the next dispatch.
        signal.addOnce(once);
        signal.add(twice);
        // As AuthenticationHandler does: the handler already added is also added once.
        signal.addOnce(twice);

        // Dispatch 1 reaches once and twice one time each; the second addOnce of twice does not
        // call it again. Dispatch 2 reaches only twice, which add still holds.
        signal.dispatch(1);
        signal.dispatch(2);

        assertEquals(List.of(1), once.received);
        assertEquals(List.of(1, 2), twice.received);
    }
}
