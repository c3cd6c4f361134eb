/*
 * Displays a loading placeholder kept in step with an Operation: a title, a centered progress
 * wheel overlaid by a circular image and a retry button, and a status text. setOperation must be
 * called on the main thread; it detaches from the previous operation, resets the views, and
 * subscribes to the new operation's removal signal and, for lists and buckets, to per-child state
 * changes. Both handlers post their updates to the UI thread, where they set the status text,
 * retry button and highlight. onMeasure and onLayout center the three fixed children and stack the
 * others above and below the wheel by child order. The first complete layout starts a one-time
 * background resolution and Glide load of the splash image, and animate hides the view with a
 * fade, a circular reveal or a two-stage fade.
 */
package com.quaroria.jones.collectionview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.collectionview.gesture.HasOnDoubleTapListener;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.DynamicSizedImageHref;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationBucket;
import com.quaroria.jones.operation.OperationChildItemListener;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.operation.exceptions.ModelObjectException;
import com.quaroria.jones.operation.refresh.SearchRefreshOperation;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.CalledFromWrongThreadException;
import com.quaroria.jones.utils.concurrent.ThreadUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * SplashScreenView is view that shows the operation progress and/or circular image view.
 */
public class SplashScreenView extends ViewGroup implements HasOnDoubleTapListener, HasOnGestureListener {

    /**
     * These four fields are package-visible so the injection adapter in the same package can
     * assign them; they are set during the constructor.
     */
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    BackgroundExecutor _backgroundExecutor;
    @Inject
    DeviceUtils _deviceUtils;
    /**
     * loadImage casts this to Activity, so the view must be inflated with an Activity context.
     */
    private Context _context;

    /**
     * The child views are null until postConstruct looks them up. Most methods dereference them
     * without checks; setOperation and onLayout call postConstruct themselves, setTitle does not.
     */
    private TextView _operationProgressView = null;
    private TextView _titleView = null;
    private OperationProgressWheel _progressWheel = null;
    private CircularImageView _imageView = null;
    private TextView _downloadThrowableView = null;
    private InvalidateLifecycleButton _retryButton = null;

    /**
     * Created lazily on the first preview 404, then reused and shown only when it is not already
     * showing.
     */
    private AlertDialog _previewHintDialog = null;

    private DynamicSizedImageHref _dynamicImageUrl = null;
    private String _parentPath = null;
    /**
     * Lets loadImage issue its request at most once per view, although onLayout runs on every
     * layout pass; it is never reset.
     */
    private AtomicBoolean _isImageLoaded = new AtomicBoolean(false);

    private boolean _hasPostConstructed = false;

    private Operation _operation = null;
    /**
     * May be null, in which case state changes leave the status text alone, while failures still
     * set their own messages.
     */
    private Map<OperationState, String> _operationStateTextMap = null;
    /**
     * Last text announced to accessibility, compared in setProgressMessage to avoid repeating an
     * announcement.
     */
    private String _previousAccessibilityMessage = null;

    /**
     * Set when the removal handler sees FAILED, so later PAUSED or ACTIVE child updates cannot
     * overwrite the error text until setOperation resets it.
     */
    private boolean _hasOperationFailed = false;
    /**
     * Children currently paused, so the paused text stays until every paused child resumes; only
     * touched on the UI thread.
     */
    private final Set<Operation> _pausedOperations = new HashSet<>();

    /**
     * Returns true from onDown, claiming each touch-down; the other callbacks keep the simple
     * listener's defaults. It serves as both the gesture and double-tap listener.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    /**
     * Handles state changes of single children of a list or bucket operation and applies them on
     * the UI thread.
     */
    private final OperationChildItemListener _operationChildItemStateListener = new OperationChildItemListener() {
        @Override
        public void onOperationChildItemStateChange(
            final Operation<OperationProgress> child,
            OperationState state) {
            switch (state) {
                case PAUSED:
                case ACTIVE: {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: children A and B pause, giving {A, B}. A resumes, leaving
                            // {B}, so the paused text stays. B resumes, the set is empty, and the
                            // ACTIVE text is shown.
                            if (state == OperationState.PAUSED) {
                                _pausedOperations.add(child);
                            } else {
                                _pausedOperations.remove(child);

                                // Only switch back to the active text once no operation is paused any more.
                                if (!_pausedOperations.isEmpty()) {
                                    return;
                                }
                            }
                            // Once the operation has failed, its error message is kept and child
                            // updates never replace it.
                            if (_operationStateTextMap != null && !_hasOperationFailed) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                        }
                    });
                    break;
                }
                case CANCELLED:
                case COMPLETED:
                default:
                    break;
            }
        }
    };

    /**
     * Reveals the status text as soon as the wheel starts drawing determinate progress; fraction
     * updates are ignored here.
     */
    private final ProgressWheel.ProgressCallback _progressCallback = new ProgressWheel.ProgressCallback() {
        @Override
        public void onProgressUpdate(float fraction) {
        }

        @Override
        public void onStartedDrawingDeterminateProgress() {
            _operationProgressView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Runs when the operation is removed, and once directly from setOperation to cover an
     * operation that has already ended. It reads the final state on the UI thread.
     */
    private final Signal.Handler<Operation<OperationProgress>> _operationRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OperationState state = operation.getState();
                    switch (state) {
                        case FAILED: {
                            // On failure the status text and retry button are shown and the image
                            // highlighted; the wheel is hidden only while indeterminate.
                            _hasOperationFailed = true;
                            _operationProgressView.setVisibility(View.VISIBLE);
                            if (!_progressWheel.isDeterminate()) {
                                _progressWheel.setVisibility(View.INVISIBLE);
                            }
                            _retryButton.setVisibility(View.VISIBLE);
                            _imageView.setHightlightEnabled(true);
                            Throwable throwable = operation.getThrowable();
                            // Unknown host and NETWORK_UNAVAILABLE both map to the no-internet
                            // text. Other distribution errors show their own user-facing message,
                            // and anything else not matched falls to the generic download-failed
                            // text.
                            if (throwable instanceof UnknownHostException) {
                                setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                                break;
                            } else if (throwable instanceof DistributionException) {
                                DistributionException distributionException = (DistributionException) throwable;

                                // The preview hint dialog comes in addition to the status message
                                // set below, not instead of it.
                                if (isErrorFromNonExistingPreviewPublication(distributionException)) {
                                    showPreviewHintDialog();
                                }

                                if (distributionException.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                    setProgressMessage(MainApplication.getResourceString(R.string.loading_no_internet), true);
                                    break;
                                }
                                setProgressMessage(distributionException.getUserFacingErrorMessage(), true);
                                break;
                            } else if (throwable instanceof ModelObjectException && operation instanceof SearchRefreshOperation) {
                                setProgressMessage(((ModelObjectException) throwable).getUserFacingErrorMessage(), true);
                                _retryButton.setVisibility(View.INVISIBLE);
                                _imageView.setHightlightEnabled(false);
                                break;
                            } else {
                                setProgressMessage(MainApplication.getResourceString(R.string.download_failed), true);
                                break;
                            }
                        }
                        case CANCELLED:
                        case COMPLETED: {
                            // CANCELLED and COMPLETED show their mapped text without an
                            // accessibility announcement; PAUSED and ACTIVE are left to the child
                            // listener.
                            if (_operationStateTextMap != null) {
                                setProgressMessage(_operationStateTextMap.get(state), false);
                            }
                            break;
                        }
                        case PAUSED:
                        case ACTIVE:
                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * SplashScreenView constructor.
     *
     * @param context Context.
     * @param attrs   XML attributes.
     */
    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fills the @Inject fields before anything else uses them. Child lookup waits for
        // postConstruct, because an inflated ViewGroup's children are added after its constructor
        // returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
    }

    /**
     * Looks up the child views and wires up the retry button. Does nothing after the first call.
     */
    public void postConstruct() {
        if (!_hasPostConstructed) {
            _titleView = (TextView) dpsFindViewById(R.id.splash_screen_title);
            _progressWheel = (OperationProgressWheel) dpsFindViewById(R.id.splash_screen_progress_wheel);
            _imageView = (CircularImageView) dpsFindViewById(R.id.splash_screen_circular_image_view);
            _operationProgressView = (TextView) dpsFindViewById(R.id.splash_screen_operation_progress);
            _retryButton = (InvalidateLifecycleButton) dpsFindViewById(R.id.splash_screen_retry_button);
            // Clearing the last announcement means an identical error after a retry is announced
            // again.
            _retryButton.addOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    _previousAccessibilityMessage = null;
                }
            });
            _hasPostConstructed = true;
        }
    }

    /**
     * Returns the child view that has the given id.
     *
     * @param id Identifier.
     * @return The child view associated with the given id, or null if one cannot be found.
     */
    View dpsFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Sets the title text.
     *
     * @param title Title text.
     */
    public void setTitle(String title) {
        _titleView.setText(title);
    }

    /**
     * Sets the URL of the associated image view.
     *
     * @param parentPath Parent path to the Dps splash screen image.
     * @param url        Dps splash screen image.
     */
    public void setImageViewUrl(String parentPath, DynamicSizedImageHref url) {
        _parentPath = parentPath;
        _dynamicImageUrl = url;
    }

    /**
     * Currently does nothing.
     *
     * @param throwable Error that occurred.
     */
    public void setThrowable(Throwable throwable) {
    }

    /**
     * Listen for downloading updates from the provided operation.
     *
     * @param operation             Current operation.
     * @param operationStateTextMap Texts to show per operation state.
     */
    public void setOperation(Operation operation, Map<OperationState, String> operationStateTextMap) {
        // Rejects calls off the main thread, since this method updates views directly and shares
        // _pausedOperations and the failure flag with handlers that run on the UI thread.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must set Operation from main thread.");
        }
        // setOperation may come before the first layout, so the child views are looked up here.
        postConstruct();
        _operationStateTextMap = operationStateTextMap;

        // Per-operation state is reset so a previous failure or pause does not carry over to the
        // new operation.
        _hasOperationFailed = false;
        _pausedOperations.clear();
        if (_operation != null) {
            if (_operation instanceof OperationList) {
                ((OperationList) _operation).removeOperationChildItemListener(this);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation).removeOperationChildItemListener(this);
            }
            // Unsubscribes the old operation so its later removal cannot update this view.
            _operation.getRemovedSignal().remove(_operationRemovedHandler);
        }
        _operation = operation;
        // A null operation only detaches: the views keep their current state and the wheel is
        // handed null.
        if (_operation != null) {
            // reset the views before inspecting the new operation
            setProgressMessage(null, false);
            _progressWheel.setVisibility(View.VISIBLE);
            _retryButton.setVisibility(View.INVISIBLE);
            _imageView.setHightlightEnabled(false);

            if (_operation instanceof OperationList) {
                ((OperationList) _operation).addOperationChildItemListener(this, _operationChildItemStateListener);
            } else if (_operation instanceof OperationBucket) {
                ((OperationBucket) _operation).addOperationChildItemListener(this, _operationChildItemStateListener);
            }

            // Subscribing and then dispatching once covers both an operation that ends later and
            // one that has already ended.
            _operation.getRemovedSignal().add(_operationRemovedHandler);

            // handle an operation that has already finished
            _operationRemovedHandler.onDispatch(_operation);
        }
        // The wheel always gets the current operation, including null, together with the callback
        // that reveals the status text.
        _progressWheel.setCallback(_progressCallback);
        _progressWheel.setOperation(_operation);
    }

    /**
     * Set operation progress message.
     *
     * @param message                  text to be set.
     * @param shouldAnnouncedForAccess true if you want the message to be announced to accessibility.
     */
    private void setProgressMessage(String message, boolean shouldAnnouncedForAccess) {
        // Identical non-null text is skipped, so setting the same message twice is a no-op; a null
        // message always clears the text.
        if (message != null && message.equals(_operationProgressView.getText())) {
            return;
        }
        _operationProgressView.setText(message);
        // A message is announced only when requested and different from the last one announced.
        // Example: error X is announced, a null reset clears the text, and X comes again; it is
        // shown but stays silent until the retry button clears the record.
        if (message != null && shouldAnnouncedForAccess && !message.equals(_previousAccessibilityMessage)) {
            _previousAccessibilityMessage = message;
            _operationProgressView.announceForAccessibility(message);
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Each type ends with setVisibility(GONE) once its animation finishes.
     */
    @SuppressLint("NewApi")
    public void animate(final AnimationType type) {
        switch (type) {
            // Fades the whole view to transparent over 150 ms, then removes it from layout with
            // GONE.
            case FADE_AND_HIDE:
                ObjectAnimator set = ObjectAnimator.ofFloat(this, View.ALPHA, 1.0f, 0.0f);
                set.setDuration(150);
                set.addListener(new AnimatorListenerAdapter() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        SplashScreenView.this.setVisibility(GONE);
                    }
                });
                set.start();
                break;
            case REVEAL_AND_HIDE:
                // Circular reveal needs Lollipop, so older devices get the two-stage fade instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    animate(AnimationType.TWO_STAGE_FADE_AND_HIDE);
                    break;
                }

                // Shrinks a circle centered in the view from half the larger side down to zero.
                // Example: a 1080x1920 view starts at radius 960 around (540, 960).
                int cx = getMeasuredWidth() / 2;
                int cy = getMeasuredHeight() / 2;
                int initialRadius = Math.max(getMeasuredWidth(), getMeasuredHeight()) / 2;
                Animator anim = ViewAnimationUtils.createCircularReveal(this, cx, cy, initialRadius, 0);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        SplashScreenView.this.setVisibility(GONE);
                    }
                });
                anim.start();

                break;
            case TWO_STAGE_FADE_AND_HIDE:
                // Fades only the children, leaving the view's own background, then hands off to
                // FADE_AND_HIDE to fade the view itself, about 300 ms in all.
                ValueAnimator fadeAnim = ValueAnimator.ofFloat(1.0f, 0.0f);
                // use a short animation for responsiveness
                fadeAnim.setDuration(150);
                fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            child.setAlpha(value);
                        }
                    }
                });
                fadeAnim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animate(AnimationType.FADE_AND_HIDE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                fadeAnim.start();
            default:
                break;
        }
    }

    private boolean isErrorFromNonExistingPreviewPublication(DistributionException distributionException) {
        return _settingsService.isPreview()
            && distributionException.getResponseCode() == 404
            && distributionException.getUrl().toString().endsWith(_settingsService.getPublicationHref())
            && ((Publication) MainApplication.getPublication().getCurrent()).isShell();
    }

    private void showPreviewHintDialog() {
        if (_previewHintDialog == null) {
            _previewHintDialog = new AlertDialog.Builder(_context)
                .setTitle(R.string.alert_no_preview_content_found_title)
                .setMessage(R.string.alert_no_preview_content_found)
                .setPositiveButton(android.R.string.yes, null)
                .create();
        }
        if (!_previewHintDialog.isShowing()) {
            _previewHintDialog.show();
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // onLayout casts every child's layout params to MarginLayoutParams to read its margins, so
        // children must be given that type.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view always takes the full size it is offered, whatever the spec mode.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // get relevant measurements for this view
        setMeasuredDimension(widthSize, heightSize);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // pass-down relevant measurements to the child views
                int childWidth, childHeight;
                int childWidthMode, childHeightMode;
                LayoutParams lp = child.getLayoutParams();

                // indicate what the measurements of the current view means
                // for its children: in case it's constrained, specify a max of the view's width and height
                if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidth = widthSize;
                } else {
                    childWidth = lp.width;
                }
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    childHeight = heightSize;
                } else {
                    childHeight = lp.height;
                }

                if (lp.width == LayoutParams.MATCH_PARENT) {
                    childWidthMode = MeasureSpec.AT_MOST;
                } else if (lp.width == LayoutParams.WRAP_CONTENT) {
                    childWidthMode = MeasureSpec.UNSPECIFIED;
                } else {
                    childWidthMode = MeasureSpec.EXACTLY;
                }
                if (lp.height == LayoutParams.MATCH_PARENT) {
                    childHeightMode = MeasureSpec.AT_MOST;
                } else if (lp.height == LayoutParams.WRAP_CONTENT) {
                    childHeightMode = MeasureSpec.UNSPECIFIED;
                } else {
                    childHeightMode = MeasureSpec.EXACTLY;
                }

                child.measure(
                    MeasureSpec.makeMeasureSpec(childWidth, childWidthMode),
                    MeasureSpec.makeMeasureSpec(childHeight, childHeightMode));
            }
        }
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
        // Layout can happen before setOperation, so the child lookup also runs here.
        if (!_hasPostConstructed) {
            postConstruct();
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // progress wheel
        int childLeft;
        int childTop;
        int childWidth;
        int childHeight;
        childWidth = _progressWheel.getMeasuredWidth();
        childHeight = _progressWheel.getMeasuredHeight();
        // The wheel, image and retry button are each centered on their own size, so they overlap
        // in the middle. Example: a 200x200 wheel in a 1080x1920 view spans (440, 860) to (640,
        // 1060).
        childLeft = Math.round((width - childWidth) / 2);
        childTop = Math.round((height - childHeight) / 2);
        int progressWheelTop = childTop;
        int progressWheelBottom = childTop + childHeight;
        _progressWheel.layout(childLeft, childTop, (childLeft + childWidth), progressWheelBottom);

        // circular image view
        childWidth = _imageView.getMeasuredWidth();
        childHeight = _imageView.getMeasuredHeight();
        childLeft = Math.round((width - childWidth) / 2);
        childTop = Math.round((height - childHeight) / 2);
        _imageView.layout(childLeft, childTop, (childLeft + childWidth), (childTop + childHeight));

        // retry button
        childWidth = _retryButton.getMeasuredWidth() + _retryButton.getPaddingLeft() + _retryButton.getPaddingRight();
        childHeight = _retryButton.getMeasuredHeight() + _retryButton.getPaddingTop() + _retryButton.getPaddingBottom();
        childLeft = Math.round((width - childWidth) / 2);
        childTop = Math.round((height - childHeight) / 2);
        _retryButton.layout(childLeft, childTop, (childLeft + childWidth), (childTop + childHeight));

        // layout children above progress wheel, stacked upwards
        int centerChildTop = progressWheelTop;
        for (int i = indexOfChild(_progressWheel) - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight() + lp.bottomMargin;
                childLeft = Math.round((width - childWidth) / 2);
                centerChildTop -= childHeight;
                child.layout(childLeft, centerChildTop, (childLeft + childWidth), (centerChildTop + childHeight));
            }
        }

        // layout children after the retry button, stacked downwards from the progress wheel
        centerChildTop = progressWheelBottom;
        for (int i = indexOfChild(_retryButton) + 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                childLeft = Math.round((width - childWidth) / 2);
                child.layout(childLeft, (centerChildTop + lp.topMargin), (childLeft + childWidth), (centerChildTop + lp.topMargin + childHeight));
                centerChildTop += lp.topMargin + childHeight;
            }
        }
        // The image is loaded from layout because the requested size depends on the image view's
        // laid-out width and height.
        loadImage();
    }

    private void loadImage() {
        // Needs both values from setImageViewUrl; while either is missing the flag is not
        // consumed, so a later layout can try again.
        if (_dynamicImageUrl != null && _parentPath != null && _isImageLoaded.compareAndSet(false, true)) {
            _backgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The URL is built on the background executor from the image view's
                        // current size and the device's image size percent. An IOException is
                        // logged and, with the flag already set, the image is not requested again.
                        final String url = _settingsService.createDeliveryUrl(_parentPath, _dynamicImageUrl.getHrefForSize(_imageView.getWidth(), _imageView.getHeight(), _deviceUtils.getImageSizePercent()));
                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "splashscreen size %s x %s url: %s", _imageView.getWidth(), _imageView.getHeight(), url);
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Fetching splash screen icon %s", url);
                                // Glide loads the image center-cropped with a cross-fade and
                                // caches the source download on disk.
                                if (url != null) {
                                    // the activity may have been destroyed before this runs
                                    Activity activity = (Activity) _context;
                                    if (!activity.isDestroyed()) {
                                        Glide.with(activity).load(url).centerCrop().crossFade().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(_imageView);
                                    }
                                }
                            }
                        });
                    } catch (IOException exception) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, exception, "Failed to get splashscreen thumbnail url");
                    }
                }
            });
        }
    }

    /**
     * REVEAL_AND_HIDE falls back to TWO_STAGE_FADE_AND_HIDE below Lollipop, and
     * TWO_STAGE_FADE_AND_HIDE ends with FADE_AND_HIDE.
     */
    public enum AnimationType {
        REVEAL_AND_HIDE,
        FADE_AND_HIDE,
        TWO_STAGE_FADE_AND_HIDE
    }
}
