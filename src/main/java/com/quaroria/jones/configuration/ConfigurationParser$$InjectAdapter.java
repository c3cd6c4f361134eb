/*
 * Dagger binding that builds ConfigurationParser with its no-argument constructor and hands member
 * injection to the binding for BaseXmlParser's members. The linker calls attach first to resolve
 * that superclass binding, then getDependencies to report it. get and injectMembers depend on the
 * field set by attach.
 */
package com.quaroria.jones.configuration;

import com.quaroria.jones.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * ConfigurationParser Adapter
 */
public final class ConfigurationParser$$InjectAdapter extends Binding<ConfigurationParser>
                                implements MembersInjector<ConfigurationParser>, Provider<ConfigurationParser> {
    /**
     * Member-injection binding of the superclass; it stays null until attach runs.
     */
    private  Binding<BaseXmlParser> supertype;

    public ConfigurationParser$$InjectAdapter() {
        // The arguments are the provide key, the members key, the singleton flag (true, matching
        // @Singleton) and the class this binding is required by.
        super("com.quaroria.jones.configuration.ConfigurationParser", "members/com.quaroria.jones.configuration.ConfigurationParser", true, ConfigurationParser.class);
    }

    @Override
    public void attach(Linker linker) {
        // The "members/" key asks for the superclass's member injection rather than a provider of
        // a BaseXmlParser instance.
        supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.quaroria.jones.utils.BaseXmlParser", ConfigurationParser.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Added to the members set rather than the get set because it is used only by
        // injectMembers, not for construction.
        injectMembersBindings.add(supertype);
    }

    @Override
    public ConfigurationParser get() {
        ConfigurationParser result = new ConfigurationParser();
        // Injection happens before returning, so every instance from get is fully injected.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ConfigurationParser object) {
        supertype.injectMembers(object);
    }

}
