/*
 * Lets Dagger fill the four injected fields of EntityUpdateCheckOperation, and of any subclass
 * whose adapter delegates here. attach resolves HttpUtils, SettingsService, EntityFactory and
 * VersionedEntityMimeTypes, plus the members binding of Operation. getDependencies reports all
 * five so the graph can be validated. injectMembers assigns the four fields and then passes the
 * object on to Operation's binding. attach has to run before injectMembers.
 */
package com.quaroria.jones.operation.update;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.VersionedEntityMimeTypes;
import com.quaroria.jones.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation> implements MembersInjector<EntityUpdateCheckOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityFactory> _entityFactory;
  private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
  private Binding<Operation> supertypeBinding;

  public EntityUpdateCheckOperation$$InjectAdapter() {
    // The provide key is null, so this binding injects an operation built by its own constructor
    // rather than creating one.
    super(null, "members/com.quaroria.jones.operation.update.EntityUpdateCheckOperation", false, com.quaroria.jones.operation.update.EntityUpdateCheckOperation.class);
  }
  @Override public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.quaroria.jones.utils.HttpUtils", com.quaroria.jones.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.quaroria.jones.configuration.SettingsService", com.quaroria.jones.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", com.quaroria.jones.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader());
    _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>)linker.requestBinding("com.quaroria.jones.operation.VersionedEntityMimeTypes", com.quaroria.jones.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader());
    // The trailing false, true arguments ask for Operation's members binding without requiring
    // Operation to declare injected fields.
    supertypeBinding = (Binding<Operation>)linker.requestBinding("members/com.quaroria.jones.operation.Operation", com.quaroria.jones.operation.update.EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_versionedMimeTypes);
    injectMembersBindings.add(supertypeBinding);
  }
  @Override public void injectMembers(EntityUpdateCheckOperation object) {
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._entityFactory = _entityFactory.get();
    object._versionedMimeTypes = _versionedMimeTypes.get();
    // This class's fields are set first and the superclass last; each get() returns what the
    // linked binding supplies.
    supertypeBinding.injectMembers(object);
  }
}
