/*
 * Supplies Dagger member injection for ManifestJsonParseOperation. attach looks up bindings for
 * HttpUtils, SettingsService, EntityFactory and PurgeManager, plus the members binding of
 * Operation. getDependencies lists all five as member-injection dependencies. injectMembers
 * assigns the four fields and then lets the Operation binding inject the inherited members. attach
 * has to run first, because every binding field is null until then.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**A binding for {@code ManifestJsonParseOperation}*/
// CHECKSTYLE:OFF
public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation>
		implements MembersInjector<ManifestJsonParseOperation> {
	private Binding<HttpUtils> _httpUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<EntityFactory> _entityFactory;
	private Binding<PurgeManager> _purgeManager;
	private Binding<Operation> supertype;

	public ManifestJsonParseOperation$$InjectAdapter() {
		// The "members/" key with no provide key makes this a fields-only binding that never
		// constructs the operation.
		super(null, "members/com.quaroria.jones.operation.article.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", ManifestJsonParseOperation.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.quaroria.jones.operation.purge.PurgeManager", ManifestJsonParseOperation.class, getClass().getClassLoader());
		// The parent is requested by its "members/" key, because only inherited fields are
		// injected here and no Operation instance is built.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.quaroria.jones.operation.Operation", ManifestJsonParseOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(ManifestJsonParseOperation object) {
		object._httpUtils = _httpUtils.get();
		object._settingsService = _settingsService.get();
		object._entityFactory = _entityFactory.get();
		object._purgeManager = _purgeManager.get();
		// Subclass fields are assigned before the parent binding fills the inherited ones on the
		// same object.
		supertype.injectMembers(object);
	}
}
