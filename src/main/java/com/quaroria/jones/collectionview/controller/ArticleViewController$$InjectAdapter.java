/*
 * Injects the dependencies of an ArticleViewController into its fields, based on Dagger 1's
 * internal binding API. attach must run first: it asks the linker for one binding per injected
 * field, keyed by fully qualified type name, plus a members binding for the superclass.
 * getDependencies reports those same bindings so the graph can be validated. injectMembers then
 * copies each binding's value into the matching package-visible field and finally lets the
 * superclass binding fill the inherited members.
 */
package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.content.MemoryManager;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.placeholder.peekaboo.PeekabooManager;
import com.quaroria.jones.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding for ArticleViewController's members only: its class offers no way to construct the
 * controller.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
        implements MembersInjector<ArticleViewController> {
    /**
     * Each field holds the binding for the controller field of the same name; all stay null until
     * attach runs, so injectMembers called earlier would throw a NullPointerException.
     */
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<MemoryManager> _memoryManager;
    private Binding<PurgeManager> _purgeManager;
    private Binding<PeekabooManager> _peekabooManager;
    private Binding<OperationFactory> _operationFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<CollectionEvents> _collectionEvents;
    /**
     * Members binding for AbstractEntityViewController, used to inject the fields the controller
     * inherits.
     */
    private Binding<AbstractEntityViewController> supertype;

    public ArticleViewController$$InjectAdapter() {
        // A null provide key with the members key means this binding cannot provide instances,
        // only inject them; false marks it as not a singleton, and the class is recorded as the
        // requester.
        super(null, "members/com.quaroria.jones.collectionview.controller.ArticleViewController", false,
                ArticleViewController.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each key is the fully qualified name of the wanted type; the unchecked cast relies on
        // the linker returning a binding of that type.
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.quaroria.jones.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
        _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.quaroria.jones.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.quaroria.jones.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
        _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.quaroria.jones.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.quaroria.jones.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.quaroria.jones.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
        // The last two arguments, false and true, are Dagger 1's mustHaveInjections and library
        // flags, so the superclass is not required to declare injections of its own.
        supertype = (Binding<AbstractEntityViewController>) linker.requestBinding(
                "members/com.quaroria.jones.collectionview.controller.AbstractEntityViewController", ArticleViewController.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All nine bindings, the superclass binding included, are reported as members-injection
        // dependencies and none as get dependencies.
        injectMembersBindings.add(_controllerFactory);
        injectMembersBindings.add(_memoryManager);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_peekabooManager);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleViewController object) {
        // Each get call resolves the dependency at injection time; the order here follows the
        // field order and has no effect on the result.
        object._controllerFactory = _controllerFactory.get();
        object._memoryManager = _memoryManager.get();
        object._purgeManager = _purgeManager.get();
        object._peekabooManager = _peekabooManager.get();
        object._operationFactory = _operationFactory.get();
        object._networkUtils = _networkUtils.get();
        object._entitlementService = _entitlementService.get();
        object._collectionEvents = _collectionEvents.get();
        // The superclass members are filled last, after this class's own fields are set.
        supertype.injectMembers(object);
    }
}
