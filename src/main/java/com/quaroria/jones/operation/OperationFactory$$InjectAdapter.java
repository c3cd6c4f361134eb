/*
 * Supplies OperationFactory instances to a Dagger 1 object graph and fills their dependency
 * fields. The linker calls attach first, which looks up one binding per dependency by its
 * class-name key. getDependencies then reports those bindings so the graph can link and check
 * them. get builds a factory with the no-argument constructor and passes it to injectMembers,
 * which copies each binding's value into the matching package-private field. Because the binding
 * is marked singleton, the graph keeps one factory rather than building a new one per request.
 */
package com.quaroria.jones.operation;

import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.articlemodel.parser.ArticleManifestXmlReader;
import com.quaroria.jones.articlemodel.parser.ArticleXmlReader;
import com.quaroria.jones.articlemodel.parser.FolioXmlReader;
import com.quaroria.jones.articlemodel.parser.ManifestJsonReader;
import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object and its members, that can be injected
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory>
        implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
    /**
     * Each field holds the binding for one injected field of OperationFactory. All stay null until
     * attach runs, so calling get or injectMembers before linking would throw a
     * NullPointerException.
     */
    private Binding<ObjectGraph> _applicationGraph;
    private Binding<DpsDownloadManager> _downloadManager;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<StreamFactory> _streamFactory;
    private Binding<ArticleXmlReader> _articleXmlReader;
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<ArticleManifestXmlReader> _manifestXmlReader;
    private Binding<ManifestJsonReader> _manifestJsonReader;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SettingsService> _settingsService;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<SearchEvents> _searchEvents;
    private Binding<CollectionEvents> _collectionEvents;

    public OperationFactory$$InjectAdapter() {
        super("com.quaroria.jones.operation.OperationFactory",
                "members/com.quaroria.jones.operation.OperationFactory", true, OperationFactory.class);
    }

    /**
     * Used internally to link bindings/providers together
     */
    @Override
    public void attach(Linker linker) {
        // Each request uses the dependency's fully qualified class name as its key and names
        // OperationFactory as the requester, so a missing binding is reported against it. It loads
        // through this adapter's class loader. The cast is unchecked, so the key string and the
        // field's type must name the same class.
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class,
                getClass().getClassLoader());
        _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.quaroria.jones.downloadmanager.DpsDownloadManager",
                OperationFactory.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.quaroria.jones.utils.concurrent.ThreadUtils",
                OperationFactory.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.quaroria.jones.utils.FileUtils",
                OperationFactory.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.quaroria.jones.utils.DeviceUtils",
                OperationFactory.class, getClass().getClassLoader());
        _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.quaroria.jones.utils.factories.StreamFactory",
                OperationFactory.class, getClass().getClassLoader());
        _articleXmlReader = (Binding<ArticleXmlReader>) linker.requestBinding("com.quaroria.jones.articlemodel.parser.ArticleXmlReader",
                OperationFactory.class, getClass().getClassLoader());
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.quaroria.jones.articlemodel.parser.FolioXmlReader",
                OperationFactory.class, getClass().getClassLoader());
        _manifestXmlReader = (Binding<ArticleManifestXmlReader>) linker.requestBinding("com.quaroria.jones.articlemodel.parser.ArticleManifestXmlReader",
                OperationFactory.class, getClass().getClassLoader());
        _manifestJsonReader = (Binding<ManifestJsonReader>) linker.requestBinding("com.quaroria.jones.articlemodel.parser.ManifestJsonReader",
                OperationFactory.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.quaroria.jones.utils.concurrent.BackgroundExecutor",
                OperationFactory.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.quaroria.jones.configuration.SettingsService",
                OperationFactory.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.quaroria.jones.utils.DatabaseUtils",
                OperationFactory.class, getClass().getClassLoader());
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.quaroria.jones.collectionview.controller.ArticleViewUtils",
                OperationFactory.class, getClass().getClassLoader());
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.quaroria.jones.signal.SignalFactory",
                OperationFactory.class, getClass().getClassLoader());
        _searchEvents = (Binding<SearchEvents>) linker.requestBinding("com.quaroria.jones.analytics.SearchEvents",
                OperationFactory.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.quaroria.jones.analytics.CollectionEvents",
                OperationFactory.class, getClass().getClassLoader());
    }

    /**
     * All seventeen bindings go into the members set and none into the get set. The factory's
     * constructor takes no arguments, so every dependency arrives through a field rather than
     * through construction.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_applicationGraph);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_articleXmlReader);
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_manifestXmlReader);
        injectMembersBindings.add(_manifestJsonReader);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_searchEvents);
        injectMembersBindings.add(_collectionEvents);
    }

    /**
     * Get the corresponding object, injected
     */
    @Override
    public OperationFactory get() {
        // Construction and injection are separate steps. The no-argument constructor leaves every
        // field null, so the factory is complete only once injectMembers has returned.
        OperationFactory result = new OperationFactory();
        injectMembers(result);
        return result;
    }

    /**
     * Set values on the fields in the target object
     */
    @Override
    public void injectMembers(OperationFactory object) {
        // Each binding's get is called at injection time, so the factory receives whatever
        // instance the binding yields at that moment. The ObjectGraph itself is one of the
        // injected values, and the factory later uses it to inject every operation it creates.
        object._applicationGraph = _applicationGraph.get();
        object._downloadManager = _downloadManager.get();
        object._threadUtils = _threadUtils.get();
        object._fileUtils = _fileUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._streamFactory = _streamFactory.get();
        object._articleXmlReader = _articleXmlReader.get();
        object._folioXmlReader = _folioXmlReader.get();
        object._manifestXmlReader = _manifestXmlReader.get();
        object._manifestJsonReader = _manifestJsonReader.get();
        object._executor = _executor.get();
        object._settingsService = _settingsService.get();
        object._databaseUtils = _databaseUtils.get();
        object._articleViewUtils = _articleViewUtils.get();
        object._signalFactory = _signalFactory.get();
        object._searchEvents = _searchEvents.get();
        object._collectionEvents = _collectionEvents.get();
    }
}
