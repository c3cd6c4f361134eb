/*
 * Creates and fills RendererFactory instances. attach looks up bindings for the constructor's
 * executor and the four injected fields. getDependencies reports the executor as a construction
 * dependency and the fields as member dependencies. get builds the object with the executor, then
 * sets the fields. attach must run before get or injectMembers, because every binding field is
 * null until then.
 */
package com.quaroria.jones.content;

import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.pdf.PdfManager;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory>
        implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<PdfManager> field__pdfManager;
  private Binding<BitmapFactory> field__bitmapFactory;
  private Binding<ThreadUtils> field__threadUtils;
  private Binding<FileUtils> field__fileUtils;

  public RendererFactory$$InjectAdapter() {
    // Registers both a provision key and a members key. The true argument marks the binding as a
    // singleton, matching the @Singleton annotation on RendererFactory.
    super("com.quaroria.jones.content.RendererFactory", "members/com.quaroria.jones.content.RendererFactory", true, RendererFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor", RendererFactory.class, getClass().getClassLoader());
    field__pdfManager = (Binding<PdfManager>) linker.requestBinding("com.quaroria.jones.pdf.PdfManager", RendererFactory.class, getClass().getClassLoader());
    field__bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.quaroria.jones.image.BitmapFactory", RendererFactory.class, getClass().getClassLoader());
    field__threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils", RendererFactory.class, getClass().getClassLoader());
    field__fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", RendererFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor goes in the first set because construction needs it. The other four go in the
    // members set because they are assigned after construction.
    getBindings.add(parameter_executor);
    injectMembersBindings.add(field__pdfManager);
    injectMembersBindings.add(field__bitmapFactory);
    injectMembersBindings.add(field__threadUtils);
    injectMembersBindings.add(field__fileUtils);
  }

  @Override
  public RendererFactory get() {
    // Fields are injected only after the constructor returns. RendererFactory's constructor can
    // therefore use the executor, but not _pdfManager or the other injected fields.
    RendererFactory result = new RendererFactory(parameter_executor.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RendererFactory object) {
    // Assigned directly, so these fields must stay non-private within the package.
    object._pdfManager = field__pdfManager.get();
    object._bitmapFactory = field__bitmapFactory.get();
    object._threadUtils = field__threadUtils.get();
    object._fileUtils = field__fileUtils.get();
  }

}
