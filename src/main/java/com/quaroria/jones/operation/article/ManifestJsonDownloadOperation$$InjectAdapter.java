/*
 * Supplies Dagger member injection for ManifestJsonDownloadOperation. attach resolves the
 * entitlement service and the members binding of AbstractArticleDownloadOperation through the
 * Linker. getDependencies reports both as member-injection dependencies. injectMembers fills the
 * subclass field and then delegates to the parent binding. attach must run before injectMembers,
 * because both binding fields stay null until it does.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**A binding for {@code ManifestJsonDownloadOperation}*/
public final class ManifestJsonDownloadOperation$$InjectAdapter extends Binding<ManifestJsonDownloadOperation>
	implements MembersInjector<ManifestJsonDownloadOperation> {
	private Binding<EntitlementService> _entitlementService;
	private Binding<AbstractArticleDownloadOperation> supertype;

	public ManifestJsonDownloadOperation$$InjectAdapter() {
		// The key uses the "members/" prefix and there is no provide key, so this binding only
		// fills fields on an existing instance and never constructs one.
		super(null, "members/com.quaroria.jones.operation.article.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
		supertype = (Binding<AbstractArticleDownloadOperation>) linker.requestBinding("members/com.quaroria.jones.operation.article.AbstractArticleDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(ManifestJsonDownloadOperation object) {
		// The subclass field is set first, and the parent binding then injects the inherited
		// fields of the same object.
		object._entitlementService = _entitlementService.get();
		supertype.injectMembers(object);
	}
}
