/*
 * Dagger binding that creates ArticleViewUtils through its empty constructor and then fills its
 * _executor field from the BackgroundExecutor binding. attach must run before get or
 * injectMembers, because it resolves that binding. The executor is reported only as a
 * members-injection dependency.
 */
package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ArticleViewUtils}.
 *
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils>
implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
  private  Binding<BackgroundExecutor> _executor;

  public ArticleViewUtils$$InjectAdapter() {
    // The third argument marks the binding as a singleton, in line with the @Singleton annotation
    // on the class.
    super("com.quaroria.jones.collectionview.controller.ArticleViewUtils", "members/com.quaroria.jones.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding(
        "com.quaroria.jones.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_executor);
    // no constructor-injected dependencies
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ArticleViewUtils get() {
    ArticleViewUtils result = new ArticleViewUtils();
    // Injection follows construction, so _executor is still null while the constructor runs.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleViewUtils object) {
    object._executor = _executor.get();
  }

}
