package com.quaroria.jones.model;

import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.FileUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding<com.quaroria.jones.model.Collection>}
 * implementation which satisfies
 * Dagger's infrastructure requirements including:
 *
 * <ul>
 * <li>Injecting the type's dependencies
 * <li>Proxying unscoped bindings
 * <li>Satisfying other formal binding contracts
 * </ul>
 *
 * <strong>Warning:</strong> The class name of this class is part of Dagger's SPI.
 * Do not reference this class except to make binding declarations.
 *
 * @see javax.inject.Inject
 * @see dagger.Module
 * @see dagger.Provides
 */
public final class Collection$$InjectAdapter extends Binding<Collection>
    implements Provider<Collection>, MembersInjector<Collection> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<EntityFactory> _entityFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // The final false marks the binding as unscoped, so each get builds a new Collection.
    super("com.quaroria.jones.model.Collection", "members/com.quaroria.jones.model.Collection", false, Collection.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    this._entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.quaroria.jones.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    this._applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", Collection.class, getClass().getClassLoader());
    this._entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.quaroria.jones.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    this._fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", Collection.class, getClass().getClassLoader());
    this._deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
    this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    this._entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.quaroria.jones.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());
    // Resolves the superclass member binding so inherited @Inject fields are filled after this
    // class's own fields.
    this.supertype = (Binding<ContentElement>) linker.requestBinding("members/com.quaroria.jones.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally retrieve the provided dependencies of the bindings/providers.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this._entityParser);
    injectMembersBindings.add(this._applicationGraph);
    injectMembersBindings.add(this._entityFactory);
    injectMembersBindings.add(this._fileUtils);
    injectMembersBindings.add(this._deviceUtils);
    injectMembersBindings.add(this._signalFactory);
    injectMembersBindings.add(this._entitlementService);
    injectMembersBindings.add(this.supertype);
  }

  /**
   * Returns an instance of the parameterized type with its
   * dependencies injected according to the @Inject annotations on its (members and)
   * constructor.
   */
  @Override
  public Collection get() {
    // Uses the no-arg constructor, so _hasLoadedLayout stays false and descriptor setup does not
    // run.
    Collection result = new Collection();
    injectMembers(result);
    return result;
  }

  /**
   * Injects the dependencies of the supplied
   * {@link Collection}.
   */
  @Override
  public void injectMembers(Collection object) {
    object._entityParser = this._entityParser.get();
    object._applicationGraph = this._applicationGraph.get();
    object._entityFactory = this._entityFactory.get();
    object._fileUtils = this._fileUtils.get();
    object._deviceUtils = this._deviceUtils.get();
    object._signalFactory = this._signalFactory.get();
    object._entitlementService = this._entitlementService.get();
    this.supertype.injectMembers(object);
  }

}
