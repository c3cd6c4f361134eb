/*
 * Dagger binding that creates EntitlementParser through its no-argument constructor and then sets
 * its package-private _jsonFactory field. attach must run before get or injectMembers, because it
 * resolves the JsonFactory binding those calls read. The third constructor argument, true, marks
 * the binding as a singleton.
 */
package com.quaroria.jones.entitlement;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code EntitlementParser}
 */
public final class EntitlementParser$$InjectAdapter extends Binding<EntitlementParser> implements MembersInjector<EntitlementParser>, Provider<EntitlementParser> {
  private Binding<JsonFactory> _jsonFactory;

  public EntitlementParser$$InjectAdapter() {
    super("com.quaroria.jones.entitlement.EntitlementParser", "members/com.quaroria.jones.entitlement.EntitlementParser", true, EntitlementParser.class);
  }

  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>)linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", EntitlementParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The factory is added to the member-injection set rather than the construction set because it
    // is set on a field after construction, not passed to the constructor.
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public EntitlementParser get() {
    EntitlementParser result = new EntitlementParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
