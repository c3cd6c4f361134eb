package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.collectionview.pinning.PinUtils;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code PinCollectionArticlesOperation} objects.
 */
public final class PinCollectionArticlesOperation$$InjectAdapter extends Binding<PinCollectionArticlesOperation>
		implements MembersInjector<PinCollectionArticlesOperation> {
	private Binding<PurgeManager> _purgeManager;
	private Binding<ExceptionUtils> _exceptionUtils;
	private Binding<PinUtils> _pinUtils;
	private Binding<Operation> supertype;

	public PinCollectionArticlesOperation$$InjectAdapter() {
		// The null provide key and the "members/" key make this binding inject members into
		// instances created elsewhere. The false flag means it is not a singleton.
		super(null, "members/com.quaroria.jones.operation.pinning.PinCollectionArticlesOperation", false, PinCollectionArticlesOperation.class);
	}

	/**
	 * 
	 * Initializes the Binding with the injector-provided data.
	 *
	 * @param linker used to resolve our dependencies.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Keys are fully qualified class names, so moving or renaming a dependency class means
		// changing these strings.
		_purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.quaroria.jones.operation.purge.PurgeManager", PinCollectionArticlesOperation.class, getClass().getClassLoader());
		_exceptionUtils = (Binding<ExceptionUtils>)linker.requestBinding("com.quaroria.jones.utils.ExceptionUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
		_pinUtils = (Binding<PinUtils>)linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinUtils", PinCollectionArticlesOperation.class, getClass().getClassLoader());
		// The Operation members binding fills inherited @Inject fields. Its two flags let the
		// binding resolve even if Operation declares no injected members.
		supertype = (Binding<Operation>)linker.requestBinding("members/com.quaroria.jones.operation.Operation", PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Any objects that must be injected must be added to the provided set. For
	 * example, if the Binding for a class {@code Monkey} is configured to use
	 * constructor injection, it must add its dependencies to the provided set.
	 *
	 * @param getBindings Bindings set that may be used to perform JIT binding creation.
	 * @param injectMembersBindings Any bindings for @Inject members are to be added to this set.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_exceptionUtils);
		injectMembersBindings.add(_pinUtils);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Copies the injected values to fields. Most Binding implementations will inject fields.
	 *
	 * @param object the object on which fields are to be injected.
	 */
	@Override
	public void injectMembers(PinCollectionArticlesOperation object) {
		object._purgeManager = _purgeManager.get();
		object._exceptionUtils = _exceptionUtils.get();
		object._pinUtils = _pinUtils.get();
		// The superclass members are injected after this class's own fields.
		supertype.injectMembers(object);
	}
}
