/*
 * Supplies ApplicationOpenHelper instances to Dagger. attach looks up bindings for Context,
 * UpgradeHelper and the members of OrmLiteSqliteOpenHelper, and getDependencies reports them to
 * the graph. get builds the helper from the Context, then injectMembers fills its fields. attach
 * has to run before get or injectMembers, because the binding fields start out null.
 */
package com.quaroria.jones.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ApplicationOpenHelper}.
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
	private Binding<Context> parameter_context;
	private Binding<UpgradeHelper> field__upgradeHelper;
	private Binding<OrmLiteSqliteOpenHelper> supertype;

	public ApplicationOpenHelper$$InjectAdapter() {
		super("com.quaroria.jones.persistence.ApplicationOpenHelper", "members/com.quaroria.jones.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
	}

	@Override
	public void attach(Linker linker) {
		parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
		field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("com.quaroria.jones.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
		// Asks for the superclass members binding so that any injected members of
		// OrmLiteSqliteOpenHelper get filled as well.
		supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only Context is needed to call the constructor, so it is the only get dependency; the
		// other two are used only by injectMembers.
		getBindings.add(parameter_context);
		injectMembersBindings.add(field__upgradeHelper);
		injectMembersBindings.add(supertype);
	}

	@Override
	public ApplicationOpenHelper get() {
		ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ApplicationOpenHelper object) {
		object._upgradeHelper = field__upgradeHelper.get();
		// Superclass members are injected after _upgradeHelper has been assigned.
		supertype.injectMembers(object);
	}
}
