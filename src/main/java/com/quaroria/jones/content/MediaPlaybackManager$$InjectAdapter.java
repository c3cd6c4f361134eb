/*
 * Lets Dagger both create and inject MediaPlaybackManager, registered as a singleton binding under
 * its provide key and its members key. attach resolves the MediaUtils binding, and getDependencies
 * reports it. get builds a new instance with the no-argument constructor, then calls
 * injectMembers, which sets _mediaUtils from that binding.
 */
package com.quaroria.jones.content;

import com.quaroria.jones.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    super("com.quaroria.jones.content.MediaPlaybackManager", "members/com.quaroria.jones.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override public void attach(Linker linker) {
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.quaroria.jones.utils.MediaUtils", MediaPlaybackManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaUtils);
  }

  @Override public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    // The constructor may already have injected from the application graph; this sets _mediaUtils
    // again from the linked binding.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MediaPlaybackManager object) {
    object._mediaUtils = _mediaUtils.get();
  }
}
