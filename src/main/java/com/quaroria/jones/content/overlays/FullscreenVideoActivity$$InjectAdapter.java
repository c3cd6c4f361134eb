/*
 * Builds a FullscreenVideoActivity and fills its injected fields through Dagger's runtime linking.
 * attach resolves a binding for each dependency by its string key, and getDependencies reports
 * those bindings so the graph can validate them. get constructs the activity and then calls
 * injectMembers, which sets the three fields and delegates to the DpsActivity members binding.
 * attach must run before get or injectMembers, or every binding field is still null.
 */
package com.quaroria.jones.content.overlays;

import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.DpsActivity;
import com.quaroria.jones.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
    implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ViewFactory> _viewFactory;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key provides instances and the "members/" key is used for member injection only;
    // false marks the binding as not a singleton.
    super("com.quaroria.jones.content.overlays.FullscreenVideoActivity", "members/com.quaroria.jones.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", FullscreenVideoActivity.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.quaroria.jones.content.MediaPlaybackManager", FullscreenVideoActivity.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.quaroria.jones.utils.factories.ViewFactory", FullscreenVideoActivity.class, getClass().getClassLoader());
    // The "members/" key asks only for DpsActivity's member injection, so fields declared on the
    // superclass are filled as well.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.quaroria.jones.utils.DpsActivity", FullscreenVideoActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(FullscreenVideoActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._mediaManager = _mediaManager.get();
    object._viewFactory = _viewFactory.get();
    // The superclass fields are injected after the subclass's own three fields.
    supertype.injectMembers(object);
  }
}
