/*
 * Declares the Dagger 1 module that wires application-wide dependencies. Its annotation lists
 * every class the graph may inject members into and every class whose static fields it fills, and
 * its provider methods supply the bindings those classes ask for. The contextual bindings
 * (Application, MainApplication, Context, ObjectGraph, Resources) all come from the
 * MainApplication given to the constructor, so the module must be built with that instance for
 * them to work. The remaining bindings are graph-wide singletons: a database helper created by
 * OrmLite and then injected through the application graph, a shared HTTP client, scheduled
 * executor, JSON factory, connectivity manager, and a purchasing service chosen by marketplace.
 * AuthenticationProvider is an alias that resolves to whatever EntitlementService the graph
 * supplies.
 */
package com.quaroria.jones;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.quaroria.jones.analytics.AnalyticsAppEvents;
import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.BannerEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.analytics.OverlayTracker;
import com.quaroria.jones.analytics.SearchEvents;
import com.quaroria.jones.analytics.VideoOverlayTracker;
import com.quaroria.jones.analytics.metrics.ReferralMetrics;
import com.quaroria.jones.articlemodel.parser.ArticleManifestXmlReader;
import com.quaroria.jones.articlemodel.parser.ArticleXmlReader;
import com.quaroria.jones.articlemodel.parser.FolioXmlReader;
import com.quaroria.jones.articlemodel.parser.ManifestJsonParser;
import com.quaroria.jones.articlemodel.parser.ManifestJsonReader;
import com.quaroria.jones.auth.AuthProgressDialogFactory;
import com.quaroria.jones.auth.AuthenticationHandler;
import com.quaroria.jones.auth.AuthenticationHandlerFactory;
import com.quaroria.jones.auth.AuthenticationProvider;
import com.quaroria.jones.auth.NativeAuthenticationFragment;
import com.quaroria.jones.auth.WebViewAuthenticationFragment;
import com.quaroria.jones.browseview.view.BrowseView;
import com.quaroria.jones.browseview.view.CardView;
import com.quaroria.jones.browseview.view.UpdatePill;
import com.quaroria.jones.collectionview.CollectionActivity;
import com.quaroria.jones.collectionview.CollectionFragment;
import com.quaroria.jones.collectionview.controller.ArticleViewController;
import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.collectionview.controller.BrowseViewController;
import com.quaroria.jones.collectionview.controller.CollectionViewController;
import com.quaroria.jones.collectionview.controller.CollectionViewUtils;
import com.quaroria.jones.collectionview.controller.FixedLayoutArticleContentViewController;
import com.quaroria.jones.collectionview.controller.HtmlArticleContentViewController;
import com.quaroria.jones.collectionview.controller.NavigationController;
import com.quaroria.jones.collectionview.controller.PdfFitWidthArticleContentViewController;
import com.quaroria.jones.collectionview.controller.ViewControllerFactory;
import com.quaroria.jones.collectionview.drawer.DrawerItemHolder;
import com.quaroria.jones.collectionview.drawer.DrawerView;
import com.quaroria.jones.collectionview.gesture.DpsGestureDetector;
import com.quaroria.jones.collectionview.gesture.DpsGestureListener;
import com.quaroria.jones.collectionview.model.VideoOverlayViewModel;
import com.quaroria.jones.collectionview.paywall.MeteringDwellManager;
import com.quaroria.jones.collectionview.paywall.PaywallDialogFragment;
import com.quaroria.jones.collectionview.pinning.PinCollectionDialogFragment;
import com.quaroria.jones.collectionview.pinning.PinManager;
import com.quaroria.jones.collectionview.pinning.PinNotificationService;
import com.quaroria.jones.collectionview.pinning.PinUtils;
import com.quaroria.jones.collectionview.view.InvalidateLifecycleButton;
import com.quaroria.jones.collectionview.view.OperationProgressBar;
import com.quaroria.jones.collectionview.view.OperationProgressWheel;
import com.quaroria.jones.collectionview.view.SplashScreenView;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.content.AssetView;
import com.quaroria.jones.content.ContentFactory;
import com.quaroria.jones.content.CrossfadeView;
import com.quaroria.jones.content.HtmlAssetView;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.MemoryManager;
import com.quaroria.jones.content.PdfAssetView;
import com.quaroria.jones.content.RendererFactory;
import com.quaroria.jones.content.ScrollView2D;
import com.quaroria.jones.content.delegates.ContentLifecycleDelegateFactory;
import com.quaroria.jones.content.overlays.AnimatorSetFactory;
import com.quaroria.jones.content.overlays.BackgroundAudioService;
import com.quaroria.jones.content.overlays.ButtonOverlayView;
import com.quaroria.jones.content.overlays.CrossfadeOverlayView;
import com.quaroria.jones.content.overlays.CustomVideoControls;
import com.quaroria.jones.content.overlays.CustomVideoView;
import com.quaroria.jones.content.overlays.FullscreenCustomVideoControls;
import com.quaroria.jones.content.overlays.FullscreenVideoActivity;
import com.quaroria.jones.content.overlays.ImageOverlayView;
import com.quaroria.jones.content.overlays.ImagePanOverlayView;
import com.quaroria.jones.content.overlays.ImageSequenceOverlayView;
import com.quaroria.jones.content.overlays.MultiStateOverlayView;
import com.quaroria.jones.content.overlays.ScrollableFrameOverlayView;
import com.quaroria.jones.content.overlays.SlideshowAnimator;
import com.quaroria.jones.content.overlays.VideoOverlayView;
import com.quaroria.jones.content.overlays.binding.BindingsFactory;
import com.quaroria.jones.content.overlays.binding.OverlayActionTasks;
import com.quaroria.jones.content.overlays.binding.OverlayBindingActionService;
import com.quaroria.jones.content.overlays.web.WebOverlayView;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadRunnable;
import com.quaroria.jones.downloadmanager.DpsDownloadRunnableFactory;
import com.quaroria.jones.entitlement.Entitlement;
import com.quaroria.jones.entitlement.EntitlementParser;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.extensibility.context.CQMContext;
import com.quaroria.jones.extensibility.user.CQMUser;
import com.quaroria.jones.glide.DpsContentElementFetcher;
import com.quaroria.jones.glide.DpsOkHttpFetcher;
import com.quaroria.jones.glide.DpsSafeKeyGenerator;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.image.BitmapPool;
import com.quaroria.jones.library.settings.SettingsActivity;
import com.quaroria.jones.library.settings.SettingsFragment;
import com.quaroria.jones.library.settings.StorageSelectorFragment;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.CardMatrix;
import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionChunks;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.DistilledCardTemplate;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.FilteredCollectionData;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.model.PagedChunk;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.enums.Marketplace;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.joins.LayoutCardTemplate;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.preflight.MasterAccount;
import com.quaroria.jones.model.preflight.PreflightPublication;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationManager;
import com.quaroria.jones.operation.PersistenceUtils;
import com.quaroria.jones.operation.PurchaseOperation;
import com.quaroria.jones.operation.RefreshEntitlementsOperation;
import com.quaroria.jones.operation.RefreshOffersOperation;
import com.quaroria.jones.operation.SignInOperation;
import com.quaroria.jones.operation.SignOutOperation;
import com.quaroria.jones.operation.VersionedEntityMimeTypes;
import com.quaroria.jones.operation.article.ApplicationDownloadManager;
import com.quaroria.jones.operation.article.ArticleDownloadAndParseOperation;
import com.quaroria.jones.operation.article.ArticleDownloadAndParseOperationBucket;
import com.quaroria.jones.operation.article.ArticleDownloadAndParseOperationList;
import com.quaroria.jones.operation.article.ArticleSharedResourcesDownloadOperationList;
import com.quaroria.jones.operation.article.ArticleUpdateAndDownloadOperationList;
import com.quaroria.jones.operation.article.ArticleUpdateOperationList;
import com.quaroria.jones.operation.article.CollectionDownloadManager;
import com.quaroria.jones.operation.article.ManifestJsonDownloadOperation;
import com.quaroria.jones.operation.article.ManifestJsonParseOperation;
import com.quaroria.jones.operation.article.ManifestXmlDownloadOperation;
import com.quaroria.jones.operation.article.ManifestXmlParseOperation;
import com.quaroria.jones.operation.article.RefreshProductIdsOperation;
import com.quaroria.jones.operation.article.SetArticleSharedResourcesOperation;
import com.quaroria.jones.operation.article.SharedResourceDownloadOperation;
import com.quaroria.jones.operation.article.SharedResourceDownloadOperationList;
import com.quaroria.jones.operation.article.SharedResourceJsonDownloadOperation;
import com.quaroria.jones.operation.article.SharedResourceJsonParseOperation;
import com.quaroria.jones.operation.article.SharedResourcesDownloadOperationBucket;
import com.quaroria.jones.operation.collection.CollectionElementsDownloadOperationBucket;
import com.quaroria.jones.operation.collection.CollectionLoadElementsOperation;
import com.quaroria.jones.operation.collection.CollectionLoadMoreElementsOperation;
import com.quaroria.jones.operation.helpers.CollectionDependencyHelper;
import com.quaroria.jones.operation.pinning.ClearPinFlagsOperation;
import com.quaroria.jones.operation.pinning.PinCollectionArticlesOperation;
import com.quaroria.jones.operation.pinning.PinCollectionBrowsePageOperation;
import com.quaroria.jones.operation.pinning.PinCollectionOperationList;
import com.quaroria.jones.operation.pinning.PinCollectionPagedChunksOperation;
import com.quaroria.jones.operation.pinning.SetPinInProgressOperation;
import com.quaroria.jones.operation.pinning.SetPinnedOperation;
import com.quaroria.jones.operation.pinning.SetPinnedWithErrorOperation;
import com.quaroria.jones.operation.pinning.UnpinCollectionOperation;
import com.quaroria.jones.operation.prefetch.PrefetchCardOperationList;
import com.quaroria.jones.operation.prefetch.PrefetchManager;
import com.quaroria.jones.operation.purge.ArticlePurgeOperation;
import com.quaroria.jones.operation.purge.CollectionPurgeOperation;
import com.quaroria.jones.operation.purge.PurgeManager;
import com.quaroria.jones.operation.purge.SharedResourcePurgeOperation;
import com.quaroria.jones.operation.purge.UpdateAccessedTimeOperation;
import com.quaroria.jones.operation.refresh.CollectionRefreshOperation;
import com.quaroria.jones.operation.refresh.EntityRefreshOperation;
import com.quaroria.jones.operation.refresh.LayoutRefreshOperation;
import com.quaroria.jones.operation.refresh.SearchRefreshOperation;
import com.quaroria.jones.operation.update.CollectionUpdateCheckOperation;
import com.quaroria.jones.operation.update.CollectionVisibilityCheckOperation;
import com.quaroria.jones.operation.update.EntityUpdateCheckOperation;
import com.quaroria.jones.operation.update.PublicationUpdateCheckOperation;
import com.quaroria.jones.pdf.MuPdfLibrary;
import com.quaroria.jones.pdf.PdfManager;
import com.quaroria.jones.persistence.ApplicationOpenHelper;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.UpgradeHelper;
import com.quaroria.jones.placeholder.SdcardBrowserFragment;
import com.quaroria.jones.placeholder.TestDpsDownloadTaskFragment;
import com.quaroria.jones.placeholder.TestSettingsFragment;
import com.quaroria.jones.placeholder.peekaboo.PeekabooManager;
import com.quaroria.jones.preflightview.PreflightDrawerActivity;
import com.quaroria.jones.preflightview.PreflightLoginActivity;
import com.quaroria.jones.preflightview.PreflightModel;
import com.quaroria.jones.preflightview.PreflightProfileActivity;
import com.quaroria.jones.preflightview.PreflightProjectsAdapter;
import com.quaroria.jones.preflightview.PreflightProjectsFragment;
import com.quaroria.jones.proofing.ProofingService;
import com.quaroria.jones.proofing.ProofingUtils;
import com.quaroria.jones.purchasing.GooglePurchasingService;
import com.quaroria.jones.purchasing.PurchasingService;
import com.quaroria.jones.push.DpsGcmListenerService;
import com.quaroria.jones.push.PushService;
import com.quaroria.jones.push.RegistrationIntentService;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.signal.collection.SignalingArrayList;
import com.quaroria.jones.signal.collection.SignalingHashMap;
import com.quaroria.jones.socialshare.SocialShareService;
import com.quaroria.jones.utils.ActivityLifecycleService;
import com.quaroria.jones.utils.AlertUtils;
import com.quaroria.jones.utils.AmasParser;
import com.quaroria.jones.utils.ArticlesJsonParser;
import com.quaroria.jones.utils.BackdoorUtils;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.DatabaseUtils;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.DownloadAndParseArticlesJsonOperation;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.ExceptionUtils;
import com.quaroria.jones.utils.ExtensibilityUtils;
import com.quaroria.jones.utils.ExternalIntentHandler;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.FontUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.MediaUtils;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.NotificationHelper;
import com.quaroria.jones.utils.PdfUtils;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.SharedPreferencesFactory;
import com.quaroria.jones.utils.SharedResourceUtils;
import com.quaroria.jones.utils.StorageLocation;
import com.quaroria.jones.utils.StorageLocationFactory;
import com.quaroria.jones.utils.StorageUtils;
import com.quaroria.jones.utils.TimeUtils;
import com.quaroria.jones.utils.UriUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.NetworkExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.quaroria.jones.utils.factories.ScrollerFactory;
import com.quaroria.jones.utils.factories.StreamFactory;
import com.quaroria.jones.utils.factories.ViewFactory;
import com.quaroria.jones.web.WebViewUtils;
import com.quaroria.jones.webview.DpsCordovaWebViewFactory;
import com.quaroria.jones.webview.DpsPluginJSInterceptor;
import com.quaroria.jones.webview.DpsSystemWebView;
import com.quaroria.jones.webview.DpsSystemWebViewClient;
import com.quaroria.jones.webview.DpsWebViewGestureListener;
import com.quaroria.jones.webview.DpsWebViewJavascriptInterface;
import com.quaroria.jones.webview.InAppBrowserClient;
import com.quaroria.jones.webview.InAppBrowserFragment;
import com.quaroria.jones.webview.JavascriptEventToViewerGesture;
import com.quaroria.jones.webview.JupiterHtmlContract;
import com.fasterxml.jackson.core.JsonFactory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.okhttp.OkHttpClient;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

@dagger.Module(
        library = true,
        // IMPORTANT: Any classes that request injection of its dependencies
        // must be listed here for graph validation, if they are not already specified in a Module entry level
        injects = {
                // Utils
                ActivityLifecycleService.class,
                AlertUtils.class,
                AmasParser.class,
                AnalyticsAppEvents.class,
                AnalyticsTracker.class,
                ApplicationDownloadManager.class,
                ApplicationOpenHelper.class,

                // Model
                Article.class,

                // Operations
                ArticleDownloadAndParseOperationBucket.class,
                ArticleDownloadAndParseOperationList.class,
                ArticleSharedResource.class,
                ArticleSharedResourcesDownloadOperationList.class,

                // Analytics
                ArticleEvents.class,

                // Operations
                ArticleDownloadAndParseOperation.class,

                // Utils
                ArticlesJsonParser.class,

                // Parser
                ArticleManifestXmlReader.class,

                // Purge
                ArticlePurgeOperation.class,

                // Operations
                ArticleUpdateAndDownloadOperationList.class,
                ArticleUpdateOperationList.class,

                // Controller
                ArticleViewController.class,
                ArticleViewUtils.class,

                // Parser
                ArticleXmlReader.class,
                AssetView.class,

                // Auth
                NativeAuthenticationFragment.class,
                AuthenticationHandler.class,
                AuthenticationHandlerFactory.class,
                AuthProgressDialogFactory.class,

                // Utils
                BackdoorUtils.class,
                BackgroundAudioService.class,
                BackgroundExecutor.class,

                // Model
                Banner.class,

                // Analytics
                BannerEvents.class,

                // Overlays
                BindingsFactory.class,

                // Image
                BitmapFactory.class,
                BitmapPool.class,

                // Utils
                BitmapUtils.class,

                // View
                BrowseView.class,
                BrowseViewController.class,

                // Overlays
                ButtonOverlayView.class,

                // Model
                CardTemplate.class,

                // Browse
                CardView.class,

                // Operations
                ClearPinFlagsOperation.class,
                Collection.class,
                CollectionActivity.class,
                CollectionChunks.class,
                CollectionDependencyHelper.class,
                CollectionDownloadManager.class,
                CollectionElement.class,
                CollectionElementsDownloadOperationBucket.class,

                // Analytics
                CollectionEvents.class,

                // View
                CollectionFragment.class,

                // Operations/Tasks
                CollectionLoadElementsOperation.class,
                CollectionLoadMoreElementsOperation.class,
                CollectionUpdateCheckOperation.class,
                CollectionVisibilityCheckOperation.class,
                CollectionPurgeOperation.class,
                CollectionRefreshOperation.class,

                // Controller
                CollectionViewController.class,
                CollectionViewUtils.class,

                // Model
                ContentElement.class,

                // Content
                ContentFactory.class,
                ContentLifecycleDelegateFactory.class,

                // Extensibility
                CQMContext.class,
                CQMUser.class,

                // Operations
                SetArticleSharedResourcesOperation.class,

                // Overlays
                CrossfadeOverlayView.class,
                CrossfadeView.class,
                CustomVideoControls.class,
                CustomVideoView.class,

                // Utils
                DatabaseUtils.class,
                DeviceUtils.class,
                DownloadAndParseArticlesJsonOperation.class,

                // Glide
                DpsContentElementFetcher.class,

                // WebView
                DpsCordovaWebViewFactory.class,

                // Downloads
                DpsDownloadManager.class,
                DpsDownloadRunnable.class,
                DpsDownloadRunnableFactory.class,

                // Push
                DpsGcmListenerService.class,

                // View
                DpsGestureDetector.class,
                DpsGestureListener.class,
                DpsOkHttpFetcher.class,

                // WebView
                DpsPluginJSInterceptor.class,

                // Glide
                DpsSafeKeyGenerator.class,

                // WebView
                DpsSystemWebView.class,
                DpsSystemWebViewClient.class,
                DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class,

                // Drawer
                DrawerItemHolder.class,
                DrawerView.class,

                // Entitlements
                Entitlement.class,
                EntitlementParser.class,
                EntitlementService.class,
                Entity.class,
                EntityDeliveryServiceParser.class,
                EntityFactory.class,
                EntityRefreshOperation.class,
                EntityUpdateCheckOperation.class,

                // Utils
                ExtensibilityUtils.class,
                ExternalIntentHandler.class,
                FileUtils.class,

                // Model
                FilteredCollection.class,

                // View
                FixedLayoutArticleContentViewController.class,

                // Utils
                ExceptionUtils.class,

                // Parser
                FolioXmlReader.class,

                // Utils
                FontUtils.class,

                // Overlays
                FullscreenCustomVideoControls.class,

                // Content
                FullscreenVideoActivity.class,
                HtmlArticleContentViewController.class,
                HtmlAssetView.class,

                // Utils
                HttpUtils.class,

                // Overlays
                ImageOverlayView.class,
                ImagePanOverlayView.class,
                ImageSequenceOverlayView.class,

                // WebView
                InAppBrowserClient.class,
                InAppBrowserFragment.class,

                // View
                InvalidateLifecycleButton.class,

                // WebView
                JavascriptEventToViewerGesture.class,
                JupiterHtmlContract.class,

                // Model
                Layout.class,
                LayoutCardTemplate.class,
                LayoutRefreshOperation.class,

                // Logging
                LoggingService.class,

                // Operations
                ManifestJsonDownloadOperation.class,

                // Parsers
                ManifestJsonReader.class,
                ManifestJsonParser.class,

                ManifestJsonParseOperation.class,
                ManifestXmlDownloadOperation.class,

                ManifestXmlParseOperation.class,

                // Model
                MasterAccount.class,

                // Content
                MediaPlaybackManager.class,

                // Utils
                MediaUtils.class,

                // Content
                MemoryManager.class,

                // Paywall
                MeteringDwellManager.class,
                ModelObjectCache.class,

                // Overlays
                MultiStateOverlayView.class,

                // Controller
                NavigationController.class,

                // Utils
                NetworkExecutor.class,
                NetworkUtils.class,
                NotificationHelper.class,

                // Operations
                OperationFactory.class,
                OperationManager.class,

                // View
                OperationProgressBar.class,
                OperationProgressWheel.class,

                // Overlays
                OverlayActionTasks.OpenLinkActionTask.class,
                OverlayActionTasks.ParallelActionTask.class,
                OverlayBindingActionService.class,

                // Analytics
                OverlayTracker.class,

                // Model
                PagedChunk.class,

                // Paywall
                PaywallDialogFragment.class,


                PdfAssetView.class,
                PdfFitWidthArticleContentViewController.class,
                PdfManager.class,
                PeekabooManager.class,
                PersistenceManager.class,

                // Operations
                PersistenceUtils.class,
                PinCollectionArticlesOperation.class,
                PinCollectionBrowsePageOperation.class,
                PinCollectionPagedChunksOperation.class,

                // View
                PinCollectionDialogFragment.class,

                // Operations
                PinCollectionOperationList.class,

                // Pinning
                PinManager.class,
                PinNotificationService.class,
                PinUtils.class,

                // Utils
                PreferencesService.class,

                // Prefetching
                PrefetchCardOperationList.class,
                PrefetchManager.class,

                // Preflight
                PreflightLoginActivity.class,
                PreflightDrawerActivity.class,
                PreflightModel.class,
                PreflightProfileActivity.class,
                PreflightProjectsAdapter.class,
                PreflightProjectsFragment.class,

                // Model
                PreflightPublication.class,

                // Utils
                ProofingService.class,
                ProofingUtils.class,

                // Model
                Publication.class,

                // Operations
                PublicationUpdateCheckOperation.class,
                PurchaseOperation.class,

                // Purging
                PurgeManager.class,

                // Push
                PushService.class,

                // Operations
                RefreshEntitlementsOperation.class,
                RefreshOffersOperation.class,
                RefreshProductIdsOperation.class,

                // Push
                RegistrationIntentService.class,

                // Content
                RendererFactory.class,
                FilteredCollectionData.class,

                // Overlays
                ScrollableFrameOverlayView.class,

                ScrollerFactory.class,
                ScrollView2D.class,

                SdcardBrowserFragment.class,

                // Analytics
                SearchEvents.class,
                SearchRefreshOperation.class,

                // Operations
                SetPinInProgressOperation.class,
                SetPinnedOperation.class,
                SetPinnedWithErrorOperation.class,

                // Settings
                SettingsActivity.class,
                SettingsFragment.class,
                SettingsService.class,

                // Utils
                SharedPreferencesFactory.class,

                // Model
                SharedResource.class,
                SharedResourceJsonDownloadOperation.class,
                SharedResourceJsonParseOperation.class,
                SharedResourceDownloadOperation.class,
                SharedResourcesDownloadOperationBucket.class,
                SharedResourceDownloadOperationList.class,
                SharedResourcePurgeOperation.class,

                // Utils
                SharedResourceUtils.class,

                // Signal
                SignalFactory.class,

                // Operations
                SignInOperation.class,
                SignOutOperation.class,

                // Utils
                SocialShareService.class,
                SplashScreenView.class,
                StorageLocation.class,
                StorageLocationFactory.class,
                StorageSelectorFragment.class,
                StorageUtils.class,
                SlideshowAnimator.class,
                StreamFactory.class,
                TestDpsDownloadTaskFragment.class,
                TestSettingsFragment.class,
                ThreadUtils.class,
                TimeUtils.class,
                UnpinCollectionOperation.class,
                UnversionedReference.class,
                UpdateAccessedTimeOperation.class,
                UpdatePill.class,
                UpgradeHelper.class,
                VersionedEntityMimeTypes.class,

                // Analytics
                VideoOverlayTracker.class,

                // Overlays
                VideoOverlayView.class,

                VideoOverlayViewModel.class,

                // Controller
                ViewControllerFactory.class,

                // Utils
                ViewFactory.class,

                //WebView
                WebViewAuthenticationFragment.class,
                WebOverlayView.class,

                // Utils
                WebViewUtils.class

        },
        staticInjections = {
                ARApp.class,

                // Model
                Article.class,
                ArticleSharedResource.class,
                Banner.class,
                CardMatrix.class,
                CardTemplate.class,
                Collection.class,
                CollectionChunks.class,
                CollectionElement.class,

                // Controller
                CollectionViewUtils.class,

                // Model
                ContentElement.class,
                DistilledCardTemplate.class,
                Entitlement.class,
                Layout.class,
                LayoutCardTemplate.class,
                MasterAccount.class,

                // PDF
                MuPdfLibrary.class,

                // Model
                PagedChunk.class,

                // Utils
                PdfUtils.class,

                // Pinning
                PinNotificationService.class,

                // Model
                PreflightPublication.class,

                // Preflight
                PreflightModel.class,

                // Utils
                ProofingService.class,

                // Model
                Publication.class,
                FilteredCollectionData.class,
                SharedResource.class,

                // Signal collections
                SignalingHashMap.class,
                SignalingArrayList.class,

                // Model
                UnversionedReference.class,

                // Utils
                UriUtils.class
        }
)
public class ApplicationModule {

    //region IMPLEMENTATION
    private MainApplication _app;

    // Keeps the application so the contextual providers below can hand it out under several types;
    // the database helper provider also reads the application graph through it.
    public ApplicationModule(MainApplication app) {
        // Every contextual binding and the database helper provider read this field, so it must be
        // set before the graph resolves any of them.
        _app = app;
    }

    // Leaves _app null. A module built this way returns null for Application, MainApplication and
    // Context, and the providers that call methods on _app (graph, resources, database helper)
    // would throw NullPointerException when resolved.
    public ApplicationModule() {}
    //endregion

    //region CONTEXTUAL DEPENDENCIES
    @Provides
    Application provideApplication() {
        // Returns the same field as the MainApplication and Context providers, so all three
        // bindings share one object even though none is marked @Singleton. The Application binding
        // is the entry point for any class that only needs the platform Application type.
        return _app;
    }

    // Unscoped, but because it always returns the stored field, every request for MainApplication
    // yields the instance passed to the constructor, which lets injected classes reach
    // application-specific methods such as getApplicationGraph.
    @Provides
    MainApplication provideMainApplication() {
        // Same object as the Application and Context bindings; no new instance is created per
        // request.
        return _app;
    }

    // Binds Context to the application object rather than to any Activity, so classes that inject
    // a Context get one that lives as long as the process and does not hold a screen alive.
    @Provides
    Context provideContext() {
        // Returns the application itself; classes needing a themed or activity context must obtain
        // it some other way because this binding never supplies one.
        return _app;
    }

    // Exposes the application's own ObjectGraph so injected classes can call inject on objects
    // they create themselves. It is unscoped, so each request calls getApplicationGraph again and
    // returns whatever the application currently holds.
    @Provides
    ObjectGraph provideGraph() { return _app.getApplicationGraph(); }

    // Unscoped, so getResources is called on each request; callers see the application's current
    // resources and configuration rather than a cached copy.
    @Provides
    Resources provideResources() { return _app.getResources(); }
    //endregion

    //region DEPENDENCIES
    @Provides @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context appContext) {
        // Registers the helper class with OrmLite before the helper is fetched; OpenHelperManager
        // uses this registration so later getHelper calls without an explicit class resolve to
        // ApplicationOpenHelper. The order matters: the registration has to happen before any
        // other code asks OrmLite for a helper.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // OrmLite creates the helper reflectively and keeps a process-wide instance with a usage
        // count, so Dagger never constructs it and cannot inject its fields on its own. Because
        // this provider is @Singleton, the graph fetches it once and reuses that reference.
        ApplicationOpenHelper appHelper = OpenHelperManager.getHelper(appContext, ApplicationOpenHelper.class);
        // Fills the helper's @Inject fields after OrmLite has built it. This works only because
        // ApplicationOpenHelper is in the injects list above; it also requires _app to already
        // hold its graph when this binding is first resolved.
        _app.getApplicationGraph().inject(appHelper);
        // The returned helper is the OrmLite-managed instance, so any release through
        // OpenHelperManager affects the same object the graph hands out.
        return appHelper;
    }
    //endregion

    //region UTILS
    @Provides @Singleton
    AnimatorSetFactory provideAnimatorSetFactory() {
        // No dependencies; @Singleton means one factory per graph, shared by all overlay code that
        // injects it.
        return new AnimatorSetFactory();
    }
    //endregion

    //region NETWORK
    /**
     * Provide instances of the ConnectivityManager to be used throughout the application.
     *
     * @return ConnectivityManager
     */
    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // Uses the static MainApplication.getAppContext() rather than the _app field, so this
        // binding does not depend on which constructor built the module. getSystemService returns
        // a general Object, hence the cast; @Singleton keeps the first result for the life of the
        // graph.
        return (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // Singleton, so every class injecting ReferralMetrics shares one instance and therefore one
    // set of recorded metrics.
    @Provides @Singleton
    ReferralMetrics provideReferralMetrics() {
        // Constructed with no arguments; anything ReferralMetrics needs from the graph must come
        // from its own injection, since this provider passes nothing in.
        return new ReferralMetrics();
    }

    /**
     * Provides an instance of a new scheduled executor to be used throughout the application.
     *
     * @return ScheduledExecutorService
     */
    @Provides @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // Creates a scheduled pool with six core threads whose names come from the named factory,
        // letting them be told apart in thread dumps. A ScheduledThreadPoolExecutor keeps its core
        // size fixed and queues excess work, so a seventh concurrent task waits until one of the
        // six threads is free. Being @Singleton, the whole graph shares this pool; nothing here
        // shuts it down.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }

    /**
     * Provides an instance of a new OkHttpClient to be used throughout the application.
     *
     * @return OkHttpClient
     */
    @Provides @Singleton
    OkHttpClient provideHttpClient() {
        // A plain client with OkHttp defaults; no timeouts, interceptors or cache are configured
        // here. Because the provider is @Singleton, every injected user shares this client and
        // with it its connection pool.
        OkHttpClient httpClient = new OkHttpClient();

        // Any per-call settings must be applied by callers, since the shared instance returned
        // here carries only defaults.
        return httpClient;
    }
    //endregion

    //region AUTH
    @Provides @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        // Aliases AuthenticationProvider to the EntitlementService binding. Since this method is
        // @Singleton, the first EntitlementService instance it receives is cached, and every later
        // AuthenticationProvider request returns that same object.
        return entitlementService;
    }
    //endregion

    //region PARSE
    /**
     * Provide an instance of the default Jackson Factory to be used for parsing JSON.
     *
     * @return JsonFactory
     */
    @Provides @Singleton
    JsonFactory provideJsonFactory() {
        // Jackson's JsonFactory is reusable and thread-safe once configured, so one shared
        // instance serves every parser in the graph instead of each creating its own.
        return new JsonFactory();
    }
    //endregion

    //region PURCHASING
    /**
     * Provides the appropriate purchasing service based on the current installation Marketplace.
     *
     * @param settingsService
     *        The service for accessing application settings.
     * @return PurchasingService, or null when the Marketplace is not Google
     */
    @Provides @Singleton
    PurchasingService providePurchasingService(SettingsService settingsService) {
        // Starts as null and stays null unless the marketplace check below matches; callers of the
        // PurchasingService binding must handle a null value.
        PurchasingService _service = null;

        // The marketplace is read from settings when this binding is first resolved, so the choice
        // of service reflects the settings at that moment.
        Marketplace marketplace = settingsService.getMarketplace();

        // Only GOOGLE produces a service. For example, a GOOGLE install gets a
        // GooglePurchasingService, while any other Marketplace value, or a null marketplace, skips
        // this branch and the method returns null.
        if (marketplace == Marketplace.GOOGLE) {
            // Constructed directly rather than through the graph, so any @Inject fields of
            // GooglePurchasingService are not filled by this provider.
            _service = new GooglePurchasingService();
        }

        // Either the Google service or null, depending on the marketplace read above; no other
        // PurchasingService implementation is ever returned from here.
        return _service;
    }
    //endregion
}
