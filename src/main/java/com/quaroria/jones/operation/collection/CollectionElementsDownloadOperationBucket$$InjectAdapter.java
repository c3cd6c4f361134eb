package com.quaroria.jones.operation.collection;

import com.quaroria.jones.operation.OperationBucket;
import com.quaroria.jones.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This class is a compile-time generated helper class used by the Dagger dependency injection
 * framework.  It provides information to Dagger about how to create instances of the
 * {@link com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket}
 * class (including dependencies it has on other classes).
 *
 * This helper class is used to inject members into a provided instance of the
 * {@code CollectionElementsDownloadOperationBucket} class.
 *
 */
public final class CollectionElementsDownloadOperationBucket$$InjectAdapter extends Binding<com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket>
    implements MembersInjector<com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<OperationBucket> supertype;

  public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
    // The provide key is null and the binding is NOT_SINGLETON. This adapter only injects members
    // into an instance built elsewhere, because the bucket's constructor takes arguments.
    super(null, "members/com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket", NOT_SINGLETON, com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket.class);
  }

  /**
   * Used internally by Dagger to fulfill injection requests.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.quaroria.jones.operation.OperationFactory", com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
    // This binding injects the members declared in OperationBucket, so inherited @Inject fields
    // are filled too.
    supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.quaroria.jones.operation.OperationBucket", com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally by Dagger to fulfill injection requests.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are member-injection dependencies. Dagger never constructs this class, so it needs no
    // construction bindings.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Used internally by Dagger to fulfill injection requests.
   */
  @Override
  public void injectMembers(com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket object) {
    // The subclass field is set first, then the superclass members are injected through the
    // supertype binding.
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
