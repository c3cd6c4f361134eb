/*
 * Sets up Dagger members injection for ArticleDownloadAndParseOperation. attach asks the Linker
 * for a BackgroundExecutor binding and for the members binding of
 * AbstractArticleDownloadOperation. getDependencies reports both bindings as members-injection
 * dependencies. injectMembers fills _executor and then passes the same object to the supertype
 * binding so its inherited fields are filled too. attach must run before injectMembers, because
 * both binding fields are null until then.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleDownloadAndParseOperation$$InjectAdapter extends Binding<ArticleDownloadAndParseOperation> implements MembersInjector<ArticleDownloadAndParseOperation> {
    private Binding<BackgroundExecutor> _executor;
    private Binding<AbstractArticleDownloadOperation> supertype;

    public ArticleDownloadAndParseOperation$$InjectAdapter() {
        // The null provide key means this binding only injects members into instances built
        // elsewhere; it never constructs one.
        super(null, "members/com.quaroria.jones.operation.article.ArticleDownloadAndParseOperation", false, ArticleDownloadAndParseOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", ArticleDownloadAndParseOperation.class, getClass().getClassLoader());
        supertype = (Binding<AbstractArticleDownloadOperation>) linker.requestBinding("members/com.quaroria.jones.operation.article.AbstractArticleDownloadOperation", ArticleDownloadAndParseOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleDownloadAndParseOperation object) {
        object._executor = _executor.get();
        // The subclass field is set first; the supertype binding then fills the fields declared in
        // AbstractArticleDownloadOperation.
        supertype.injectMembers(object);
    }

}
