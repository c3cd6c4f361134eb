/*
 * Supplies CQMContext instances to the dependency graph and fills their injected fields. attach
 * asks the linker for one binding per injected service, plus the superclass's members-injection
 * binding. getDependencies then reports all eight as members-injection dependencies. injectMembers
 * copies each binding's current value into the matching field and finally lets the superclass
 * binding inject its own fields. get builds an instance with the no-argument constructor and
 * injects it. attach must run before get or injectMembers, since every binding field is null until
 * then.
 */
package com.quaroria.jones.extensibility.context;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.extensibility.CQMCordovaPlugin;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<CQMContext>} implementation which satisfies Dagger's requirements for injecting
 * fields marked with {@code @Inject}.
 */
public final class CQMContext$$InjectAdapter extends Binding<CQMContext>
		implements MembersInjector<CQMContext>, Provider<CQMContext> {
	private Binding<SettingsService> _settingsService;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<EntityFactory> _entityFactory;
	private Binding<DatabaseUtils> _databaseUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<EntitlementService> _entitlementService;
	private Binding<CQMCordovaPlugin> supertype;

	public CQMContext$$InjectAdapter() {
		// The first key is used when a CQMContext is requested and the second, with the members/
		// prefix, when only its fields are injected; false marks the binding as not a singleton.
		super("com.quaroria.jones.extensibility.context.CQMContext", "members/com.quaroria.jones.extensibility.context.CQMContext", false, CQMContext.class);
	}
	@Override
	public void attach(Linker linker) {
		_settingsService = (Binding<SettingsService>)linker.requestBinding("com.quaroria.jones.configuration.SettingsService", CQMContext.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", CQMContext.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", CQMContext.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", CQMContext.class, getClass().getClassLoader());
		_databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", CQMContext.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", CQMContext.class, getClass().getClassLoader());
		_entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", CQMContext.class, getClass().getClassLoader());
		// The members/ key requests only field injection for the superclass rather than a
		// provider, because the CQMContext instance already exists when it is used.
		supertype = (Binding<CQMCordovaPlugin>)linker.requestBinding("members/com.quaroria.jones.extensibility.CQMCordovaPlugin", CQMContext.class, getClass().getClassLoader(), false, true);
	}
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding goes into the members-injection set and none into getBindings, because
		// values reach the object only through field assignment, never as constructor arguments.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_databaseUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(supertype);
	}
	@Override
	public CQMContext get() {
		CQMContext result = new CQMContext();
		injectMembers(result);
		return result;
	}
	@Override
	public void injectMembers(CQMContext object) {
		object._settingsService = _settingsService.get();
		object._networkUtils = _networkUtils.get();
		object._deviceUtils = _deviceUtils.get();
		object._entityFactory = _entityFactory.get();
		object._databaseUtils = _databaseUtils.get();
		object._executor = _executor.get();
		object._entitlementService = _entitlementService.get();
		// The superclass's injected fields are filled last, after this class's own fields.
		supertype.injectMembers(object);
	}
}
