/*
 * Lets the Dagger graph construct BitmapFactory through its injected constructor. attach looks up
 * bindings for the four constructor dependencies by key, getDependencies lists them as
 * get-bindings, and get calls the constructor with their current instances. attach must run before
 * get, because the four binding fields stay null until then.
 */
package com.quaroria.jones.image;

import com.quaroria.jones.content.MemoryManager;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link BitmapFactory} through its injectable constructor.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory> {
  private Binding<FileUtils> fileUtils;
  private Binding<BitmapUtils> bitmapUtils;
  private Binding<BitmapPool> bitmapPool;
  private Binding<MemoryManager> memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The third argument, true, marks the binding as singleton, so the graph reuses a single
    // BitmapFactory instance.
    super("com.quaroria.jones.image.BitmapFactory", "members/com.quaroria.jones.image.BitmapFactory", true, BitmapFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.quaroria.jones.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
    bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.quaroria.jones.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
    memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.quaroria.jones.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These go into getBindings rather than injectMembersBindings because they are consumed as
    // constructor arguments, not injected into fields.
    getBindings.add(fileUtils);
    getBindings.add(bitmapUtils);
    getBindings.add(bitmapPool);
    getBindings.add(memoryManager);
  }

  @Override public BitmapFactory get() {
    // Argument order must match the constructor's parameters: file utils, bitmap utils, bitmap
    // pool, then memory manager.
    BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
    return result;
  }

}
