/*
 * Injects three fields into a ScrollView2D that already exists: a thread utility, a gesture
 * detector and a scroller factory. attach resolves a binding for each, and getDependencies lists
 * all three as member dependencies. injectMembers copies one instance from each binding into the
 * view. It has no provision key, so it never constructs ScrollView2D, and it does not chain to any
 * supertype injector.
 */
package com.quaroria.jones.content;

import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D>
        implements MembersInjector<ScrollView2D> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;

  public ScrollView2D$$InjectAdapter() {
    // A null provision key with false for singleton makes this binding members-only.
    super(null, "members/com.quaroria.jones.content.ScrollView2D", false, ScrollView2D.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", ScrollView2D.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.quaroria.jones.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, getClass().getClassLoader());
    _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("com.quaroria.jones.utils.factories.ScrollerFactory", ScrollView2D.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  @Override
  public void injectMembers(ScrollView2D object) {
    // Assigned in place, so these three fields must stay non-private within the package. Each get
    // is evaluated at injection time.
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }

}
