package com.quaroria.jones.push;

import com.google.android.gms.gcm.GcmListenerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<T>} implementation which satisfies Dagger's
 * static graph validation resource requirements. Dynamic binding
 * creation from constructor {@link javax.inject.Inject} annotations is
 * transformed into a static list of field and bindings for efficient re-use.
 */
public final class DpsGcmListenerService$$InjectAdapter extends Binding<DpsGcmListenerService> implements MembersInjector<DpsGcmListenerService>, Provider<DpsGcmListenerService> {
  /**
   * The bindings are filled in by attach; injectMembers relies on attach having run first.
   */
  private Binding<PushService> _pushService;
  private Binding<GcmListenerService> supertype;

  public DpsGcmListenerService$$InjectAdapter() {
    // The false argument marks this binding as not a singleton, so each get builds a new service.
    super("com.quaroria.jones.push.DpsGcmListenerService", "members/com.quaroria.jones.push.DpsGcmListenerService", false, com.quaroria.jones.push.DpsGcmListenerService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _pushService = (Binding<PushService>)linker.requestBinding("com.quaroria.jones.push.PushService", com.quaroria.jones.push.DpsGcmListenerService.class, getClass().getClassLoader());
    // The trailing false and true ask for members injection of the superclass; the adapter then
    // forwards to it after its own field.
    supertype = (Binding<GcmListenerService>)linker.requestBinding("members/com.google.android.gms.gcm.GcmListenerService", com.quaroria.jones.push.DpsGcmListenerService.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings this type depends on to the given sets.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are listed as members-injection bindings because they are fed into fields,
    // not constructor arguments.
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract of {@link dagger.MembersInjector#injectMembers(Object)}
   */
  @Override
  public void injectMembers(DpsGcmListenerService object) {
    object._pushService = _pushService.get();
    // The superclass members are injected after this class's own field.
    supertype.injectMembers(object);
  }

  @Override
  public DpsGcmListenerService get() {
    // The constructor injects itself from the graph as well, so fields are set once in the
    // constructor and again here.
    DpsGcmListenerService result = new DpsGcmListenerService();
    injectMembers(result);
    return result;
  }

}
