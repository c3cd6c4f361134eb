package com.quaroria.jones.operation.article;

import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.operation.FileListDownloadOperation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binder} of members declared by {@link com.quaroria.jones.operation.article.AbstractArticleDownloadOperation}.
 */
public final class AbstractArticleDownloadOperation$$InjectAdapter extends Binding<AbstractArticleDownloadOperation>
              implements MembersInjector<AbstractArticleDownloadOperation> {
  private Binding<LoggingService> _loggingService;
  private Binding<FileListDownloadOperation> supertype;

  public AbstractArticleDownloadOperation$$InjectAdapter() {
    // Only a members key: the class is abstract, so the graph never creates it and only injects
    // fields into subclass instances.
    super(null, "members/com.quaroria.jones.operation.article.AbstractArticleDownloadOperation", NOT_SINGLETON, AbstractArticleDownloadOperation.class);
  }

  /**
   * Used internally link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _loggingService = (Binding<LoggingService>) linker.requestBinding("com.quaroria.jones.logging.LoggingService", AbstractArticleDownloadOperation.class, getClass().getClassLoader());
    // FileListDownloadOperation's members are injected too; false means it need not declare
    // injected fields itself.
    supertype = (Binding<FileListDownloadOperation>) linker.requestBinding("members/com.quaroria.jones.operation.FileListDownloadOperation", AbstractArticleDownloadOperation.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to gather dependencies at run time.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_loggingService);
    // Both bindings must be linked before injectMembers can call get() on them.
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(AbstractArticleDownloadOperation object) {
    object._loggingService = _loggingService.get();
    // LoggingService is set first, then the FileListDownloadOperation chain fills its own fields.
    supertype.injectMembers(object);
  }

}
