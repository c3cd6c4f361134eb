/*
 * Fills ArticleSharedResource's static PersistenceManager, which its getDao needs to create the
 * database access object: attach looks up the binding by key, and inject, run after attach, copies
 * the bound value into the static field.
 */
package com.quaroria.jones.model.joins;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
* A binding for {@code ArticleSharedResource}'s statics.
*
*/
public final class ArticleSharedResource$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", ArticleSharedResource.class, getClass().getClassLoader());
    }
    @Override
    public void inject() {
        ArticleSharedResource._persistenceManager = _persistenceManager.get();
    }
}
