package com.quaroria.jones.operation.article;

import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.operation.prefetch.PrefetchManager;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A per-{@code Type} {@code Binding} or {@code Binding} collection.
 *
 * @generated
 */
public final class ApplicationDownloadManager$$InjectAdapter extends Binding<ApplicationDownloadManager>
      implements Provider<ApplicationDownloadManager> {
    private Binding<ThreadUtils> threadUtils;
    private Binding<PinManager> pinManager;
    private Binding<PrefetchManager> prefetchManager;

    public ApplicationDownloadManager$$InjectAdapter() {
      super("com.quaroria.jones.operation.article.ApplicationDownloadManager", "members/com.quaroria.jones.operation.article.ApplicationDownloadManager", true, ApplicationDownloadManager.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
      threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", ApplicationDownloadManager.class, getClass().getClassLoader());
      pinManager = (Binding<PinManager>) linker.requestBinding("com.quaroria.jones.collectionview.pinning.PinManager", ApplicationDownloadManager.class, getClass().getClassLoader());
      prefetchManager = (Binding<PrefetchManager>) linker.requestBinding("com.quaroria.jones.operation.prefetch.PrefetchManager", ApplicationDownloadManager.class, getClass().getClassLoader());
    }

    /**
     * Used internally to get dependencies of dependencies according to their dependency graph.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      getBindings.add(threadUtils);
      getBindings.add(pinManager);
      getBindings.add(prefetchManager);
    }

    /**
     * Returns the fully injected instance.
     */
    @Override
    public ApplicationDownloadManager get() {
      ApplicationDownloadManager result = new ApplicationDownloadManager(threadUtils.get(), pinManager.get(), prefetchManager.get());
      return result;
    }
}
