/*
 * Shows one card of a browse collection: a thumbnail and up to three text fields, sized, placed,
 * coloured and bordered from a DistilledCardTemplate rather than from the XML layout. The host
 * calls setDistilledTemplate to find the child views, then setCard to fill the texts and
 * accessibility label, and sets the parent element and collection context that clicks need. Until
 * the template is initialized, measuring registers on its distillationComplete signal and re-lays
 * out when it fires. Each measure pass with a ready template reapplies the styling and starts the
 * thumbnail load at most once per card: URLs are built on a background thread, then Glide runs on
 * the UI thread. Taps come through the exposed gesture listener and end in navigation or a banner
 * link with analytics tracking, while thumbnail completion feeds the prefetch manager and an
 * optional CardViewListener.
 */
package com.quaroria.jones.browseview.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.ArticleEvents;
import com.quaroria.jones.analytics.BannerEvents;
import com.quaroria.jones.analytics.CollectionEvents;
import com.quaroria.jones.browseview.utils.ReplacementTokenParser;
import com.quaroria.jones.collectionview.CollectionContext;
import com.quaroria.jones.collectionview.controller.LoadAt;
import com.quaroria.jones.collectionview.controller.NavigationController;
import com.quaroria.jones.collectionview.gesture.HasOnGestureListener;
import com.quaroria.jones.collectionview.gesture.OnGestureListener;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.glide.DpsGlideUrl;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Banner;
import com.quaroria.jones.model.Card;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.CollectionScrollPosition;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.DistilledCardTemplate;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.vo.CardTemplateDescriptor;
import com.quaroria.jones.operation.article.ApplicationDownloadManager;
import com.quaroria.jones.operation.prefetch.PrefetchManager;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.FontUtils;
import com.quaroria.jones.utils.PerformanceLogger;
import com.quaroria.jones.utils.PreferencesService;
import com.quaroria.jones.utils.UriUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class CardView extends ViewGroup implements HasOnGestureListener {

    /**
     * The injected fields are package-private so that the members injector in this package can
     * assign them. They are all set in the constructor before anything else uses them.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    ArticleEvents _articleEvents;

    @Inject
    BannerEvents _bannerEvents;

    @Inject FontUtils _fontUtils;

    @Inject PrefetchManager _prefetchManager;

    @Inject ApplicationDownloadManager _downloadManager;

    @Inject DeviceUtils _deviceUtils;

    private OnGestureListener _gestureListener;
    private Card _card;
    private ImageView _thumbnail;
    private View _thumbnailBackground;
    private LinearLayout _metadataGroup;
    private TextView _field1;
    private TextView _field2;
    private TextView _field3;
    private View _transitionView;
    /**
     * _collectionElement is the parent element that shows this card, set by
     * setParentCollectionElement. _collectionContext supplies the navigation controller and the
     * activity. Both stay null until their setters run, and both clicks and thumbnail loading read
     * them.
     */
    private CollectionElement _collectionElement = null;
    private CollectionContext _collectionContext = null;
    private DistilledCardTemplate _distilledTemplate = null;

    /**
     * Guards the thumbnail request so that repeated measure passes start only one load per card.
     * setCard resets it to false.
     */
    private AtomicBoolean _thumbnailImageLoaded = new AtomicBoolean(false);
    private Context _context;

    /**
     * The theme's selectableItemBackground, painted over the card in draw() to give press
     * feedback. Its state, bounds and hotspot follow this view through the overrides below.
     */
    private Drawable _foregroundDrawable;

    /**
     * Registered on a pending template's signal in onMeasure. View.post queues requestLayout on
     * this view's UI thread, whichever thread dispatches the signal. The next measure pass then
     * finds the template initialized.
     */
    private Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(final Void input) {
            CardView.this.post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    };

    /**
     * Dispatches the click by content type. Tap handling makes the view unclickable before
     * performClick, so each branch ends by making it clickable again. For Article and Collection
     * this happens inside openNewFragment.
     */
    View.OnClickListener _cardViewOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v ) {

            ContentElement content = _card.getContentElement();

            if (content instanceof Article || content instanceof Collection) {
                CardView.this.openNewFragment();
            } else if (content instanceof Banner) {

                Banner b = (Banner) content;

                _bannerEvents.trackClick(_card.getCollectionElement(), _collectionElement);

                Uri uri = Uri.parse(b.getWebLinkUrl());
                // getScheme returns null for a URI without a scheme. isContentClickable only
                // checks that the web link URL is non-null, so a schemeless banner link falls
                // through to UriUtils.
                String scheme = uri.getScheme();
                // navto and goto are compared case-insensitively. navto also passes this card to
                // the navigation controller, while goto passes only the URI.
                if ("navto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleNavToUri(uri, CardView.this);
                } else if ("goto".equalsIgnoreCase(scheme)) {
                    _collectionContext.getNavigationController().handleGoToUri(uri);
                } else {
                    // Any other scheme, including none, goes to UriUtils. The last argument is
                    // true only for http or file URIs.
                    UriUtils.handleUri(null, uri, UriUtils.isHttpUri(uri) || UriUtils.isFileUri(uri));
                }
                CardView.this.setClickable(true);
            } else {
                CardView.this.setClickable(true);
                // Only Article, Collection and Banner are expected here. Anything else restores
                // clickability first, so the card is not left disabled, and then throws.
                throw new IllegalStateException("Illegal ContentElement card clicked: " + content);
            }
        }
    };

    public CardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        _context = context;

        // Injection must come first, because the click listener and later calls use the injected
        // services.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        setOnClickListener(_cardViewOnClickListener);

        // A one-element attribute array, so the drawable is read at index 0. The TypedArray is
        // recycled once the drawable has been taken.
        int[] attrs = new int[]{ android.R.attr.selectableItemBackground };

        TypedArray ta = context.obtainStyledAttributes(attrs);

        _foregroundDrawable = ta.getDrawable(0);

        ta.recycle();

        // Setting this view as the drawable's callback, together with verifyDrawable, lets the
        // drawable's state animations invalidate and redraw the card.
        _foregroundDrawable.setCallback(this);

        // Touch handling for the card. onTouchEvent itself returns false, so the pressed state and
        // clicks are driven from these callbacks.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture, so the later callbacks for it arrive.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                if (isClickable()) {
                    setPressed(true);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Starts as true, so a tap on an unclickable card is still reported as handled. A
                // clickable card is disabled before performClick, which ignores further taps until
                // the click listener re-enables it. The pressed highlight is cleared after the
                // platform's pressed-state duration.
                boolean handled = true;
                if (isClickable()) {
                    CardView.this.setClickable(false);

                    setPressed(true);

                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());

                    handled = performClick();
                }
                return handled;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (isClickable()) {
                    setPressed(true);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressed(false);
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    performLongClick();
                }
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                // Focus is requested only when the view is focusable in touch mode and does not
                // already hold focus.
                if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
                    requestFocus();
                }
                return true;
            }

            @Override
            public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D scrollDelta) {
                // Any scroll cancels the press highlight. Returning null means this view offers no
                // scroll descriptor.
                setPressed(false);
                return null;
            }
        };
    }

    /**
     * Runs only when a different template instance arrives; setting the same instance again skips
     * the view lookups. The child views are found here, so this must be called before setCard,
     * onMeasure or onLayout use them.
     */
    public void setDistilledTemplate(final DistilledCardTemplate template) {
        if (template != _distilledTemplate) {
            _distilledTemplate = template;

            _thumbnail = (ImageView)findViewById(R.id.card_thumbnail);
            _thumbnailBackground = findViewById(R.id.card_thumbnail_background);

            _metadataGroup = (LinearLayout)findViewById(R.id.card_metadata_group);
            _field1 = (TextView)findViewById(R.id.card_textfield_1);
            _field2 = (TextView)findViewById(R.id.card_textfield_2);
            _field3 = (TextView)findViewById(R.id.card_textfield_3);
            _transitionView = findViewById(R.id.card_transition_screen);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                _transitionView.setTransitionName(UUID.randomUUID().toString()); // this has to be unique among ALL transition names
            }

            updateTemplateProperties();
        }
    }

    public DistilledCardTemplate getDistilledCardTemplate() {
        return _distilledTemplate;
    }

    /**
     * Applies the template's margins, colours, fonts, alignment and padding to the card and its
     * children. It does nothing until the template is initialized. Because onMeasure calls it on
     * every pass, text that setCard sets after the template still decides each field's visibility
     * on the next measure.
     */
    @SuppressLint("NewApi")
    private void updateTemplateProperties() {
        if (_distilledTemplate.initialized) {
            // Assumes the card sits in a RecyclerView. The margins are written into its layout
            // params, which are then set back so the change is applied.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)getLayoutParams();
            lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop, _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            setLayoutParams(lp);

            setBackgroundColor(_distilledTemplate.backgroundColor);

            // SRC_OVER draws the overlay colour on top of the image, so a translucent colour tints
            // it and an opaque colour hides it.
            _thumbnail.setColorFilter(_distilledTemplate.image.overlayColor, PorterDuff.Mode.SRC_OVER);

            _thumbnailBackground.setBackgroundColor(_distilledTemplate.image.backgroundColor);

            DistilledCardTemplate.DistilledTextField field = _distilledTemplate.metadataGroup.field1;

            // A field is shown only when the template defines it and setCard gave it non-empty
            // text. Otherwise it is GONE and takes no space in the metadata group.
            if (field != null && _field1.getText().length() != 0) {
                _field1.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);

                _field1.setWidth(field.width);
                _field1.setBackgroundColor        (field.backgroundColor);
                _field1.setTextColor(field.fontColor);
                // With one argument, setTextSize treats the value as scaled pixels. The line
                // spacing adds a fixed extra amount and keeps the multiplier at 1.
                _field1.setTextSize(field.fontSize);
                _field1.setLineSpacing(field.addedLineHeight, 1.0f);

                _field1.setTypeface(_fontUtils.getFontFace(field.fontFace));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field1.setLetterSpacing(field.letterSpacing);
                }

                // Any alignment other than CENTER or RIGHT falls back to LEFT.
                switch(field.align) {
                    case CENTER:
                        _field1.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field1.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        _field1.setGravity(Gravity.LEFT);
                        break;
                }

                _field1.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);
                _field1.setLayoutParams(llp);
            } else {
                _field1.setVisibility(View.GONE);
            }

            // field2 and field3 repeat the field1 steps with their own template values and their
            // own visibility rule.
            field = _distilledTemplate.metadataGroup.field2;

            if (field != null && _field2.getText().length() != 0) {
                _field2.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);

                _field2.setWidth(field.width);
                _field2.setBackgroundColor        (field.backgroundColor);
                _field2.setTextColor(field.fontColor);
                _field2.setTextSize(field.fontSize);
                _field2.setLineSpacing(field.addedLineHeight, 1.0f);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field2.setLetterSpacing(field.letterSpacing);
                }

                switch(field.align) {
                    case CENTER:
                        _field2.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field2.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        _field2.setGravity(Gravity.LEFT);
                        break;
                }

                _field2.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);

                _field2.setLayoutParams(llp);

                _field2.setTypeface(_fontUtils.getFontFace(field.fontFace));

            } else {
                _field2.setVisibility(View.GONE);
            }

            field = _distilledTemplate.metadataGroup.field3;

            if (field != null && _field3.getText().length() != 0) {
                _field3.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                llp.setMargins(field.marginLeft, field.marginTop, field.marginRight, field.marginBottom);

                _field3.setWidth(field.width);
                _field3.setBackgroundColor        (field.backgroundColor);
                _field3.setTextColor(field.fontColor);
                _field3.setTextSize(field.fontSize);
                _field3.setLineSpacing(field.addedLineHeight, 1.0f);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _field3.setLetterSpacing(field.letterSpacing);
                }

                switch(field.align) {
                    case CENTER:
                        _field3.setGravity(Gravity.CENTER_HORIZONTAL);
                        break;
                    case RIGHT:
                        _field3.setGravity(Gravity.RIGHT);
                        break;
                    default:
                        _field3.setGravity(Gravity.LEFT);
                        break;
                }

                _field3.setPadding(field.paddingLeft, field.paddingTop, field.paddingRight, field.paddingBottom);

                _field3.setLayoutParams(llp);

                _field3.setTypeface(_fontUtils.getFontFace(field.fontFace));

            } else {
                _field3.setVisibility(View.GONE);
            }

            _metadataGroup.setPadding(_distilledTemplate.metadataGroup.paddingLeft, _distilledTemplate.metadataGroup.paddingTop, _distilledTemplate.metadataGroup.paddingRight, _distilledTemplate.metadataGroup.paddingBottom);

            // The group is a LinearLayout, so this gravity places its visible fields vertically.
            // BOTTOM and CENTER map directly, and any other value maps to TOP.
            switch(_distilledTemplate.metadataGroup.align) {
                case BOTTOM:
                    _metadataGroup.setGravity(Gravity.BOTTOM);
                    break;
                case CENTER:
                    _metadataGroup.setGravity(Gravity.CENTER_VERTICAL);
                    break;
                default:
                    _metadataGroup.setGravity(Gravity.TOP);
                    break;
            }

            _metadataGroup.setBackgroundColor(_distilledTemplate.metadataGroup.backgroundColor);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The transition overlay is always measured with the parent's specs, since onLayout always
        // spreads it over the whole card.
        _transitionView.measure(widthMeasureSpec, heightMeasureSpec);

        // With a ready template, the card and each child get EXACTLY specs taken from the template
        // sizes, and the parent's specs are ignored. For example, a 300 by 200 template measures
        // the card at 300x200 whatever the RecyclerView offers.
        if (_distilledTemplate.initialized) {
            updateTemplateProperties();

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY)
            );

            _thumbnailBackground.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY)
            );

            _thumbnail.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.image.height, MeasureSpec.EXACTLY)
            );

            _metadataGroup.measure(
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(_distilledTemplate.metadataGroup.height, MeasureSpec.EXACTLY)

            );

            // Called on every measure pass. The loaded flag keeps this to a single request per
            // card.
            loadImage();
        } else {
            // Not ready yet: the refresher is registered on the template's distillationComplete
            // signal and the card is measured with the parent's specs. The handler's requestLayout
            // brings the template-based measure later.
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Layout coordinates are relative to this view, so r - l and b - t give its size. For
        // example, l=40 and r=340 make the overlay 300 wide.
        _transitionView.layout(0, 0, r - l, b - t);

        if (_distilledTemplate.initialized) {
            // When the template image is not visible, the thumbnail and its background are not
            // laid out. The metadata group is always placed from the template bounds.
            if (_distilledTemplate.image.isVisible) {
                _thumbnailBackground.layout(
                        _distilledTemplate.image.left,
                        _distilledTemplate.image.top,
                        _distilledTemplate.image.right,
                        _distilledTemplate.image.bottom);

                _thumbnail.layout(
                        _distilledTemplate.image.left,
                        _distilledTemplate.image.top,
                        _distilledTemplate.image.right,
                        _distilledTemplate.image.bottom);
            }

            _metadataGroup.layout(
                    _distilledTemplate.metadataGroup.left,
                    _distilledTemplate.metadataGroup.top,
                    _distilledTemplate.metadataGroup.right,
                    _distilledTemplate.metadataGroup.bottom
            );
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Borders are drawn after the children, so they sit on top of them. Each border is a
        // filled rectangle of its stroke width along one edge. With width 300 and a right stroke
        // of 2, the right border covers x 298 to 300 over the full height. The top border is drawn
        // last, so it covers the corners it shares with the side borders.
        super.dispatchDraw(canvas);
        if (_distilledTemplate.initialized) {
            final int width = getMeasuredWidth();
            final int height = getMeasuredHeight();

            Paint p = new Paint();

            p.setColor(_distilledTemplate.borderRight.color);
            canvas.drawRect(width - _distilledTemplate.borderRight.stroke, 0, width, height, p);

            p.setColor(_distilledTemplate.borderLeft.color);
            canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, height, p);

            p.setColor(_distilledTemplate.borderBottom.color);
            canvas.drawRect(0, height - _distilledTemplate.borderBottom.stroke, width, height, p);

            p.setColor(_distilledTemplate.borderTop.color);
            canvas.drawRect(0, 0, width, _distilledTemplate.borderTop.stroke, p);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Copies the view's pressed and focused state to the foreground so the selectable
        // background reacts, then redraws.
        _foregroundDrawable.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the foreground covering the whole card at its current size.
        _foregroundDrawable.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs dispatchDraw, so the foreground is painted over both the children and
        // the borders.
        super.draw(canvas);
        _foregroundDrawable.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Needed so that invalidations from the foreground drawable, which is not this view's
        // background, are accepted.
        return super.verifyDrawable(who) || who == _foregroundDrawable;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        // Ends the foreground's state animation together with those of the view's own drawables.
        _foregroundDrawable.jumpToCurrentState();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Moves the foreground's ripple origin to the touch point.
        _foregroundDrawable.setHotspot(x, y);
    }

    /**
     * Binds a card. The thumbnail is cleared and both flags are reset, so the next measure loads
     * this card's image and the CardViewListener can fire again. This method uses the text fields,
     * so setDistilledTemplate must have run first.
     */
    public void setCard(final Card c) {
        _card = c;

        if (_thumbnail != null) {
            _thumbnail.setImageResource(android.R.color.transparent);
        }

        _thumbnailImageLoaded.set(false);
        _isThumbnailDone.set(false);

        ContentElement content = c.getContentElement();

        CardTemplateDescriptor.MetadataGroup group = c.getTemplate().getMetadataGroup();

        // Holds the texts of the defined fields joined by single spaces. For example, field1 "A",
        // no field2 and field3 "C" give "A C". If no field is defined it stays empty and the
        // noTitle string is used instead.
        String contentDescriptionForAccessibility = "";

        if (group.field1 != null) {
            // Tokens in the template text are replaced with values from the content element. The
            // result becomes both the field text and part of the accessibility text.
            String textField1 = ReplacementTokenParser.parseTokenString(group.field1.text, content, _context);
            _field1.setText(textField1);

            contentDescriptionForAccessibility = textField1;
        } else {
            _field1.setText("");
        }

        if (group.field2 != null) {
            String textField2 = ReplacementTokenParser.parseTokenString(group.field2.text, content, _context);
            _field2.setText(textField2);

            contentDescriptionForAccessibility = contentDescriptionForAccessibility + " " + textField2;
        } else {
            _field2.setText("");
        }

        if (group.field3 != null) {
            String textField3 = ReplacementTokenParser.parseTokenString(group.field3.text, content, _context);
            _field3.setText(textField3);

            contentDescriptionForAccessibility = contentDescriptionForAccessibility + " " + textField3;
        } else {
            _field3.setText("");
        }

        setContentDescriptionForAccessibility(contentDescriptionForAccessibility);

        // Clickability follows the content. Unclickable cards are ignored by the tap and
        // long-press callbacks.
        setClickable(isContentClickable(content));
    }

    // is this a card that we can click on?
    private boolean isContentClickable(ContentElement content) {
        // Any content that is not a banner is clickable. A banner is clickable only when its tap
        // action is WEB_LINK and its URL is non-null.
        boolean result = true;
        if (content instanceof Banner) {
            Banner bannerContent = (Banner) content;
            if (bannerContent.getTapAction() != Banner.TapAction.WEB_LINK || (bannerContent.getWebLinkUrl() == null)) {
                result = false;
            }
        }
        return result;
    }

    public void setParentCollectionElement(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
    }

    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
    }

    public Card getCard() {
        return _card;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawableHotspotChanged(event.getX(), event.getY());
        }
        // Returning false leaves all touch handling to the gesture listener. This method only
        // moves the ripple hotspot.
        return false;
    }

    public void setContentDescriptionForAccessibility(String contentDescription) {
        // Null or empty text falls back to the noTitle resource, so the card always has an
        // accessibility label.
        if (!Strings.isNullOrEmpty(contentDescription)) {
            setContentDescription(contentDescription);
        } else {
            setContentDescription(getResources().getString(R.string.noTitle));
        }
    }

    private boolean shouldSkipLevel(final ContentElement content) {
        // Defaults to false when the preference is unset.
        boolean isSkippingBrowsePage = _preferencesService.getBoolean("SkipCollectionBrowsePage", false);

        boolean shouldSkipLevel = false;
        // Only collections can skip a level: either globally through the preference, or when the
        // collection opens straight to its content view.
        if ((content instanceof Collection) && (isSkippingBrowsePage || (Collection.OpenTo.CONTENT_VIEW == ((Collection) content).getOpenTo()))) {
            shouldSkipLevel = true;
        }

        return shouldSkipLevel;
    }

    /**
     * Navigates into the tapped article or collection. With no current activity it only logs and
     * re-enables the card. Otherwise it records where to scroll back to, builds a LoadAt that
     * depends on the parent element, tracks the click and navigates. Without a parent element no
     * LoadAt is built, and navigateTo receives null.
     */
    private void openNewFragment() {
        Activity activity = MainApplication.getCurrentActivity();

        if (activity == null) {
            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Current activity was null when trying to open a new activity.");
            setClickable(true);
        } else {

            // refresh the unversioned reference of the clicked element
            if (!_card.getCollectionElement().isVersioned()) {
                _card.getCollectionElement().getUnversionedReference().update(false);
            }

            final ContentElement content = _card.getContentElement();
            LoadAt loadAt = null;
            if (_collectionElement != null) {
                // remember the position we navigated from so we can scroll back to it
                _collectionElement.setScrollPosition(new CollectionScrollPosition(content.getName()), new NavigationController.ScrollDescriptor(this, false), false);
                // Persists, in the background, the scroll position saved just above, before
                // navigating away.
                _collectionElement.backgroundPersist();

                // Figure out the next LoadAt
                ContentElement currentElement = _collectionElement.getContentElement();

                // search results load via the search keyword
                if (currentElement instanceof Collection && ((Collection)currentElement).isSearch()) {
                    // The target type follows the tapped content: VIEW for a collection and
                    // ARTICLE for anything else.
                    LoadAt.Target target = new LoadAt.Target(
                            content instanceof Collection ? LoadAt.TargetType.VIEW : LoadAt.TargetType.ARTICLE,
                            content.getName());
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_SEARCH_RESULT, ((Collection) currentElement).getSearchKeyword(), target);
                } else if (shouldSkipLevel(content)) {
                    // Skipping a level loads by the tapped card's own element id rather than the
                    // parent's. On the background executor it also checks that element's
                    // unversioned reference for updates, unless the content is a shell.
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID,
                            _card.getCollectionElement().getId(),
                            null, null, _collectionContext, null);

                    _executor.execute(new Runnable() {
                        @Override public void run() {
                            if (!content.isShell()) {
                                _card.getCollectionElement().getUnversionedReference().checkForUpdate();
                            }
                        }
                    });

                } else {
                    // Default case: load by the parent element's id.
                    loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_ELEMENT_ID,
                            _collectionElement.getId(), null, null, _collectionContext, null);
                }

                // Collections and other content go to separate analytics trackers, each given the
                // card's element and its parent.
                if (content instanceof Collection) {
                    _collectionEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                } else {
                    _articleEvents.trackClick(_card.getCollectionElement(), _collectionElement);
                }
            }

            // Navigate
            _collectionContext.getActivity().navigateTo(loadAt, this);
            // Re-enables the card once navigation has been started, undoing the disable done in
            // onSingleTapUp.
            CardView.this.setClickable(true);
        }
    }

    /**
     * Fades the overlay in from 10% to full opacity over 200 ms. On versions before Lollipop it
     * does nothing.
     */
    public void showTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _transitionView.setVisibility(View.VISIBLE);
            AlphaAnimation alpha = new AlphaAnimation(0.1F , 1.0F);
            alpha.setDuration(200);
            _transitionView.startAnimation(alpha);
        }
    }

    public void hideTransitionView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Fades the overlay out over 200 ms and only then sets it INVISIBLE, so it stays
            // visible while the animation runs.
            AlphaAnimation alpha = new AlphaAnimation(1.0F , 0);
            alpha.setDuration(200);

            alpha.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    _transitionView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            _transitionView.startAnimation(alpha);
        }
    }

    public View getTransitionView() {
        return _transitionView;
    }

    /**
     * Starts the thumbnail load. Only the first call per card that has a default thumbnail href
     * gets past the compareAndSet. Without such an href the card counts as done at once and is
     * prefetched. URLs are built off the UI thread, and Glide is started on the UI thread.
     */
    private void loadImage() {
        final ContentElement content = _card.getContentElement();

        if (content.getDynamicThumbnailHref() != null &&
                content.getDynamicThumbnailHref().getDefaultHref() != null && _thumbnailImageLoaded.compareAndSet(false, true)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The resized URL requests a size fitted to the template's image width and
                        // height, scaled by the device's image size percent.
                        final String resizedThumbnailURL = _settingsService.createDeliveryUrl(
                                content.getSelfHref(),
                                content.getDynamicThumbnailHref().getHrefForSize(
                                        _distilledTemplate.image.width,
                                        _distilledTemplate.image.height,
                                        _deviceUtils.getImageSizePercent()));

                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "thumbnail size %s x %s url: %s", _distilledTemplate.image.width,
                                _distilledTemplate.image.height, resizedThumbnailURL);

                        String originalThumbnailURL = _settingsService.createDeliveryUrl(
                                content.getSelfHref(),
                                content.getDynamicThumbnailHref().getDefaultHref());

                        // When the default-size URL equals the resized one, null is passed as the
                        // original URL to DpsGlideUrl.
                        if (originalThumbnailURL.equals(resizedThumbnailURL)) {
                            originalThumbnailURL = null;
                        }

                        if(MainApplication.isPerformance()) {
                            PerformanceLogger.startTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " +
                                    DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + resizedThumbnailURL);
                        }

                        // Copied into a final local so the UI-thread runnable can capture it.
                        final String finalOriginalUrl = originalThumbnailURL;

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // only load the thumbnail image if the activity is still alive
                                if (!((Activity) _context).isDestroyed()) {

                                    // keep track of the cards waiting for their thumbnail to load
                                    _downloadManager.registerPendingGlideView(CardView.this);

                                    // The image is centre-cropped into the thumbnail with a
                                    // cross-fade, and SOURCE caches the downloaded data on disk.
                                    // _glideListener ends the pending state on both success and
                                    // failure.
                                    Glide.with(_context)
                                            .load(new DpsGlideUrl(_collectionElement.getContentElement(), resizedThumbnailURL, finalOriginalUrl))
                                            .listener(_glideListener)
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_thumbnail);
                                }
                            }
                        });

                    } catch (IOException e) {
                        // An IOException while building a URL is only logged, and no Glide request
                        // is made for this card.
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load thumbnail url");
                    }
                }
            });
        } else {
            onThumbnailDone(true);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching counts as done: it releases the pending registration, fires the listener if it
        // has not fired yet, and cancels this card's prefetch.
        onThumbnailDone(false);
    }

    // Called when thumbnail loading has finished or failed, or the view was detached
    private void onThumbnailDone(boolean prefetchThisCard) {
        // Can be called from the Glide callbacks, from measure and from detach, possibly more than
        // once per card. getAndSet lets only the first call notify the listener, while
        // unregistering and the prefetch request or cancel run every time.
        _downloadManager.unregisterPendingGlideView(this);
        if (!_isThumbnailDone.getAndSet(true) && _cardViewListener != null) {
            _cardViewListener.onThumbnailDone();
        }
        if (prefetchThisCard) {
            _prefetchManager.requestPrefetch(_card);
        } else {
            // no longer attached, so remove from prefetch manager
            _prefetchManager.cancelPrefetch(_card);
        }
    }

    /**
     * Both callbacks return false, so Glide still applies its default handling and puts the loaded
     * image or error drawable into the target.
     */
    private final RequestListener<DpsGlideUrl, GlideDrawable> _glideListener = new RequestListener<DpsGlideUrl, GlideDrawable>() {
        @Override
        public boolean onException(Exception e, DpsGlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
            onThumbnailDone(true);
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, DpsGlideUrl model, Target<GlideDrawable> target,
                                       boolean isFromMemoryCache, boolean isFirstResource) {

            // Only in performance mode: rebuilds the same resized URL as loadImage, so the end
            // timestamp carries the same label as the start.
            if (MainApplication.isPerformance()) {
                final ContentElement content = _card.getContentElement();

                String sourceUrl = null;

                try {
                    sourceUrl = _settingsService.createDeliveryUrl(
                            content.getSelfHref(),
                            content.getDynamicThumbnailHref().getHrefForSize(
                                    _distilledTemplate.image.width,
                                    _distilledTemplate.image.height,
                                    _deviceUtils.getImageSizePercent()));

                    if (MainApplication.isPerformance()) {
                        PerformanceLogger.endTimeStamp("THUMBNAIL_REQUEST", "Thumbnail Loaded for " +
                                DpsLog.getName(_card.getContentElement()) + PerformanceLogger.URL + sourceUrl);

                    }
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.PERFORMANCE, e, "Failed to load thumbnail url");
                }
            }

            onThumbnailDone(true);
            return false;
        }
    };

    /**
     * volatile, so a listener set on one thread is seen by whichever thread runs onThumbnailDone.
     */
    private volatile CardViewListener _cardViewListener = null;

    public void setCardViewListener(CardViewListener cardViewListener) {
        _cardViewListener = cardViewListener;
    }

    /**
     * Set once a card's thumbnail work ends or the view detaches, and reset by setCard.
     * isThumbnailDone reads it.
     */
    private final AtomicBoolean _isThumbnailDone = new AtomicBoolean(false);

    public boolean isThumbnailDone() {
        return _isThumbnailDone.get();
    }

    /**
     * Receives at most one onThumbnailDone call per bound card.
     */
    public interface CardViewListener {
        void onThumbnailDone();
    }
}
