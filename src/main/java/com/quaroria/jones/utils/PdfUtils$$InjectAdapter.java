/*
 * Dagger binding that builds PdfUtils through its no-argument constructor. false marks it as
 * unscoped, and its static field is filled by a separate injector.
 */
package com.quaroria.jones.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binder for {@code PdfUtils}.
 */
public final class PdfUtils$$InjectAdapter extends Binding<PdfUtils>
												   implements Provider<PdfUtils>
{
    public PdfUtils$$InjectAdapter() {
        super("com.quaroria.jones.utils.PdfUtils", "members/com.quaroria.jones.utils.PdfUtils", 
			  false, PdfUtils.class);
    }

    @Override
    public PdfUtils get() {
        PdfUtils result = new PdfUtils();
        return result;
    }
}
