/*
 * Fills the injected fields of a BrowseView that already exists, for Dagger's object graph. attach
 * must run first: it looks up one binding per field plus one for the DpsRecyclerView superclass.
 * getDependencies reports those four so the graph can link them. injectMembers then copies each
 * resolved value into the view and hands the same object to the superclass binding.
 */
package com.quaroria.jones.browseview.view;

import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.collectionview.view.DpsRecyclerView;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class BrowseView$$InjectAdapter extends Binding<BrowseView> implements MembersInjector<BrowseView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsRecyclerView> supertype;

  public BrowseView$$InjectAdapter() {
    // The null provide key means this binding only injects members into a BrowseView built
    // elsewhere. It is keyed under members/ and is not a singleton.
    super(null, "members/com.quaroria.jones.browseview.view.BrowseView", false, BrowseView.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.quaroria.jones.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());
    // The members/ prefix asks for the superclass's own member injector, so fields declared on
    // DpsRecyclerView are filled too.
    supertype = (Binding<DpsRecyclerView>) linker.requestBinding("members/com.quaroria.jones.collectionview.view.DpsRecyclerView", BrowseView.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go to injectMembersBindings and none to getBindings, because nothing here is passed
    // to a constructor.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(BrowseView object) {
    object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    object._deviceUtils = _deviceUtils.get();
    supertype.injectMembers(object);
  }

}
