/*
 * Supplies dependency injection for VideoOverlayView's four injected fields. The linker first
 * calls attach, which looks up a binding for each field's type by its fully qualified class name.
 * getDependencies then reports those bindings as members-injection dependencies so they get linked
 * too. injectMembers finally copies each binding's value into the matching package-private field
 * of the given view.
 */
package com.quaroria.jones.content.overlays;

import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView> implements MembersInjector<VideoOverlayView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;

  public VideoOverlayView$$InjectAdapter() {
    // No provide key is passed, so this binding never constructs a view; it only fills the fields
    // of an existing one, keyed by the members/ name.
    super(null, "members/com.quaroria.jones.content.overlays.VideoOverlayView", false, com.quaroria.jones.content.overlays.VideoOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", com.quaroria.jones.content.overlays.VideoOverlayView.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding("com.quaroria.jones.content.MediaPlaybackManager", com.quaroria.jones.content.overlays.VideoOverlayView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", com.quaroria.jones.content.overlays.VideoOverlayView.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.quaroria.jones.utils.factories.ViewFactory", com.quaroria.jones.content.overlays.VideoOverlayView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
  }

  @Override
  public void injectMembers(com.quaroria.jones.content.overlays.VideoOverlayView object) {
    // The four bindings are set only by attach, so this must run after linking; before that the
    // binding fields are still null.
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
  }
}
