/*
 * Supplies SplashScreenView's four injected fields through the dependency-injection framework's
 * Binding API. The linker first calls attach, which resolves one binding per dependency type by
 * its fully-qualified key. getDependencies then reports those bindings as member-injection
 * dependencies. injectMembers copies each binding's instance into the view's package-visible
 * fields. attach must run before the other two, since they read the fields it fills.
 */
package com.quaroria.jones.collectionview.view;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView>
	implements MembersInjector<SplashScreenView> {
	private Binding<ThreadUtils> _threadUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<BackgroundExecutor> _backgroundExecutor;
	private Binding<DeviceUtils> _deviceUtils;

	public SplashScreenView$$InjectAdapter() {
		// Only a members key is given and no provide key, so this binding can inject an existing
		// SplashScreenView but cannot construct one. The false flag marks it as not a singleton.
		super(null, "members/com.quaroria.jones.collectionview.view.SplashScreenView", false, SplashScreenView.class);
	}

	@Override
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", SplashScreenView.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", SplashScreenView.class, getClass().getClassLoader());
		_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", SplashScreenView.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", SplashScreenView.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_deviceUtils);
	}

	@Override
	public void injectMembers(SplashScreenView object) {
		// Each field gets whatever instance its binding supplies at the moment of injection.
		object._threadUtils = _threadUtils.get();
		object._settingsService = _settingsService.get();
		object._backgroundExecutor = _backgroundExecutor.get();
		object._deviceUtils = _deviceUtils.get();
	}

}
