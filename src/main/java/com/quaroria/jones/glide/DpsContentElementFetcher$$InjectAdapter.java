/*
 * Lets the Dagger object graph fill the injected key-generator field of a DpsContentElementFetcher
 * after it is built. attach resolves the DpsSafeKeyGenerator binding by its key, getDependencies
 * reports it as a members-injection dependency, and injectMembers copies the resolved instance
 * into the target's field. attach must run before injectMembers, because the binding field stays
 * null until then.
 */
package com.quaroria.jones.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of {@link DpsContentElementFetcher}.
 */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

  public DpsContentElementFetcher$$InjectAdapter() {
    // The provide key is null, so this binding only injects members and never constructs a
    // fetcher.
    super(null, "members/com.quaroria.jones.glide.DpsContentElementFetcher", false, DpsContentElementFetcher.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding("com.quaroria.jones.glide.DpsSafeKeyGenerator", DpsContentElementFetcher.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
  }

  @Override public void injectMembers(DpsContentElementFetcher object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
  }
}
