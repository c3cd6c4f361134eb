/*
 * Fills the two static fields of UriUtils in two steps: attach asks the linker for a binding for
 * each class name, with UriUtils as the requesting class, and inject later reads an instance from
 * each binding and stores it. inject needs attach to have run first, or both fields are still
 * null.
 */
package com.quaroria.jones.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UriUtils$$StaticInjection extends StaticInjection {

    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
                "com.quaroria.jones.utils.ExternalIntentHandler", UriUtils.class,
                getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.SharedResourceUtils", UriUtils.class,
                getClass().getClassLoader());
    }

    @Override
    public void inject() {
        UriUtils._externalIntentHandler = _externalIntentHandler.get();
        UriUtils._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
