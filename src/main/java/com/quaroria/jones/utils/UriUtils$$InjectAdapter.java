package com.quaroria.jones.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<UriUtils>} implementation which honors the @Inject annotation on a no-arguments
 * constructor.
 * <p/>
 * <p>Note: This factory does not inject members on the returned instance. You must create a {@code
 * MembersInjectorBinding<UriUtils} and inject using that if required.
 */
public final class UriUtils$$InjectAdapter extends Binding<UriUtils>
        implements Provider<UriUtils> {

    /**
     * The false flag marks UriUtils as not a singleton, so each get() builds a new instance.
     */
    public UriUtils$$InjectAdapter() {
        super("com.quaroria.jones.utils.UriUtils",
                "members/com.quaroria.jones.utils.UriUtils", false, UriUtils.class);
    }

    @Override
    public UriUtils get() {
        // This builds the instance with no members injected. The statics are filled separately by
        // UriUtils$$StaticInjection.
        UriUtils uriUtils = new UriUtils();
        return uriUtils;
    }

}
