package com.quaroria.jones.operation.pinning;

import com.quaroria.jones.glide.DpsSafeKeyGenerator;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code PinCollectionBrowsePageOperation} objects.
 */
public final class PinCollectionBrowsePageOperation$$InjectAdapter extends Binding<PinCollectionBrowsePageOperation>
		implements MembersInjector<PinCollectionBrowsePageOperation> {
	/**
	 * Only these two fields are injected here. DeviceUtils and the other collaborators come
	 * through the constructor.
	 */
	private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
	private Binding<PurgeManager> _purgeManager;
	private Binding<FileListDownloadOperation> supertype;

	public PinCollectionBrowsePageOperation$$InjectAdapter() {
		// The null provide key and the "members/" key make this a members-only binding, applied to
		// instances built elsewhere. It is not a singleton.
		super(null, "members/com.quaroria.jones.operation.pinning.PinCollectionBrowsePageOperation", false, PinCollectionBrowsePageOperation.class);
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
		// Keys are fully qualified class names and must be kept in step if these classes move.
		_safeKeyGenerator = (Binding<DpsSafeKeyGenerator>)linker.requestBinding("com.quaroria.jones.glide.DpsSafeKeyGenerator", PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.quaroria.jones.operation.purge.PurgeManager", PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
		// Requests the FileListDownloadOperation members binding so inherited @Inject fields are
		// filled. The flags allow the superclass to have no injected members.
		supertype = (Binding<FileListDownloadOperation>)linker.requestBinding("members/com.quaroria.jones.operation.FileListDownloadOperation", PinCollectionBrowsePageOperation.class, getClass().getClassLoader(), false, true);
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
		injectMembersBindings.add(_safeKeyGenerator);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Copies the injected values to fields. Most Binding implementations will inject fields.
	 *
	 * @param object the object on which fields are to be injected.
	 */
	@Override
	public void injectMembers(PinCollectionBrowsePageOperation object) {
		object._safeKeyGenerator = _safeKeyGenerator.get();
		object._purgeManager = _purgeManager.get();
		// The superclass members are injected after this class's own two fields.
		supertype.injectMembers(object);
	}
}
