/*
 * Dagger adapter that fills the members of an existing FilteredCollection. attach() asks the
 * linker for a DatabaseUtils binding and for the members binding of the Collection superclass.
 * getDependencies() reports both so the graph can check them. injectMembers() sets _databaseUtils,
 * then lets the superclass binding inject its own fields. attach() must run before
 * injectMembers(), because both binding fields stay null until then.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dependency injection class for the {@link FilteredCollection} class.
 * <p/>
 * This class should never be referenced directly.  Dagger automatically handles dependency injection.
 */

public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection>  implements MembersInjector<FilteredCollection>
{
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<Collection> supertype;
    public FilteredCollection$$InjectAdapter()
    {
        // The provide key is null and the singleton flag is false, so this binding only injects
        // members into instances built elsewhere and never creates one.
        super(null, "members/com.quaroria.jones.model.FilteredCollection", false, FilteredCollection.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils", FilteredCollection.class, getClass().getClassLoader());
        supertype = (Binding<Collection>) linker.requestBinding("members/com.quaroria.jones.model.Collection", FilteredCollection.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FilteredCollection object)
    {
        object._databaseUtils = _databaseUtils.get();
        supertype.injectMembers(object);
    }
}
