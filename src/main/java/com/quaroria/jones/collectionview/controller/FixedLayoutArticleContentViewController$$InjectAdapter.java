/*
 * Dagger 1 members-injection binding for FixedLayoutArticleContentViewController. attach asks the
 * linker for one binding per injected dependency, plus a members binding for
 * AbstractArticleContentViewController. getDependencies reports those bindings to the object
 * graph. injectMembers copies each bound instance into the controller's fields and then lets the
 * superclass binding fill the inherited fields. attach must run before injectMembers, because
 * every binding field stays null until the linker fills it.
 */
package com.quaroria.jones.collectionview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FixedLayoutArticleContentViewController$$InjectAdapter
    extends Binding<FixedLayoutArticleContentViewController> implements MembersInjector<FixedLayoutArticleContentViewController> {
  /**
   * Each field holds the binding the linker returned for one dependency; all of them are null
   * until attach runs.
   */
  private Binding<com.quaroria.jones.content.ContentFactory> _contentFactory;
  private Binding<com.quaroria.jones.utils.PreferencesService> _preferencesService;
  private Binding<com.quaroria.jones.utils.concurrent.ThreadUtils> _threadUtils;
  private Binding<com.quaroria.jones.content.MemoryManager> _memoryManager;
  private Binding<com.quaroria.jones.content.overlays.OverlayFactory> _overlayFactory;
  private Binding<com.quaroria.jones.utils.factories.ViewFactory> _viewFactory;
  private Binding<AbstractArticleContentViewController> supertype;

  public FixedLayoutArticleContentViewController$$InjectAdapter() {
    // No provide key is passed, so this binding only injects members into an instance that already
    // exists. The members key names the controller class, and false marks the binding as not a
    // singleton.
    super(null, "members/com.quaroria.jones.collectionview.controller.FixedLayoutArticleContentViewController", false, FixedLayoutArticleContentViewController.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Each binding is looked up under the fully qualified type name as its key. The controller
    // class is recorded as the requester, and this adapter's class loader is used to find the
    // binding.
    _viewFactory = (Binding<com.quaroria.jones.utils.factories.ViewFactory>) linker.requestBinding("com.quaroria.jones.utils.factories.ViewFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _contentFactory = (Binding<com.quaroria.jones.content.ContentFactory>) linker.requestBinding("com.quaroria.jones.content.ContentFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _overlayFactory = (Binding<com.quaroria.jones.content.overlays.OverlayFactory>) linker.requestBinding("com.quaroria.jones.content.overlays.OverlayFactory", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<com.quaroria.jones.content.MemoryManager>) linker.requestBinding("com.quaroria.jones.content.MemoryManager", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _threadUtils = (Binding<com.quaroria.jones.utils.concurrent.ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    _preferencesService = (Binding<com.quaroria.jones.utils.PreferencesService>) linker.requestBinding("com.quaroria.jones.utils.PreferencesService", FixedLayoutArticleContentViewController.class, getClass().getClassLoader());
    // The superclass is requested under its members key so that its own injectable fields are
    // filled too. The false flag allows that binding to have no injections of its own.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.quaroria.jones.collectionview.controller.AbstractArticleContentViewController", FixedLayoutArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for the object graph.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding is reported as a members-injection dependency. Nothing is added to
    // getBindings, because this adapter provides no instances.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@link javax.inject.Inject} annotated fields in the given instance,
   * recursively injecting all of its superclasses and interfaces.
   */
  @Override
  public void injectMembers(FixedLayoutArticleContentViewController object) {
    // The controller fields have no access modifier, so this adapter can assign them only because
    // it sits in the same package.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    // Inherited fields are filled last, through the superclass's own members binding.
    supertype.injectMembers(object);
  }

}
