/*
 * Dagger members injector for ArticleSharedResourcesDownloadOperationList. attach asks the linker
 * for the OperationFactory binding and the members binding of the OperationList parent,
 * getDependencies reports both, and injectMembers fills the annotated field and then the parent's
 * members. The bindings are null until attach has run, so it must come before injectMembers.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleSharedResourcesDownloadOperationList$$InjectAdapter extends Binding<ArticleSharedResourcesDownloadOperationList> implements MembersInjector<ArticleSharedResourcesDownloadOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationList> supertype;

  public ArticleSharedResourcesDownloadOperationList$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.operation.article.ArticleSharedResourcesDownloadOperationList", false, ArticleSharedResourcesDownloadOperationList.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader());
    // The members/ prefix in the key asks for a binding that fills the fields of an existing
    // OperationList rather than constructing one.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.quaroria.jones.operation.OperationList", ArticleSharedResourcesDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleSharedResourcesDownloadOperationList object) {
    object._operationFactory = _operationFactory.get();
    // The subclass field is set first, then the parent's injected fields.
    supertype.injectMembers(object);
  }

}
