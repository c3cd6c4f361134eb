/*
 * Gives Dagger member injection for DrawerView. attach looks up bindings for the five injected
 * services by their fully qualified names. getDependencies reports them as members-injection
 * dependencies so the linker resolves them. injectMembers then copies each current instance into
 * DrawerView's fields. Those fields have package access, so this class must stay in DrawerView's
 * package.
 */
package com.quaroria.jones.collectionview.drawer;

import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency injection adapter for {@link DrawerView}
 *
 */
public final class DrawerView$$InjectAdapter extends Binding<DrawerView> implements MembersInjector<DrawerView> {
    private Binding<ThreadUtils> _threadUtils;
    private Binding<AuthenticationModel> _authModel;
    private Binding<SignalFactory> _signalFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<BackgroundExecutor> _executor;

    public DrawerView$$InjectAdapter() {
        // The null provide key means this binding only fills members of an existing DrawerView and
        // never constructs one. False marks it as not a singleton.
        super(null, "members/com.quaroria.jones.collectionview.drawer.DrawerView", false, DrawerView.class);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Each key string is a class name, so renaming or moving one of these types means changing
        // its string here.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", DrawerView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", DrawerView.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", DrawerView.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", DrawerView.class, getClass().getClassLoader());
        _authModel = (Binding<AuthenticationModel>) linker.requestBinding("com.quaroria.jones.auth.AuthenticationModel", DrawerView.class, getClass().getClassLoader());
    }

    /**
     * getBindings stays empty because DrawerView is built by its own constructor, not through the
     * graph.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_authModel);
    }

    /**
     * Runs through the graph's inject(this) call in DrawerView's constructor, so all five fields
     * are set before init() hands them to the adapter.
     */
    @Override public void injectMembers(DrawerView object) {
        object._settingsService = _settingsService.get();
        object._threadUtils = _threadUtils.get();
        object._executor = _executor.get();
        object._signalFactory = _signalFactory.get();
        object._authModel = _authModel.get();
    }

}
