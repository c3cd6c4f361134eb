/*
 * Dagger members injector for ManifestXmlParseOperation: it provides no instance itself, because
 * the provide key passed to the superclass is null, and only fills the instance's injected field.
 * attach resolves the PurgeManager binding and the Operation supertype binding. getDependencies
 * reports both bindings to the graph. injectMembers sets the field and then delegates to the
 * supertype injector.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for {@link ManifestXmlParseOperation}.
 */
public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation>
    implements MembersInjector<ManifestXmlParseOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<Operation> supertype;

  public ManifestXmlParseOperation$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.operation.article.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>)linker.requestBinding("com.quaroria.jones.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
    // Requests the members-injection binding of the Operation base class so that fields injected
    // there are filled too.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.quaroria.jones.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestXmlParseOperation object) {
    object._purgeManager = _purgeManager.get();
    // The subclass field is set first, then the base class members are injected through the
    // supertype binding.
    supertype.injectMembers(object);
  }

}
