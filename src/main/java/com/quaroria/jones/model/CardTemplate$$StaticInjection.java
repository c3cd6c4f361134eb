/*
 * Resolves the PersistenceManager binding in attach and, in inject, writes it into CardTemplate's
 * static field, which CardTemplate.getDao needs before it can create the DAO.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CardTemplate$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding(
                "com.quaroria.jones.persistence.PersistenceManager", CardTemplate.class,
                getClass().getClassLoader());
    }

    @Override public void inject() {
        // Must run after attach, since the binding is null until then.
        CardTemplate._persistenceManager = _persistenceManager.get();
    }
}
