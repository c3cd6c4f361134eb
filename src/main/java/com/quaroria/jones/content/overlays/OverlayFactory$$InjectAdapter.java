/*
 * Dagger binding that builds the singleton OverlayFactory and fills its nine injected fields.
 * attach must run first: it asks the Linker for a binding for each dependency, keyed by class
 * name. getDependencies then reports those bindings to the graph. get creates the factory with its
 * no-argument constructor and hands it to injectMembers, which copies one instance from each
 * binding into the matching package-visible field.
 */
package com.quaroria.jones.content.overlays;

import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.RendererFactory;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.MediaUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code com.quaroria.jones.content.overlays.OverlayFactory}.
 */
public final class OverlayFactory$$InjectAdapter
    extends Binding<OverlayFactory>
    implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {

  private Binding<RendererFactory> _rendererFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  public OverlayFactory$$InjectAdapter() {
    // Passes, in order, the key under which the graph provides the factory, the key for member
    // injection, true to mark the binding as a singleton (matching @Singleton on OverlayFactory),
    // and the class that needs it.
    super("com.quaroria.jones.content.overlays.OverlayFactory", "members/com.quaroria.jones.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. OverlayFactory.class is passed as
    // the class that requires the binding. Until attach runs, every field here is null, so get and
    // injectMembers would fail.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.quaroria.jones.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.quaroria.jones.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.quaroria.jones.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.quaroria.jones.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.quaroria.jones.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.quaroria.jones.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
  }

  /**
   * Used internally to collect dependencies.
   * Adds all {@code dagger.internal.Binding} needed to perform member injection to the given set.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go into the member-injection set and none into getBindings. This is
    // because OverlayFactory is built with a no-argument constructor and takes every dependency
    // through fields.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * Used internally to provide instances for injection using a {@code javax.inject.Provider}.
   */
  @Override
  public OverlayFactory get() {
    // Construction and field injection run as two steps, so the factory's fields are still null
    // between the constructor and injectMembers.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject the fields of some instance.
   */
  @Override
  public void injectMembers(OverlayFactory object) {
    // Each get call asks the linked binding for an instance; singleton bindings return a shared
    // one.
    object._rendererFactory = _rendererFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
