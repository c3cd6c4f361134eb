/*
 * Dagger members injector for RefreshProductIdsOperation: it provides no instance itself and only
 * fills the three injected fields. attach looks up the SettingsService, HttpUtils and
 * LoggingService bindings, plus the members binding of the Operation base class. getDependencies
 * reports all four bindings as members-injection dependencies. injectMembers assigns each field
 * from its binding and then lets the base class binding inject the inherited members.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for {@link RefreshProductIdsOperation}.
 */
public final class RefreshProductIdsOperation$$InjectAdapter extends Binding<RefreshProductIdsOperation>
    implements MembersInjector<RefreshProductIdsOperation> {
  private Binding<SettingsService> _settingsService;
  private Binding<HttpUtils> _httpUtils;
  private Binding<LoggingService> _loggingService;
  private Binding<Operation> supertype;

  public RefreshProductIdsOperation$$InjectAdapter() {
    // A null provide key together with the "members/" key marks this binding as members-injection
    // only; the operation itself is built with its constructor.
    super(null, "members/com.quaroria.jones.operation.article.RefreshProductIdsOperation", false, RefreshProductIdsOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.quaroria.jones.configuration.SettingsService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.quaroria.jones.utils.HttpUtils", RefreshProductIdsOperation.class, getClass().getClassLoader());
    _loggingService = (Binding<LoggingService>)linker.requestBinding("com.quaroria.jones.logging.LoggingService", RefreshProductIdsOperation.class, getClass().getClassLoader());
    // The extra arguments request the supertype's members binding, so fields injected in Operation
    // are filled for this subclass as well.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.quaroria.jones.operation.Operation", RefreshProductIdsOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_loggingService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(RefreshProductIdsOperation object) {
    object._settingsService = _settingsService.get();
    object._httpUtils = _httpUtils.get();
    object._loggingService = _loggingService.get();
    // Base class members are injected after the subclass fields, through the supertype binding
    // resolved in attach.
    supertype.injectMembers(object);
  }

}
