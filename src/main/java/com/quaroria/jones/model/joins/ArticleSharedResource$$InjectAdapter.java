/*
 * Lets Dagger build and fill ArticleSharedResource objects. attach must run first: it asks the
 * linker for the signal factory, background executor and settings service bindings by key.
 * getDependencies reports those three as member-injection dependencies. get creates an instance
 * through the package-private no-argument constructor, and injectMembers copies each binding's
 * value into the object's injected fields.
 */
package com.quaroria.jones.model.joins;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code ArticleSharedResource}'s members.
 *
 */
public final class ArticleSharedResource$$InjectAdapter extends Binding<ArticleSharedResource> implements MembersInjector<ArticleSharedResource>, Provider<ArticleSharedResource> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SettingsService> _settingsService;



    public ArticleSharedResource$$InjectAdapter() {
        // The two keys name the type and its members-only form; false marks the binding as not a
        // singleton, so each get call yields a new object.
        super("com.quaroria.jones.model.joins.ArticleSharedResource", "members/com.quaroria.jones.model.joins.ArticleSharedResource", false,
                ArticleSharedResource.class);
    }
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker
                .requestBinding("com.quaroria.jones.signal.SignalFactory", ArticleSharedResource.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker
                .requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", ArticleSharedResource.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker
                .requestBinding("com.quaroria.jones.configuration.SettingsService", ArticleSharedResource.class, getClass().getClassLoader());
    }
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_settingsService);
    }
    @Override
    public ArticleSharedResource get() {
        // The no-argument constructor marks the object as already persisted, so persist skips the
        // database write; postConstruct is not called here.
        ArticleSharedResource result = new ArticleSharedResource();
        injectMembers(result);
        return result;
    }
    @Override
    public void injectMembers(ArticleSharedResource object) {
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._settingsService = _settingsService.get();
    }
}
