package com.quaroria.jones.utils;

import com.quaroria.jones.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DpsActivity>} implementation which satisfies
 * Dagger's infrastructure requirements for injecting the annotated
 * fields of {@code DpsActivity}.
 */
public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity>
        implements MembersInjector<DpsActivity> {
    /**
     * Resolved in attach; injectMembers fails if attach has not run first.
     */
    private Binding<PurchasingService> _purchasingService;

    /**
     * Creates the binding to inject {@code DpsActivity}.
     */
    public DpsActivity$$InjectAdapter() {
        // A null provide key makes this binding members-only: it can inject an existing activity
        // but never construct one, since activities are created by the system.
        super(null, "members/com.quaroria.jones.utils.DpsActivity", false,
                DpsActivity.class);
    }

    /**
     * Links this binding to the purchasingService instance.
     * This step is where we lookup the dependencies on this injection.
     * 
     * @param linker the binding linker for linking not yet linked dependencies
     */
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // The key string must match the fully qualified name of PurchasingService or linking fails
        // to find the binding.
        _purchasingService = (Binding<PurchasingService>) linker.requestBinding(
                "com.quaroria.jones.purchasing.PurchasingService",
                DpsActivity.class, getClass().getClassLoader());
    }

    /**
     * Adds the purchasingService binding to the set of dependencies for the
     * {@code Binding<DpsActivity>} injector.
     * 
     * @param getBindings the bindings required for constructing new instances
     *            of {@code Binding<DpsActivity>}
     * @param injectMembersBindings the bindings required for injecting members
     *            of {@code Binding<DpsActivity>} and its supertypes
     */
    public void getDependencies(Set<Binding<?>> getBindings,
            Set<Binding<?>> injectMembersBindings) {
        // Added to the members set rather than the get set because the service is field-injected,
        // not a constructor argument.
        injectMembersBindings.add(_purchasingService);
    }

    /**
     * Injects fields annotated for injection.
     */
    public void injectMembers(DpsActivity object) {
        // Writes the package-private field directly, which is why this adapter lives in the same
        // package as DpsActivity.
        object._purchasingService = _purchasingService.get();
    }

}
