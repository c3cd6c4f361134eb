/*
 * Sets up Dagger members injection for ArticleDownloadAndParseOperationBucket. attach asks the
 * Linker for an OperationFactory binding and for the members binding of OperationBucket.
 * getDependencies reports both bindings as members-injection dependencies. injectMembers sets
 * _operationFactory and then lets the supertype binding fill the fields inherited from
 * OperationBucket. attach has to run before injectMembers, since both binding fields are null
 * until it does.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.operation.OperationBucket;
import com.quaroria.jones.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleDownloadAndParseOperationBucket$$InjectAdapter extends Binding<ArticleDownloadAndParseOperationBucket> implements MembersInjector<ArticleDownloadAndParseOperationBucket> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationBucket> supertype;

    public ArticleDownloadAndParseOperationBucket$$InjectAdapter() {
        // The null provide key means this binding only injects members into buckets constructed
        // elsewhere.
        super(null, "members/com.quaroria.jones.operation.article.ArticleDownloadAndParseOperationBucket", false, ArticleDownloadAndParseOperationBucket.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", ArticleDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.quaroria.jones.operation.OperationBucket", ArticleDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleDownloadAndParseOperationBucket object) {
        object._operationFactory = _operationFactory.get();
        // Runs after the subclass field is set, so the fields of OperationBucket are filled on the
        // same instance.
        supertype.injectMembers(object);
    }

}
