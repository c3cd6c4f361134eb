/*
 * Dagger static injection that fills the four static fields shared by every CollectionChunks.
 * attach looks up, by key, the bindings for HTTP utilities, settings, the entity parser and the
 * signal factory, and inject then writes their values. It has to finish before any instance is
 * created or deserialized, because CollectionChunks' field initializers and readObject call
 * _signalFactory.createSignal().
 */
package com.quaroria.jones.model;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionChunks$$StaticInjection extends StaticInjection {
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", CollectionChunks.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", CollectionChunks.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.quaroria.jones.utils.EntityDeliveryServiceParser", CollectionChunks.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Assigning static fields replaces the values for every instance at once, and calling inject
    // again overwrites them.
    CollectionChunks._httpUtils = _httpUtils.get();
    CollectionChunks._settingsService = _settingsService.get();
    CollectionChunks._entityParser = _entityParser.get();
    CollectionChunks._signalFactory = _signalFactory.get();
  }
}
