/*
 * Fills the static ProofingService._proofingUtils field. attach resolves the ProofingUtils binding
 * through the linker, and inject() stores its value, so inject() must follow attach and run before
 * any service reads the field.
 */
package com.quaroria.jones.proofing;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static fields of {@link com.quaroria.jones.proofing.ProofingService} annotated with
 * {@link javax.inject.Inject}.
 */
public final class ProofingService$$StaticInjection extends StaticInjection {
    private Binding<ProofingUtils> _proofingUtils;

    // Injection Binding Attachment.
    @Override
    public void attach(Linker linker) {
        _proofingUtils = (Binding<ProofingUtils>) linker.requestBinding("com.quaroria.jones.proofing.ProofingUtils",
                ProofingService.class, getClass().getClassLoader());
    }

    // Static Object Injection method.
    @Override
    public void inject() {
        ProofingService._proofingUtils = _proofingUtils.get();
    }
}
