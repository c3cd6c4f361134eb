/*
 * Fills the injected fields of an ArticleUpdateOperationList through Dagger's Binding API. attach
 * looks up both bindings by key, getDependencies reports them to the graph, and injectMembers sets
 * the view-utils field and then hands the object to the OperationList members binding. attach has
 * to run before injectMembers, because both binding fields stay null until then.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleUpdateOperationList$$InjectAdapter extends Binding<ArticleUpdateOperationList>
        implements MembersInjector<ArticleUpdateOperationList> {
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<OperationList> supertype;

    public ArticleUpdateOperationList$$InjectAdapter() {
        // The null provide key and the members/ prefix make this a members-only binding that
        // cannot construct instances; false means it is not a singleton.
        super(null, "members/com.quaroria.jones.operation.article.ArticleUpdateOperationList", false,
                ArticleUpdateOperationList.class);
    }

    @Override
    public void attach(Linker linker) {
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding(
                "com.quaroria.jones.collectionview.controller.ArticleViewUtils", ArticleUpdateOperationList.class,
                getClass().getClassLoader());
        // Requests the superclass's members binding so that OperationList's own injected fields
        // are also filled.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.quaroria.jones.operation.OperationList",
                ArticleUpdateOperationList.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go into the members set, since this binding only injects fields and never
        // provides instances.
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleUpdateOperationList object) {
        object._articleViewUtils = _articleViewUtils.get();
        // The subclass field is set first, and then the superclass fields are injected.
        supertype.injectMembers(object);
    }
}
