/*
 * Turns an article's overlay model into the view that shows it. The choice depends on the
 * overlay's runtime type, and each view gets the injected services it needs. Image overlays may be
 * built from several layered image views inside a crossfade view. Hyperlink overlays are rebuilt
 * as button overlays with a click binding that opens the link, then go through the button path.
 * The same factory instance is handed to multi-state views and to StateView. It also gives out
 * audio notification helpers.
 */
package com.quaroria.jones.content.overlays;

import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.articlemodel.Asset;
import com.quaroria.jones.articlemodel.AudioOverlay;
import com.quaroria.jones.articlemodel.ButtonOverlay;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.HyperlinkOverlay;
import com.quaroria.jones.articlemodel.ImageOverlay;
import com.quaroria.jones.articlemodel.ImagePanOverlay;
import com.quaroria.jones.articlemodel.ImageSequenceOverlay;
import com.quaroria.jones.articlemodel.MultiStateOverlay;
import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.articlemodel.OpenLinkAction;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.PdfAsset;
import com.quaroria.jones.articlemodel.RasterAsset;
import com.quaroria.jones.articlemodel.ScrollableFrameOverlay;
import com.quaroria.jones.articlemodel.VideoOverlay;
import com.quaroria.jones.articlemodel.WebviewOverlay;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.ArticleViewUtils;
import com.quaroria.jones.collectionview.model.VideoOverlayViewModel;
import com.quaroria.jones.content.LoadPriority;
import com.quaroria.jones.content.MediaPlaybackManager;
import com.quaroria.jones.content.RendererFactory;
import com.quaroria.jones.content.overlays.web.WebOverlayView;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.image.BitmapFactory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.BitmapUtils;
import com.quaroria.jones.utils.MediaUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OverlayFactory {

	/**
	 * Tests the overlay with instanceof in a fixed order, and the first match wins. If one model
	 * class extended another, the earlier branch would handle it. Image and hyperlink overlays can
	 * also come back null from their helpers, so callers must handle a null view.
	 */
	public IOverlayView contentForOverlay(CollectionContext context, 
											CollectionElement collectionElement, 
											Article article, 
											Overlay overlay, 
											float encodePixelsPerPoint,
											IOverlayDataStore dataStore) {
		if (overlay instanceof ImageOverlay) {
			return contentForImageOverlay(context, collectionElement, article, (ImageOverlay) overlay, encodePixelsPerPoint);
		}
		else if (overlay instanceof HyperlinkOverlay) {
			return contentForHyperlinkOverlay(context, collectionElement, article, (HyperlinkOverlay) overlay, dataStore);
		}
		else if (overlay instanceof MultiStateOverlay) {
			// The multi-state view receives this factory itself, a new slideshow task factory and
			// the signal and thread services.
			SignalFactory signalFactory = _signalFactory;
			return new MultiStateOverlayView(context, collectionElement, article, (MultiStateOverlay) overlay, dataStore,
												this, new MultiStateOverlayView.PlaySlideshowTaskFactory(), signalFactory, _threadUtils);
		}
		else if (overlay instanceof ButtonOverlay) {
			return contentForButtonOverlay(context, collectionElement, article, (ButtonOverlay) overlay, dataStore);
		}
		else if (overlay instanceof WebviewOverlay) {
			WebviewOverlay webviewOverlay = (WebviewOverlay) overlay;
			return new WebOverlayView(context, collectionElement, article, webviewOverlay, _signalFactory, _threadUtils);
		}
		else if (overlay instanceof VideoOverlay) {
			// The video view is built from the view model that the collection context returns for
			// this overlay, not from the raw model. The lookup uses context.getCollectionElement()
			// rather than the collectionElement argument, and the cast fails if the model is not a
			// VideoOverlayViewModel.
			return new VideoOverlayView(context, 
			                            collectionElement, 
			                            article, 
			                            (VideoOverlayViewModel) context.getOverlay(overlay, article, context.getCollectionElement()),
			                            _signalFactory);
		}
		else if (overlay instanceof ScrollableFrameOverlay) {
			ScrollableFrameOverlay scrollableFrameOverlay = (ScrollableFrameOverlay) overlay;
			return new ScrollableFrameOverlayView(context, collectionElement, article, scrollableFrameOverlay, 
												encodePixelsPerPoint, _signalFactory);
		}
		else if (overlay instanceof ImageSequenceOverlay) {
			ImageSequenceOverlay imageSequenceOverlay = (ImageSequenceOverlay) overlay;
			return new ImageSequenceOverlayView(context, collectionElement, article, imageSequenceOverlay, _bitmapUtils);
		}
		else if (overlay instanceof ImagePanOverlay) {
			ImagePanOverlay imagePanOverlay = (ImagePanOverlay) overlay;
			return new ImagePanOverlayView(context, collectionElement, article, imagePanOverlay, 
											encodePixelsPerPoint, _signalFactory);
		}
		else if (overlay instanceof AudioOverlay) {
			return new AudioOverlayView(context, collectionElement, article, (AudioOverlay) overlay, 
							_executor, _threadUtils, _mediaUtils, _mediaManager, _bitmapFactory, _bitmapUtils, _signalFactory);
		}
		else {
			// Overlay types not listed above get no view.
			return null;
		}
	}
	
	/**
	 * Builds up to three image views. One is an optional thumbnail at background priority, one is
	 * always the main asset view, and the third is a viewport view for PDF assets only. If a
	 * thumbnail or viewport exists, all of them are wrapped in a CrossfadeOverlayView. For
	 * example, a raster asset with a thumbnail gives a crossfade of thumbnail and main, a raster
	 * asset without one gives just the main view, and a PDF asset without a thumbnail gives a
	 * crossfade of main and viewport.
	 */
	private IOverlayView contentForImageOverlay(CollectionContext context, 
												CollectionElement collectionElement, 
												Article article, 
												ImageOverlay imageOverlay, float encodePixelsPerPoint) {
		// Without a main asset nothing can be drawn, so this logs a warning and returns null even
		// when a thumbnail exists.
		if (imageOverlay.asset == null) {
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", imageOverlay.id);
			return null;
		}
		
		boolean isPdfAsset = imageOverlay.asset instanceof PdfAsset;

		CrossfadeOverlayView crossfadeView = null;
		ImageOverlayView viewportView = null;
		ImageOverlayView overlayView = null;
		ImageOverlayView thumbnailView = null;
		// The thumbnail always uses the plain asset renderer, even when the main asset is a PDF.
		// The final flag passed to all three views is false for PDF assets and true otherwise.
		if (imageOverlay.thumbnail != null) {
			thumbnailView = new ImageOverlayView(context, 
						 					collectionElement, 
						 					article, 
						 					imageOverlay, 
						 					imageOverlay.thumbnail, 
						 					_rendererFactory.rendererForAsset(article, imageOverlay.thumbnail), 
						 					LoadPriority.ContentType.OVERLAY_BACKGROUND,
						 					encodePixelsPerPoint,
				 							_signalFactory,
				 							!isPdfAsset);
		}
		// The main view picks a PDF renderer (created with false) for PdfAsset and the plain asset
		// renderer for everything else.
		overlayView = new ImageOverlayView(context, 
										collectionElement, 
					 					article, 
					 					imageOverlay, 
					 					imageOverlay.asset, 
					 					isPdfAsset ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset) imageOverlay.asset, false, null) : 
					 								 _rendererFactory.rendererForAsset(article, imageOverlay.asset), 
					 					LoadPriority.ContentType.OVERLAY,
					 					encodePixelsPerPoint,
				 						_signalFactory,
				 						!isPdfAsset);

		// The viewport view uses the same PDF asset with a second PDF renderer, created with true,
		// at OVERLAY_VIEWPORT priority.
		if (isPdfAsset) {
			viewportView = new ImageOverlayView(context, collectionElement, 
 					article, 
 					imageOverlay, 
 					imageOverlay.asset, 
 					_rendererFactory.rendererForPdfAsset(article, (PdfAsset) imageOverlay.asset, true, null), 
 					LoadPriority.ContentType.OVERLAY_VIEWPORT,
 					encodePixelsPerPoint,
					_signalFactory,
					!isPdfAsset);
		}
		
		// The crossfade is built only when there is more than one layer. The thumbnail or viewport
		// argument may be null, for example a PDF with no thumbnail passes a null thumbnailView.
		if (viewportView != null || thumbnailView != null) {
			crossfadeView = new CrossfadeOverlayView(context.getActivity(), LoadPriority.ContentType.OVERLAY,
														thumbnailView, overlayView, viewportView, _signalFactory,
														collectionElement, article, imageOverlay, -1);
		}

		IOverlayView overlay = crossfadeView != null ? crossfadeView : overlayView;
		// The description goes on whichever view is returned, so with a crossfade the inner main
		// view does not get it.
		if (imageOverlay.contentDescriptionForAutomation != null) {
			overlay.getView().setContentDescription(imageOverlay.contentDescriptionForAutomation);
		}

		return overlay;
	}

	/**
	 * Returns null when bounds are missing, because the bounds supply the id's button area and the
	 * size of any state assets.
	 */
	private ButtonOverlayView contentForHyperlinkOverlay(CollectionContext context, 
												CollectionElement collectionElement, 
												Article article, 
												HyperlinkOverlay hyperlinkOverlay, 
												IOverlayDataStore dataStore) {

		if (hyperlinkOverlay.bounds == null) {
			return null;
		}

		// Hyperlink overlays converted into ButtonOverlays internally
		ButtonOverlay convertedButtonOverlay = new ButtonOverlay(hyperlinkOverlay.id);
		convertedButtonOverlay.bounds = hyperlinkOverlay.bounds;

		// Automation content description should prefer content description if it was set.  If not, shows the URL.
		if (hyperlinkOverlay.uri == null || hyperlinkOverlay.contentDescriptionForAutomation != null) {
			// An explicit description always wins, and with no uri it is copied even if null. For
			// example, a uri with no description gives the uri's string, while a uri with the
			// description "Read more" gives "Read more".
			convertedButtonOverlay.contentDescriptionForAutomation = hyperlinkOverlay.contentDescriptionForAutomation;
		}
		else {
			convertedButtonOverlay.contentDescriptionForAutomation = hyperlinkOverlay.uri.toString();
		}

		OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
		// A single click binding opens the hyperlink's uri with its confirmation and open-in-app
		// settings.
		OpenLinkAction action = new OpenLinkAction(hyperlinkOverlay.uri, hyperlinkOverlay.requestNavigationConfirmation,
				hyperlinkOverlay.openInApplication);
		binding.action = action;
		convertedButtonOverlay.bindings.add(binding);
		
		if (hyperlinkOverlay.upStateAssetUri != null) {
			// Up and down state images become raster assets sized to the bounds' width and height,
			// and are used as the button's normal and pressed images.
			Asset asset = new RasterAsset(hyperlinkOverlay.upStateAssetUri, hyperlinkOverlay.upStateAssetSource, new Dimension(hyperlinkOverlay.bounds.width(), hyperlinkOverlay.bounds.height()));
			convertedButtonOverlay.normalAsset = asset;
		}
		
		if (hyperlinkOverlay.downStateAssetUri != null) {
			Asset asset = new RasterAsset(hyperlinkOverlay.downStateAssetUri, hyperlinkOverlay.downStateAssetSource, new Dimension(hyperlinkOverlay.bounds.width(), hyperlinkOverlay.bounds.height()));
			convertedButtonOverlay.downAsset = asset;
		}
		
		// From here hyperlinks go through exactly the same path as real button overlays.
		return contentForButtonOverlay(context, collectionElement, article, convertedButtonOverlay, dataStore);
	}

	private ButtonOverlayView contentForButtonOverlay(CollectionContext context, 
													CollectionElement collectionElement, 
													Article article, 
													ButtonOverlay buttonOverlay, 
													IOverlayDataStore dataStore) {
		return new ButtonOverlayView(context, collectionElement, article, buttonOverlay, dataStore, 
				_rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
	}
	
	/**
	 * Package-private, so only classes in this package can use it. It passes this factory on to
	 * each StateView together with the view utilities.
	 */
	StateView createStateView(CollectionContext context, 
			CollectionElement collectionElement, 
			Article article, 
			MultiStateOverlay.State state, 
			float encodePixelsPerPoint,
			IOverlayDataStore dataStore) {
		return new StateView(context, collectionElement, article, state, encodePixelsPerPoint, 
									dataStore, this, _articleViewUtils, _threadUtils, _signalFactory);
	}

	/**
	 * These fields are filled by the injection adapter after construction, so they are null if the
	 * factory is created with new outside the graph.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject ArticleViewUtils _articleViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject SignalFactory _signalFactory;
	@Inject BitmapUtils _bitmapUtils;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MediaUtils _mediaUtils;

	/**
	 * Uses the application context's package name rather than any caller context, and returns a
	 * new RemoteViews each call.
	 */
	RemoteViews getViewForAudioNotification() {
		return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.view_audio_notification);
	}

	/**
	 * Returns a fresh builder for the given context on every call.
	 */
	NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
		return new NotificationCompat.Builder(context);
	}
}
