/*
 * Fills the six static fields of PagedChunk that its HTTP, parsing, settings, signal and
 * persistence code reads. attach resolves each dependency key to a Binding through the Linker, and
 * inject copies each binding's instance into the matching static field. inject must follow attach.
 * It must also come before any PagedChunk is constructed, because a chunk's field initializer
 * calls createSignal on the static signal factory and getDao uses the static persistence manager.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.ExceptionUtils;
import com.quaroria.jones.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} implementation which satisfies
 * Dagger's infrastructure to perform static injection including:
 * <ul>
 *   <li>Injecting Fields annotated with <code>{@code @}Inject</code>
 * </ul>
 */
public final class PagedChunk$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    // Each request names PagedChunk as the class that needs the binding and uses this class's
    // loader to resolve it, and all six keys follow the same pattern.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.quaroria.jones.utils.HttpUtils", PagedChunk.class, getClass().getClassLoader());
    _exceptionUtils = (Binding<ExceptionUtils>) linker.requestBinding("com.quaroria.jones.utils.ExceptionUtils", PagedChunk.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService", PagedChunk.class, getClass().getClassLoader());
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.quaroria.jones.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.quaroria.jones.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // These assignments land in static fields shared by every PagedChunk, so running inject again
    // replaces the instances seen by all chunks at once.
    PagedChunk._signalFactory = _signalFactory.get();
    PagedChunk._httpUtils = _httpUtils.get();
    PagedChunk._exceptionUtils = _exceptionUtils.get();
    PagedChunk._settingsService = _settingsService.get();
    PagedChunk._entityParser = _entityParser.get();
    PagedChunk._persistenceManager = _persistenceManager.get();
  }
}
