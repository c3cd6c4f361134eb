/*
 * Supplies SettingsService to a Dagger object graph. The linker first calls attach, which looks up
 * a binding for each of the seven constructor dependencies by class-name key and keeps it in a
 * field. getDependencies then reports those bindings to the graph. get builds a SettingsService
 * from the current value of each binding. All seven fields stay null until attach runs, so
 * getDependencies and get rely on attach having been called first.
 */
package com.quaroria.jones.configuration;

import com.quaroria.jones.utils.BackdoorUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that provides {@code SettingsService} instances.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService>
    implements Provider<SettingsService>
{
  /**
   * Each of these fields is filled only by attach; get would throw a NullPointerException if
   * called before attach.
   */
  private Binding<LocalSettingsReader> localSettingsReader = null;
  private Binding<BackgroundExecutor> backgroundExecutor = null;
  private Binding<NetworkUtils> networkUtils = null;
  private Binding<BackdoorUtils> backdoorUtils = null;
  private Binding<ConfigurationService> configurationService = null;
  private Binding<HttpUtils> httpUtils = null;
  private Binding<PreferencesService> preferencesService = null;

  /**
   * Creates a singleton binding for {@code SettingsService}.
   */
  public SettingsService$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag of true so
    // the graph keeps a single instance, and the class that requires the binding.
    super("com.quaroria.jones.configuration.SettingsService", 
    		"members/com.quaroria.jones.configuration.SettingsService", true, SettingsService.class);
  }

  /**
   * Obtains references to those classes we need to inject.
   *
   * @param linker the linker that will satisfy our dependencies.
   */
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
        // Each request uses the dependency's fully qualified class name as its key and names
        // SettingsService as the requirer for error reports; resolution uses this adapter's class
        // loader.
        localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding(
            "com.quaroria.jones.configuration.LocalSettingsReader", SettingsService.class,
            getClass().getClassLoader());
        backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
              "com.quaroria.jones.utils.concurrent.BackgroundExecutor", SettingsService.class,
              getClass().getClassLoader());
        networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
              "com.quaroria.jones.utils.NetworkUtils", SettingsService.class,
              getClass().getClassLoader());
        backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.BackdoorUtils", SettingsService.class,
                getClass().getClassLoader());
        configurationService = (Binding<ConfigurationService>) linker.requestBinding(
                "com.quaroria.jones.configuration.ConfigurationService", SettingsService.class,
                getClass().getClassLoader());
        httpUtils = (Binding<HttpUtils>) linker.requestBinding(
                "com.quaroria.jones.utils.HttpUtils", SettingsService.class,
                getClass().getClassLoader());
        preferencesService = (Binding<PreferencesService>) linker.requestBinding(
                "com.quaroria.jones.utils.PreferencesService", SettingsService.class,
                getClass().getClassLoader());
    }

  /**
   * Appends references to the classes we need to inject into {@code getBindings}.
   *
   * @param getBindings class we use to provide instances.
   * @param injectMembersBindings we don't use this.
   */
  public void getDependencies(Set<Binding<?>> getBindings, 
		  					  Set<Binding<?>> injectMembersBindings) {
        // Only getBindings is filled, because every dependency reaches SettingsService through the
        // constructor call in get; injectMembersBindings is left untouched.
        getBindings.add(localSettingsReader);
        getBindings.add(backgroundExecutor);
        getBindings.add(networkUtils);
        getBindings.add(backdoorUtils);
        getBindings.add(configurationService);
        getBindings.add(httpUtils);
        getBindings.add(preferencesService);
  }

  /**
   * Returns a new {@code SettingsService} built from the bound dependencies.
   *
   * @return a configured SettingsService object.
   */
  @Override
    public SettingsService get() {
        // The argument order must match the SettingsService constructor exactly. Building the
        // instance registers a network-change handler and queues an endpoint refresh, so each call
        // to get has those side effects.
        SettingsService result = new SettingsService(localSettingsReader.get(),backgroundExecutor.get(),networkUtils.get(),
                backdoorUtils.get(),configurationService.get(), httpUtils.get(), preferencesService.get());
        return result;
    }
}
