/*
 * Fills the static PreferencesService field of PdfUtils. attach requests the binding from the
 * linker, then inject stores that binding's value into the field.
 */
package com.quaroria.jones.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static members of {@code PdfUtils}.
 */
public final class PdfUtils$$StaticInjection extends StaticInjection
{
	private Binding<PreferencesService> _preferencesService;

	@Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", 
																		PdfUtils.class, 
																		getClass().getClassLoader());
    }

    @Override
    public void inject() {
		// Must follow attach, because _preferencesService is null before it.
		PdfUtils._preferencesService = _preferencesService.get();
    }
}
