/*
 * Dagger static injection for Publication: attach requests the PersistenceManager binding from the
 * Linker, and inject then writes its instance into the static Publication._persistenceManager
 * field, which Publication.getDao needs before it can create its DAO.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection of the PersistenceManager into Publication.
 * 
 *
 */
public final class Publication$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
                "com.quaroria.jones.persistence.PersistenceManager", Publication.class, getClass()
                        .getClassLoader());
    }

    @Override
    public void inject() {
        Publication._persistenceManager = _persistenceManager.get();
    }
}
