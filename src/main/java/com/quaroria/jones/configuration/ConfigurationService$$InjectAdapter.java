/*
 * Dagger binding that builds ConfigurationService with its no-argument constructor and then fills
 * its three package-private fields. attach requests provider bindings for the parser, the
 * preferences factory and the HTTP helper, and getDependencies reports them. get and injectMembers
 * use those bindings, so attach must run first.
 */
package com.quaroria.jones.configuration;

import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * ConfigurationService Adapter
 */
public final class ConfigurationService$$InjectAdapter extends Binding<ConfigurationService>
                                implements MembersInjector<ConfigurationService>, Provider<ConfigurationService> {
    /**
     * These bindings stay null until attach; injectMembers would fail if called before then.
     */
    private Binding<ConfigurationParser> _configParser;
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<HttpUtils> _httpUtils;

    public ConfigurationService$$InjectAdapter() {
        super("com.quaroria.jones.configuration.ConfigurationService", "members/com.quaroria.jones.configuration.ConfigurationService", true, ConfigurationService.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys without the "members/" prefix request providers, so get() on each binding returns a
        // ready instance.
        _configParser = (Binding<ConfigurationParser>) linker.requestBinding("com.quaroria.jones.configuration.ConfigurationParser", ConfigurationService.class, getClass().getClassLoader());
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.quaroria.jones.utils.SharedPreferencesFactory", ConfigurationService.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", ConfigurationService.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Reported as members-injection dependencies because they are set on fields after
        // construction, not passed to the constructor.
        injectMembersBindings.add(_configParser);
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_httpUtils);
    }

    @Override
    public ConfigurationService get() {
        ConfigurationService result = new ConfigurationService();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ConfigurationService object) {
        // Assigning the fields directly works only because they are package-private and this
        // adapter shares their package.
        object._configParser = _configParser.get();
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._httpUtils = _httpUtils.get();
    }

}
