/*
 * Performs member injection for EntityRefreshOperation. attach requests a binding for each
 * injected field plus a members-only binding for the Operation superclass. getDependencies reports
 * those bindings so the graph can link and check them. injectMembers copies a value from each
 * binding into the instance's package-visible fields. attach has to run before injectMembers,
 * because the binding fields stay null until then. Subclass adapters reach this one through their
 * own supertype binding.
 */
package com.quaroria.jones.operation.refresh;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.VersionedEntityMimeTypes;
import com.quaroria.jones.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class EntityRefreshOperation$$InjectAdapter extends Binding<EntityRefreshOperation> implements MembersInjector<EntityRefreshOperation> {
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityFactory> _entityFactory;
    private Binding<LoggingService> _loggingService;
    private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
    private Binding<Operation> supertype;

    public EntityRefreshOperation$$InjectAdapter() {
        // Only a members key is given and no provide key, so this binding fills fields of an
        // instance the caller constructs rather than creating instances; the false marks it as not
        // a singleton.
        super(null, "members/com.quaroria.jones.operation.refresh.EntityRefreshOperation", false, EntityRefreshOperation.class);
    }

    /**
     * Invoked before {@link #get} or {@link #injectMembers}. Implementations can
     * use the given linker to
     * {@linkplain Linker#requestBinding request bindings} which
     * will be provided to subsequent calls to {@link #get} or {@link
     * #injectMembers}.
     */
    @Override public void attach(Linker linker) {
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", EntityRefreshOperation.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", EntityRefreshOperation.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", EntityRefreshOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.quaroria.jones.logging.LoggingService", EntityRefreshOperation.class, getClass().getClassLoader());
        _versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding("com.quaroria.jones.operation.VersionedEntityMimeTypes", EntityRefreshOperation.class, getClass().getClassLoader());
        // The members/ prefix asks for the Operation superclass's field injector instead of an
        // Operation instance, so fields declared higher in the hierarchy get filled too.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.quaroria.jones.operation.Operation", EntityRefreshOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Returns the binding's dependencies.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All six go into the members-injection set and none into the get set, because this
        // binding only injects members and never provides an instance.
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_versionedMimeTypes);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the dependencies of {@code object}.
     */
    @Override public void injectMembers(EntityRefreshOperation object) {
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._loggingService = _loggingService.get();
        object._versionedMimeTypes = _versionedMimeTypes.get();
        // Delegating last completes injection for the fields Operation declares, which this
        // adapter does not set itself.
        supertype.injectMembers(object);
    }
}
