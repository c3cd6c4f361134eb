/*
 * Supplies SocialShareService through Dagger's binding graph by field injection. attach looks up
 * the DeviceUtils and ArticleEvents bindings by key, and getDependencies reports them as
 * members-injection dependencies. get builds an instance with the no-argument constructor and then
 * fills its two fields through injectMembers. attach has to run before get or injectMembers,
 * because until then both binding fields are null.
 */
package com.quaroria.jones.socialshare;

import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} for: com.quaroria.jones.socialshare.SocialShareService
 */
public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements MembersInjector<SocialShareService>, Provider<SocialShareService> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ArticleEvents> _articleEvents;

  public SocialShareService$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton annotation on
    // the service, so the graph hands out one shared instance.
    super("com.quaroria.jones.socialshare.SocialShareService", "members/com.quaroria.jones.socialshare.SocialShareService", true, SocialShareService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", SocialShareService.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.quaroria.jones.analytics.ArticleEvents", SocialShareService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_articleEvents);
  }

  @Override
  public SocialShareService get() {
    SocialShareService result = new SocialShareService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SocialShareService object) {
    object._deviceUtils = _deviceUtils.get();
    object._articleEvents = _articleEvents.get();
  }
}
