/*
 * Dagger members injector for the PDF fit-width controller: attach asks the linker for the four
 * injected field types and for the supertype's members binding, getDependencies reports all five
 * as members-injection dependencies, and injectMembers fills each field from its binding and then
 * runs the supertype's injection. attach must have run before injectMembers, because the bindings
 * are null until then.
 */
package com.quaroria.jones.collectionview.controller;

import com.quaroria.jones.content.ContentFactory;
import com.quaroria.jones.content.MemoryManager;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link com.quaroria.jones.collectionview.controller.PdfFitWidthArticleContentViewController}'s
 * members.
 */
public final class PdfFitWidthArticleContentViewController$$InjectAdapter extends Binding<PdfFitWidthArticleContentViewController> implements MembersInjector<PdfFitWidthArticleContentViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<AbstractArticleContentViewController> supertype;

  /**
   * Registered only under its members key with no provide key, so it can fill an existing instance
   * but never construct one, and it is not a singleton.
   */
  public PdfFitWidthArticleContentViewController$$InjectAdapter() {
    super(null, "members/com.quaroria.jones.collectionview.controller.PdfFitWidthArticleContentViewController", false, PdfFitWidthArticleContentViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.quaroria.jones.utils.factories.ViewFactory", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.quaroria.jones.content.ContentFactory", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.quaroria.jones.content.MemoryManager", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.quaroria.jones.utils.BitmapUtils", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader());
    // Requested without requiring injectable members and as a library binding, so a superclass
    // with nothing of its own to inject still links.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/com.quaroria.jones.collectionview.controller.AbstractArticleContentViewController", PdfFitWidthArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PdfFitWidthArticleContentViewController object) {
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    // This class's fields are assigned before the superclass's members are injected.
    supertype.injectMembers(object);
  }

}
