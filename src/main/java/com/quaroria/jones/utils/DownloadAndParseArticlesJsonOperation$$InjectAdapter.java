/*
 * Dagger binding that builds DownloadAndParseArticlesJsonOperation objects and injects their
 * HttpUtils, ArticlesJsonParser and BackgroundExecutor fields. The linker resolves the three
 * bindings in attach, and getDependencies then reports them as members-injection dependencies. get
 * creates the object with its no-argument constructor and calls injectMembers, which copies each
 * binding's current instance into the matching field.
 */
package com.quaroria.jones.utils;

import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<DownloadAndParseArticlesJsonOperation>} implementation which injects dependencies
 * into the {@code DownloadAndParseArticlesJsonOperation} fields.
 */
public final class DownloadAndParseArticlesJsonOperation$$InjectAdapter extends Binding<DownloadAndParseArticlesJsonOperation> implements MembersInjector<DownloadAndParseArticlesJsonOperation>, Provider<DownloadAndParseArticlesJsonOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<ArticlesJsonParser> _articlesJsonParser;
  private Binding<BackgroundExecutor> _executor;

  public DownloadAndParseArticlesJsonOperation$$InjectAdapter() {
    // The false flag means this binding is not a singleton, so every get call returns a new
    // operation with its own result field.
    super("com.quaroria.jones.utils.DownloadAndParseArticlesJsonOperation", "members/com.quaroria.jones.utils.DownloadAndParseArticlesJsonOperation", false, DownloadAndParseArticlesJsonOperation.class);
  }

  /**
   * Used internally by Dagger to inject dependencies with AOT-generated bindings.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
      // Each binding is requested by its fully qualified key, and this class is named as the one
      // requiring it.
      _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
      _articlesJsonParser = (Binding<ArticlesJsonParser>) linker.requestBinding("com.quaroria.jones.utils.ArticlesJsonParser", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
      _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
  }

  /**
   * Used internally by Dagger to inject dependencies with AOT-generated bindings.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members-injection set because the operation receives them
    // through fields.
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_articlesJsonParser);
    injectMembersBindings.add(_executor);
  }

  /**
   * Builds a fresh object and injects it before returning, so callers always get fully populated
   * fields.
   */
  @Override public DownloadAndParseArticlesJsonOperation get() {
    DownloadAndParseArticlesJsonOperation result = new DownloadAndParseArticlesJsonOperation();
    injectMembers(result);
    return result;
  }

  /**
   * This uses the bindings set in attach, so it fails if attach has not run first.
   */
  @Override public void injectMembers(DownloadAndParseArticlesJsonOperation object) {
    object._httpUtils = _httpUtils.get();
    object._articlesJsonParser = _articlesJsonParser.get();
    object._executor = _executor.get();
  }
}
