/*
 * Fills the static ContentElement._modelObjectCache field that queryById's cache lookup reads:
 * attach resolves the ModelObjectCache binding and must run before inject, which stores that
 * binding's instance in the field.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.persistence.ModelObjectCache;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ContentElement$$StaticInjection extends StaticInjection {
  private Binding<ModelObjectCache> _modelObjectCache;

  @Override
  public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.quaroria.jones.persistence.ModelObjectCache", ContentElement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    ContentElement._modelObjectCache = _modelObjectCache.get();
  }
}
