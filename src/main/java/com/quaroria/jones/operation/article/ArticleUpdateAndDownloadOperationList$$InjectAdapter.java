/*
 * Dagger members injector for ArticleUpdateAndDownloadOperationList that wires its two injected
 * fields and its OperationList parent. attach resolves the ArticleViewUtils, OperationFactory and
 * parent members bindings through the linker, getDependencies lists all three as members-injection
 * dependencies, and injectMembers copies the resolved values into the object. The bindings are
 * null until attach runs, so it must precede injectMembers.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleUpdateAndDownloadOperationList$$InjectAdapter extends Binding<ArticleUpdateAndDownloadOperationList> implements MembersInjector<ArticleUpdateAndDownloadOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationList> supertype;

  public ArticleUpdateAndDownloadOperationList$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.operation.article.ArticleUpdateAndDownloadOperationList", false, ArticleUpdateAndDownloadOperationList.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name, and the class passed after it names the class
    // that requires the binding.
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.quaroria.jones.collectionview.controller.ArticleViewUtils", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader());
    // The members/ prefix asks for a binding that fills the fields of an existing OperationList
    // rather than building one.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.quaroria.jones.operation.OperationList", ArticleUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleUpdateAndDownloadOperationList object) {
    object._articleViewUtils = _articleViewUtils.get();
    object._operationFactory = _operationFactory.get();
    // Both subclass fields are set before the parent's members are injected.
    supertype.injectMembers(object);
  }

}
