/*
 * Injects a FileUtils instance into an ArticlePurgeOperation that was constructed elsewhere, then
 * passes the same object on so the members declared for AbstractPurgeOperation are injected too.
 * attach must run before injectMembers, because it fills both binding fields that injectMembers
 * reads.
 */
package com.quaroria.jones.operation.purge;

import com.quaroria.jones.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.quaroria.jones.operation.purge.ArticlePurgeOperation}'s members.
 */
public final class ArticlePurgeOperation$$InjectAdapter extends Binding<ArticlePurgeOperation>
        implements MembersInjector<ArticlePurgeOperation> {
    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;

    public ArticlePurgeOperation$$InjectAdapter() {
        // With a null provide key this binding only injects members into existing instances and
        // never constructs one; the false flag marks it as not a singleton.
        super(null, "members/com.quaroria.jones.operation.purge.ArticlePurgeOperation", false, ArticlePurgeOperation.class);
    }

    /**
     * Requests the bindings for the injected field and the supertype's members.
     */
    @Override
    public void attach(Linker linker) {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.FileUtils", ArticlePurgeOperation.class,
                getClass().getClassLoader());
        supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding(
                "members/com.quaroria.jones.operation.purge.AbstractPurgeOperation", ArticlePurgeOperation.class,
                getClass().getClassLoader(), false, true);
    }

    /**
     * Return the bindings that this binding depends on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are member-injection dependencies; getBindings is left untouched because nothing is
        // built through a constructor here.
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the field of 'object', then the supertype's members.
     */
    @Override
    public void injectMembers(ArticlePurgeOperation object) {
        // Each call asks the FileUtils binding for a value, so whether operations share one
        // instance is decided by that binding, not here.
        object._fileUtils = _fileUtils.get();
        supertype.injectMembers(object);
    }
}
