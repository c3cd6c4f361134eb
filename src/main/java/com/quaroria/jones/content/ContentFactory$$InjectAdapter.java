/*
 * Lets Dagger build a ContentFactory and fill its two injected fields. attach resolves the
 * RendererFactory and SignalFactory bindings through the linker. get then creates the object with
 * its no-argument constructor and hands it to injectMembers, which copies each binding's current
 * value into the matching field. attach must run first, since get and injectMembers read the
 * bindings it stores.
 */
package com.quaroria.jones.content;

import com.quaroria.jones.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory> implements MembersInjector<ContentFactory>, Provider<ContentFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<SignalFactory> _signalFactory;

  public ContentFactory$$InjectAdapter() {
    super("com.quaroria.jones.content.ContentFactory", "members/com.quaroria.jones.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.quaroria.jones.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.quaroria.jones.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go in the members set rather than the get set because they are filled into fields after
    // construction, not passed to the constructor.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ContentFactory object) {
    object._rendererFactory = _rendererFactory.get();
    object._signalFactory = _signalFactory.get();
  }
}
