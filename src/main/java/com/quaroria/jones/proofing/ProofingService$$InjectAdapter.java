/*
 * Lets Dagger build and fill a ProofingService. attach asks the linker for the BackgroundExecutor
 * and DeviceUtils bindings, getDependencies reports them as members-injection dependencies, and
 * injectMembers copies their values into the service's package-visible fields. get() builds a new
 * instance and injects it, so attach must run before either get() or injectMembers.
 */
package com.quaroria.jones.proofing;

import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for the injected fields of {@link ProofingService} and a provider
 * for its no-arguments constructor. The constructed instance is passed to
 * this members injector to inject its fields.
 */
public final class ProofingService$$InjectAdapter extends Binding<ProofingService> implements MembersInjector<ProofingService>, Provider<ProofingService> {
  private Binding<DeviceUtils> _deviceUtils;

  private Binding<BackgroundExecutor> _executor;

  // No arg constructor.
  public ProofingService$$InjectAdapter() {
    // The third argument, false, marks the binding as not a singleton, so each get() makes a new
    // service.
    super("com.quaroria.jones.proofing.ProofingService", "members/com.quaroria.jones.proofing.ProofingService", false, ProofingService.class);
  }

  // Injection Binding Attachment.
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker
        .requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor",
            ProofingService.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker
        .requestBinding("com.quaroria.jones.utils.DeviceUtils", ProofingService.class,
            getClass().getClassLoader());
  }

  // Gather Dependencies.
  @Override public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Both go only into the members set because neither is a constructor argument.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_deviceUtils);
  }

  // Provider method.
  @Override public ProofingService get() {
    ProofingService result = new ProofingService();
    injectMembers(result);
    return result;
  }

  // Members Injector method.
  @Override public void injectMembers(ProofingService object) {
    object._executor = _executor.get();
    object._deviceUtils = _deviceUtils.get();
  }
}
