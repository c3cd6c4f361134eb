/*
 * Shows a full-screen paywall over locked content and moves it between a lock screen with a tap
 * button and a screen listing purchase offers. After the layout is inflated, postConstruct must
 * run exactly once: it finds the child views, stores the services and picks a mode from the
 * content element. The layout listeners and updateLayoutParams keep the status text just above the
 * offers list or the tap button. Offer changes come through the entitlement service signal and
 * refresh the adapter on the UI thread. The background image is fetched on the executor once a URL
 * is set and the image view has a size.
 */
package com.quaroria.jones.collectionview.paywall;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.auth.AuthenticationModel;
import com.quaroria.jones.auth.NativeAuthenticationFragment;
import com.quaroria.jones.auth.WebViewAuthenticationFragment;
import com.quaroria.jones.collectionview.gesture.HasOnDoubleTapListener;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.entitlement.Offer;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.DynamicSizedImageHref;
import com.quaroria.jones.model.FilteredCollection;
import com.quaroria.jones.model.enums.AccessState;
import com.quaroria.jones.purchasing.PurchasingService;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.SizeListeningImageView;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also takes part in the host's gesture routing: both getters return one listener that consumes
 * every touch-down.
 */
public class PaywallView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * Read once from the application resources when the class loads. It is the tap button's bottom
     * margin on the lock screen.
     */
    private static final int MARGIN_BOTTOM = (int) MainApplication.getAppContext().getResources().getDimension(R.dimen.paywall_margin_bottom_non_hit_region);
    /**
     * Bottom margin that the tap button moves to when the offers screen opens, so ChangeBounds
     * lifts it by the translate dimension; for example, a margin of 48px plus a translate of 24px
     * gives 72px.
     */
    private static final int TAP_TO_PURCHASE_MARGIN_BOTTOM_END = MARGIN_BOTTOM + (int) MainApplication.getAppContext().getResources().getDimension(R.dimen.paywall_tap_to_purchase_translate_y_on_transition);

    /**
     * LOCK shows the first screen and the tap button; PURCHASE_OPTIONS hides both and shows the
     * offers group.
     */
    private static enum PaywallScreen {LOCK, PURCHASE_OPTIONS}

    /**
     * Set once in postConstruct. METERED needs a metered article with metering enabled;
     * OFFERS_DIALOG needs a visible collection and a purchasing service; every other article or
     * collection gets PROTECTED.
     */
    private static enum PaywallMode {PROTECTED, METERED, OFFERS_DIALOG }

    private boolean _hasPostConstructed = false;

    /**
     * A Boolean rather than a boolean, so the first updateAuthenticationState call always applies
     * its result, even when that result is false.
     */
    private Boolean _showSignInOption = null; // null = initial state

    /**
     * Set and cleared by the transition and animator listeners. goToPaywallScreen drops animated
     * requests while it is true.
     */
    private boolean _isAnimating = false;

    private Collection _collection = null;

    private ContentElement<?> _contentElement = null;
    private String _parentPath = null;
    private DynamicSizedImageHref _dynamicImageUrl = null;
    /**
     * Claimed with compareAndSet in loadImage so that only one fetch starts per size. The size
     * listener resets it so that a new size can fetch again.
     */
    private AtomicBoolean _hasLoadedImage = new AtomicBoolean(false);

    // All of the views...
    private PaywallMode _paywallMode = null;
    private View _offersViewGroup = null;
    private View _statusViewGroup = null;
    private TextView _statusTitleTextView = null;
    private TextView _statusSubtextTextView = null;
    private View _signInViewGroup = null;
    private TextView _tapToPurchaseView = null;
    private View _closeView = null;
    private OffersRecyclerView _offersRecyclerView = null;
    private View _gradientView = null;
    private SizeListeningImageView _backgroundImageView = null;

    private EntitlementService _entitlementService = null;
    private AuthenticationModel _authenticationModel = null;
    private ThreadUtils _threadUtils = null;
    private BackgroundExecutor _executor = null;
    private SettingsService _settingsService = null;
    private DeviceUtils _deviceUtils = null;

    /**
     * Returns true from onDown for every touch, so gestures that the host sends through the two
     * getters are consumed here and don't reach the content underneath.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Eat everything...
            return true;
        }
    };

    /**
     * Set on detach, after the offers handler has been removed. On the next attach the handler is
     * added back and the offers are reloaded, because any changes made while detached were never
     * delivered.
     */
    private boolean _needsUpdateOnReAttach = false;

    /**
     * Compares the dispatched product ids with this collection's as sets, so order doesn't matter
     * but the members must match exactly. Dispatch may happen off the UI thread, which is why the
     * update is posted to it.
     */
    private final Signal.Handler<Set<String>> _offersChangedHandler = new Signal.Handler<Set<String>>() {
        @Override
        public void onDispatch(Set<String> value) {
            // If the availability of the offers for our collection changes, update the offers...
            if (value.equals(ImmutableSet.copyOf(_collection.getProductIds()))) {
                updateOffersOnUiThread();
            }
        }
    };

    /**
     * Only calls the layout constructor; the view cannot be used until postConstruct has run.
     */
    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once, after inflation and before any other method, because nearly every
     * member reads the views and services set here. When purchasingService is null and
     * authentication exists, the tap button signs the user in instead of opening the offers.
     */
    public void postConstruct(
        Collection collection,
        ContentElement contentElement,
        EntitlementService entitlementService,
        AuthenticationModel authenticationModel,
        ThreadUtils threadUtils,
        BackgroundExecutor executor,
        SettingsService settingsService,
        final PurchasingService purchasingService,
        DeviceUtils deviceUtils
    ) {
        // A second call throws, so the listeners and the signal handler are never registered
        // twice.
        if (_hasPostConstructed) {
            throw new IllegalStateException("Must only call postConstruct once");
        }

        _hasPostConstructed = true;
        _contentElement = contentElement;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;

        _offersViewGroup = dpsFindViewById(R.id.paywall_offers_container);
        _statusTitleTextView = (TextView)dpsFindViewById(R.id.paywall_status_title);
        _statusSubtextTextView = (TextView)dpsFindViewById(R.id.paywall_status_subtext);
        _signInViewGroup = dpsFindViewById(R.id.paywall_sign_in_container);
        _offersRecyclerView = (OffersRecyclerView)dpsFindViewById(R.id.paywall_offers_recycler_view);
        _closeView = dpsFindViewById(R.id.paywall_close);
        _tapToPurchaseView = (TextView)dpsFindViewById(R.id.paywall_tap_to_purchase);
        _backgroundImageView = (SizeListeningImageView)dpsFindViewById(R.id.paywall_background_image);

        // Reacts only when the root height changes. updateLayoutParams sets new layout params,
        // which causes another layout, and the height check ends that loop once the height stays
        // the same.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int _previousHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int currentHeight = getMeasuredHeight();
                if (currentHeight != _previousHeight) {
                    _previousHeight = currentHeight;
                    updateLayoutParams();
                }
            }
        });

        // A size of zero is ignored. Each real size clears the loaded flag so that an image sized
        // for the new dimensions is requested.
        _backgroundImageView.setOnSizeChangedListener(new SizeListeningImageView.OnSizeChangedListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                if (width > 0 && height > 0) {
                    // Allow loading again...
                    _hasLoadedImage.set(false);
                    loadImage();
                }
            }
        });

        // Follows the offers group's own height, which changes as offers are added or removed, so
        // the status text stays directly above the list.
        _offersViewGroup.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            private int _previousHeight = 0;

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int currentHeight = _offersViewGroup.getMeasuredHeight();
                if (currentHeight != _previousHeight) {
                    _previousHeight = currentHeight;
                    updateLayoutParams();
                }
            }
        });

        // Opens the web-view or the native sign-in dialog on the current activity, depending on
        // the entitlement service.
        _signInViewGroup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = MainApplication.getCurrentActivity();
                if (_entitlementService.isAuthenticationUsingWebView()) {
                    WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                } else {
                    NativeAuthenticationFragment.showAuthenticationDialog(activity);
                }
            }
        });

        // This choice is made once; the label and click action of the tap button don't change
        // later.
        if (purchasingService == null && _authenticationModel.hasAuthentication()) {
            // Tap goes to "sign in".
            _tapToPurchaseView.setText(R.string.paywall_sign_in);
            _tapToPurchaseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = MainApplication.getCurrentActivity();
                    if (_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                    } else {
                        NativeAuthenticationFragment.showAuthenticationDialog(activity);
                    }
                }
            });
        } else {
            // Tap goes to in-app purchase paywall screen.
            _tapToPurchaseView.setText(R.string.paywall_purchase_options);
            _tapToPurchaseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
                }
            });
        }

        // Set here for articles. The collection branch below replaces it with the content element
        // itself.
        _collection = collection;
        _statusViewGroup = dpsFindViewById(R.id.paywall_status_text_container);
        _gradientView = dpsFindViewById(R.id.paywall_gradient);
        _gradientView.setBackgroundResource(R.drawable.paywall_gradient);

        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
            AccessState accessState = article.getAccessState();
            // Both conditions are needed: a metered article is shown as PROTECTED when metering is
            // off.
            if (accessState == AccessState.METERED && entitlementService.isMeteringEnabled()) {
                _paywallMode = PaywallMode.METERED;
                _statusViewGroup.setVisibility(View.VISIBLE);
            } else {
                _paywallMode = PaywallMode.PROTECTED;
                dpsFindViewById(R.id.paywall_lock_icon).setVisibility(View.VISIBLE);
                _statusTitleTextView.setText(_deviceUtils.getApplicationLabel());
                // Protected articles listen for offer changes from the start, so the offers list
                // and subtext follow the available offers.
                _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            }

            // A one-shot listener: on the first layout that gives the tap button a non-zero
            // height, it positions the status text above the button and then removes itself.
            _tapToPurchaseView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int height = _tapToPurchaseView.getMeasuredHeight();
                    if (height > 0) {
                        _tapToPurchaseView.removeOnLayoutChangeListener(this);
                        updateLayoutParams();
                    }
                }
            });

            if (_paywallMode == PaywallMode.METERED) {
                _statusTitleTextView.setText(R.string.paywall_metering_status_title);
                // Maps "day", "week" and "month" to their subtexts. Any other value, including
                // null, keeps the default because the literal is the receiver of equals.
                final String period = entitlementService.getMeteringPeriod();
                int subtextResourceId = R.string.paywall_metering_status_subtext_default;
                if ("day".equals(period)) {
                    subtextResourceId = R.string.paywall_metering_status_subtext_daily;
                } else if ("week".equals(period)) {
                    subtextResourceId = R.string.paywall_metering_status_subtext_weekly;
                } else if ("month".equals(period)) {
                    subtextResourceId = R.string.paywall_metering_status_subtext_monthly;
                }
                _statusSubtextTextView.setText(subtextResourceId);
            }

            _closeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPaywallScreen(PaywallScreen.LOCK, true);
                }
            });

            // Articles get the close button, which goes back to the lock screen, and an offers
            // list with custom gestures enabled.
            _offersRecyclerView.setCustomGesturesEnabled(true);
            _offersRecyclerView.setAdapter(new OffersAdapter(_collection, true, entitlementService, _executor));

        } else if (contentElement instanceof Collection) {

            _collection = (Collection)contentElement;

            // The cast assumes that any collection shown here is a FilteredCollection; its
            // visibility flag marks the main storefront collection.
            final boolean isMainStorefrontCollection = ((FilteredCollection) _collection).isVisible();
            if (purchasingService != null && isMainStorefrontCollection) {
                _paywallMode = PaywallMode.OFFERS_DIALOG;
                _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
                _statusViewGroup.setVisibility(View.VISIBLE);
                _statusTitleTextView.setText(_deviceUtils.getApplicationLabel());
                _statusSubtextTextView.setText(R.string.paywall_dialog_subtext);
                // The dialog has no close button, and the gradient and tap button start hidden.
                // The gradient is faded in when onAttachedToWindow opens the offers screen.
                _closeView.setVisibility(View.GONE);
                _gradientView.setVisibility(View.INVISIBLE);
                _tapToPurchaseView.setVisibility(View.INVISIBLE);
                _offersRecyclerView.setCustomGesturesEnabled(false);
                _offersRecyclerView.setAdapter(new OffersAdapter(_collection, false, entitlementService, _executor));
            } else {
                // A protected collection adds no offers handler and sets no adapter here.
                _paywallMode = PaywallMode.PROTECTED;
                updateStatusTextForProtectedCollection();
            }
        }
    }

    /**
     * In dialog mode, every attach posts an animated switch to the offers screen so that it runs
     * after the view is attached and laid out.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
            post(new Runnable() {
                @Override
                public void run() {
                    goToPaywallScreen(PaywallScreen.PURCHASE_OPTIONS, true);
                }
            });
        }

        // Only true after a detach in PROTECTED or OFFERS_DIALOG mode, so a METERED paywall never
        // registers the handler here.
        if (_needsUpdateOnReAttach) {
            _needsUpdateOnReAttach = false;
            _entitlementService.getOffersChangedSignal().add(_offersChangedHandler);
            updateOffersOnUiThread();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes the handler so a detached view gets no offer updates, and sets the flag so the
        // next attach catches up.
        if (_paywallMode == PaywallMode.PROTECTED || _paywallMode == PaywallMode.OFFERS_DIALOG) {
            _entitlementService.getOffersChangedSignal().remove(_offersChangedHandler);
            _needsUpdateOnReAttach = true;
        }
    }

    /**
     * All child lookups go through this package-private method.
     */
    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * With animate true, the transition is started before any visibility or margin change, because
     * beginDelayedTransition records the current state and animates the changes made after it.
     * Below Lollipop only the fade is used. Animated calls made during a running transition are
     * dropped; calls with animate false always apply.
     */
    @SuppressLint("NewApi")
    private void goToPaywallScreen(PaywallScreen screen, boolean animate) {

        View firstScreen = dpsFindViewById(R.id.paywall_first_screen);
        final boolean shouldAnimate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

        if (animate) {
            if (_isAnimating) {
                return;
            }

            TransitionSet transitionSet = new TransitionSet();
            transitionSet.setDuration(500);

            final Fade fade = new Fade();
            // In dialog mode the fade targets only the gradient; otherwise it has no target and
            // covers every view in the scene that changes visibility.
            if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
                fade.addTarget(_gradientView);
            }
            transitionSet.addTransition(fade);

            if (shouldAnimate) {
                Slide slide = new Slide(Gravity.TOP);
                slide.addTarget(firstScreen);
                transitionSet.addTransition(slide);
                ChangeBounds change = new ChangeBounds();
                change.addTarget(_tapToPurchaseView);
                transitionSet.addTransition(change);
                change = new ChangeBounds();
                change.addTarget(_statusViewGroup);
                transitionSet.addTransition(change);
                slide = new Slide(Gravity.BOTTOM);
                slide.addTarget(_offersViewGroup);
                transitionSet.addTransition(slide);
            }

            transitionSet.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    _isAnimating = true;
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    _isAnimating = false;


                    // Below Lollipop the LOCK case skips its margin and layout update, so the
                    // layout is recalculated once the fade has ended.
                    if (!shouldAnimate) {
                        if (screen == PaywallScreen.LOCK) {
                            updateLayoutParams();
                        }
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    _isAnimating = false;
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });

            TransitionManager.beginDelayedTransition(this, transitionSet);
        }

        // LOCK and PURCHASE_OPTIONS set opposite visibilities. The status group changes only in
        // PROTECTED mode; in the other modes it stays as postConstruct left it.
        switch (screen) {
            case LOCK:
                firstScreen.setVisibility(View.VISIBLE);
                _tapToPurchaseView.setVisibility(View.VISIBLE);
                _offersViewGroup.setVisibility(View.INVISIBLE);
                if (_paywallMode == PaywallMode.PROTECTED) {
                    _statusViewGroup.setVisibility(View.INVISIBLE);
                }
                // Puts the tap button back at its lock margin, then places the status text above
                // it.
                if (shouldAnimate) {
                    FrameLayout.LayoutParams tapParams = (FrameLayout.LayoutParams)_tapToPurchaseView.getLayoutParams();
                    tapParams.bottomMargin = MARGIN_BOTTOM;
                    _tapToPurchaseView.setLayoutParams(tapParams);
                    updateLayoutParams();
                }


                break;
            case PURCHASE_OPTIONS:
                firstScreen.setVisibility(View.INVISIBLE);
                _tapToPurchaseView.setVisibility(View.INVISIBLE);
                _offersViewGroup.setVisibility(View.VISIBLE);
                if (_paywallMode == PaywallMode.PROTECTED) {
                    _statusViewGroup.setVisibility(View.VISIBLE);
                }
                // Dialog mode shows the gradient. Other modes move the tap button to its end
                // margin so ChangeBounds lifts it while it hides.
                if (_paywallMode == PaywallMode.OFFERS_DIALOG) {
                    _gradientView.setVisibility(View.VISIBLE);
                } else if (shouldAnimate) {
                    FrameLayout.LayoutParams tapParams = (FrameLayout.LayoutParams)_tapToPurchaseView.getLayoutParams();
                    tapParams.bottomMargin = TAP_TO_PURCHASE_MARGIN_BOTTOM_END;
                    _tapToPurchaseView.setLayoutParams(tapParams);
                }
                updateLayoutParams();
                break;
            default:
                throw new IllegalArgumentException("Unhandled screen type: " + screen);
        }
    }

    /**
     * Places the status group by its top margin. When the offers are visible, the offers get at
     * most the space the status leaves: with a root of 1000, a status of 200 and offers measuring
     * 600, the offers are 600 high and the top margin is 200; offers measuring 900 are clamped to
     * 800, which gives a margin of 0. Otherwise the status sits above the tap button: 1000 - 48 -
     * 100 - 200 = 652. It uses the heights from the last measure pass.
     */
    private void updateLayoutParams() {
        FrameLayout.LayoutParams statusLayoutParams = (FrameLayout.LayoutParams)_statusViewGroup.getLayoutParams();
        if (_offersViewGroup.getVisibility() == View.VISIBLE) {
            // Make the offers view group be at most as large as the area remaining after accounting for the status view height.
            final int statusViewHeight = _statusViewGroup.getMeasuredHeight();
            final int offersMaxHeight = getMeasuredHeight() - statusViewHeight;
            _offersViewGroup.measure(LayoutParams.MATCH_PARENT, MeasureSpec.makeMeasureSpec(offersMaxHeight, MeasureSpec.AT_MOST));
            FrameLayout.LayoutParams offersLayoutParams = (FrameLayout.LayoutParams)_offersViewGroup.getLayoutParams();
            final int offerViewHeight = Math.min(_offersViewGroup.getMeasuredHeight(), offersMaxHeight);
            offersLayoutParams.height = offerViewHeight;
            statusLayoutParams.topMargin = getMeasuredHeight() - offersLayoutParams.height - statusViewHeight;
            _offersViewGroup.setLayoutParams(offersLayoutParams);
        } else {
            FrameLayout.LayoutParams tapLayoutParams = (FrameLayout.LayoutParams)_tapToPurchaseView.getLayoutParams();
            statusLayoutParams.topMargin = getMeasuredHeight() - tapLayoutParams.bottomMargin - _tapToPurchaseView.getMeasuredHeight() - _statusViewGroup.getMeasuredHeight();
        }
        _statusViewGroup.setLayoutParams(statusLayoutParams);
    }

    /**
     * From Lollipop on, a circular reveal shrinks from the center to radius 0 over 700 ms,
     * starting from half the larger side; for 1080x1920 that is 960. The view is set to GONE when
     * it ends. On older versions the view is set to GONE right after the fade begins, so the fade
     * animates the change.
     */
    @SuppressLint("NewApi")
    public void hidePaywall() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int maxRadius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
            Animator circularRevealAnimator = ViewAnimationUtils.createCircularReveal(this, getMeasuredWidth() / 2, getMeasuredHeight() / 2, maxRadius, 0);
            circularRevealAnimator.setDuration(700);
            circularRevealAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    super.onAnimationStart(animator);
                    _isAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    PaywallView.this.setVisibility(View.GONE);
                    _isAnimating = false;
                    PaywallView.this.clearAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    super.onAnimationCancel(animator);
                    _isAnimating = false;
                }
            });

            circularRevealAnimator.start();
        } else {
            final Fade fade = new Fade();
            fade.setDuration(700);
            fade.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {
                    _isAnimating = true;
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    _isAnimating = false;
                    PaywallView.this.clearAnimation();
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    _isAnimating = false;
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
            TransitionManager.beginDelayedTransition(this, fade);

            setVisibility(View.GONE);
        }
    }

    /**
     * Stores the image source and tries to load it. Nothing is fetched until both values are set
     * and the image view has a non-zero size.
     */
    public void setImageViewUrl(String parentPath, DynamicSizedImageHref dynamicUrl) {
        _parentPath = parentPath;
        _dynamicImageUrl = dynamicUrl;
        loadImage();
    }

    public void setTitle(String title) {
        TextView textView = (TextView)dpsFindViewById(R.id.paywall_title);
        textView.setText(title);
    }

    /**
     * A null or empty author hides the author line; otherwise the name is put into the
     * paywall_author format string.
     */
    public void setAuthor(String author) {
        View authorView = dpsFindViewById(R.id.paywall_author);

        if (author != null && !author.isEmpty()) {
            authorView.setVisibility(View.VISIBLE);
            TextView authorTextView = (TextView)authorView;
            authorTextView.setText(String.format(getResources().getString(R.string.paywall_author), author));
        } else {
            authorView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sign-in option only when authentication exists and the user is not signed in.
     * Nothing changes if the result is the same as the last one; on change it refreshes the
     * protected status text, the sign-in row and the layout.
     */
    public void updateAuthenticationState() {
        final boolean showSignInOption = _authenticationModel.hasAuthentication() && !_authenticationModel.isSignedIn();
        if (_showSignInOption != null && _showSignInOption == showSignInOption) {
            // No state changed, bail...
            return;
        }

        // Update as necessary and layout.
        _showSignInOption = showSignInOption;
        if (_paywallMode == PaywallMode.PROTECTED) {
            if (_contentElement instanceof Article) {
                updateStatusTextForProtectedArticle();
            } else if (_contentElement instanceof Collection) {
                updateStatusTextForProtectedCollection();
            }
        }

        _signInViewGroup.setVisibility(showSignInOption ? View.VISIBLE : View.GONE);
        updateLayoutParams();
    }

    public ImageView getBackgroundImageView() {
        return _backgroundImageView;
    }

    /**
     * Picks one of three subtexts: sign in, unavailable with offers, or unavailable. It reads
     * _showSignInOption as a boolean, so it relies on updateAuthenticationState having set it. A
     * null or empty offers list counts as having no offers.
     */
    private void updateStatusTextForProtectedArticle() {
        if (_paywallMode == PaywallMode.PROTECTED) {
            if (_showSignInOption) {
                _statusSubtextTextView.setText(R.string.paywall_protected_article_subtext);
            } else {
                List<Offer> offers = _entitlementService.getExistingOffers(_collection);
                if (offers != null && !offers.isEmpty()) {
                    _statusSubtextTextView.setText(R.string.paywall_article_unavailable_with_offers_subtext);
                } else {
                    _statusSubtextTextView.setText(R.string.paywall_article_unavailable_subtext);
                }
            }
        }
    }

    /**
     * Shows the lock screen without a close button. A signed-in user gets the
     * collection-unavailable text and no tap button; otherwise the tap button stays.
     */
    private void updateStatusTextForProtectedCollection() {
        dpsFindViewById(R.id.paywall_lock_icon).setVisibility(View.VISIBLE);
        dpsFindViewById(R.id.paywall_first_screen).setVisibility(View.VISIBLE);
        _closeView.setVisibility(View.GONE);


        if (_authenticationModel.isSignedIn()) {
            _statusViewGroup.setVisibility(View.VISIBLE);
            _statusTitleTextView.setText(R.string.paywall_collection_unavailable_title);
            _statusSubtextTextView.setText(R.string.paywall_collection_unavailable_subtext);
            _tapToPurchaseView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the UI thread. It reads the current offers, refreshes the subtext, hands the offers
     * to the adapter and lays out again. The adapter can be null because protected collections
     * never set one.
     */
    private void updateOffersOnUiThread() {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<Offer> offers = _entitlementService.getExistingOffers(_collection);
                DpsLog.d(DpsLogCategory.OFFERS, "Offers changed. Updating paywall offers for element %s to %s", _collection.getId(), offers);
                updateStatusTextForProtectedArticle();
                OffersAdapter offersAdapter = (OffersAdapter)_offersRecyclerView.getAdapter();
                if (offersAdapter != null) {
                    offersAdapter.setOffers(offers);
                }
                updateLayoutParams();
            }
        });
    }

    /**
     * The load runs only once a source is set, the view has a size and the flag can be claimed.
     * The sized href and delivery URL are built on the executor. If that throws an IOException,
     * the error is logged and the flag stays set, so no retry happens until the next size change.
     * Glide is then started on the UI thread, but only if the activity has not been destroyed.
     */
    private void loadImage() {
        if (_parentPath != null && _dynamicImageUrl != null && _backgroundImageView.getWidth() > 0 && _backgroundImageView.getHeight() > 0 && _hasLoadedImage.compareAndSet(false, true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String href = _dynamicImageUrl.getHrefForSize(_backgroundImageView.getWidth(), _backgroundImageView.getHeight(), _deviceUtils.getImageSizePercent());
                        final String thumbnailUrl = _settingsService.createDeliveryUrl(_parentPath, href);

                        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching paywall background %s", thumbnailUrl);

                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "paywall %s x %s url: %s", _backgroundImageView.getWidth(), _backgroundImageView.getHeight(), thumbnailUrl);

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (thumbnailUrl != null) {
                                    Activity activity = (Activity)getContext();
                                    if (activity != null && !activity.isDestroyed()) {
                                        Glide.with(activity)
                                            .load(thumbnailUrl)
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_backgroundImageView);
                                    }
                                }
                            }
                        });

                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Failed to get paywall thumbnail url");
                    }
                }
            });
        }
    }

    /**
     * Returns the same consuming listener as getOnGestureListener.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
