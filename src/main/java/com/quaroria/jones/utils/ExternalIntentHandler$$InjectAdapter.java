package com.quaroria.jones.utils;

import com.quaroria.jones.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ExternalIntentHandler>} implementation which satisfies
 * Dagger's infrastructure requirements for constructing
 * {@code ExternalIntentHandler} and injecting its annotated fields.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler>
        implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
    /**
     * Resolved in attach and set on every instance by injectMembers.
     */
    private Binding<AnalyticsTracker> _tracker;

    /**
     * Creates the binding to inject {@code ExternalIntentHandler}.
     */
    public ExternalIntentHandler$$InjectAdapter() {
        // The true flag makes this binding a singleton, matching the class annotation.
        super("com.quaroria.jones.utils.ExternalIntentHandler", "members/com.quaroria.jones.utils.ExternalIntentHandler", true,
                ExternalIntentHandler.class);
    }

    /**
     * Links this binding to the tracker instance.
     * This step is where we lookup the dependencies on this injection.
     * 
     * @param linker the binding linker for linking not yet linked dependencies
     */
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The key must be the fully qualified name of AnalyticsTracker for the linker to find it.
        _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.quaroria.jones.analytics.AnalyticsTracker",
                ExternalIntentHandler.class, getClass().getClassLoader());
    }

    /**
     * Adds the tracker binding to the set of dependencies for the
     * {@code Binding<ExternalIntentHandler>} injector.
     * 
     * @param getBindings the bindings required for constructing new instances
     *            of {@code Binding<ExternalIntentHandler>}
     * @param injectMembersBindings the bindings required for injecting members
     *            of {@code Binding<ExternalIntentHandler>} and its supertypes
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The tracker is a field dependency, so it goes in the members set and get() needs no
        // constructor arguments.
        injectMembersBindings.add(_tracker);
    }

    /**
     * Injects fields annotated for injection.
     */
    public void injectMembers(ExternalIntentHandler object) {
        // Replaces whatever the constructor's own graph injection set, with the same binding.
        object._tracker = _tracker.get();
    }

    /**
     * Returns the handler, injecting it if required.
     */
    public ExternalIntentHandler get() {
        // The constructor already injects itself through the application graph before this line
        // returns.
        ExternalIntentHandler result = new ExternalIntentHandler();
        injectMembers(result);
        return result;
    }

}
