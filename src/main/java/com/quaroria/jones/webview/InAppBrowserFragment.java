package com.quaroria.jones.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.utils.ExternalIntentHandler;
import com.quaroria.jones.web.WebViewUtils;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Fragment hosting an in-app browser: a WebView, a progress bar, and back, forward, cancel/refresh
 * and open-externally buttons placed in the activity's action bar. The URL and optional article id
 * come from the host activity's intent extras. When an article id is given, the article is loaded
 * and passed to the client factory so shared resources resolve locally. The inflated container
 * view is kept and returned again on later onCreateView calls, so the page is not reloaded when
 * the view is recreated. A WebChromeClient progress callback keeps the progress bar, the
 * cancel/refresh icon and the back/forward enabled state in step with loading.
 */
public class InAppBrowserFragment extends Fragment {

    @Inject
    WebViewUtils _webViewUtils;

    @Inject
    WebViewClientFactory _webViewClientFactory;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    /**
     * Kept across view re-creation; a non-null value means the WebView is already set up and
     * loaded.
     */
    private ViewGroup _containerView = null;

    private WebView _webView = null;

    private ProgressBar _progressBar = null;

    private ImageButton _backButton = null;

    private ImageButton _forwardButton = null;

    private ImageButton _cancelRefreshButton = null;

    private ImageButton _externalButton = null;

    /**
     * Both values are read from the activity intent's extras in onCreateView.
     */
    private String _url = null;

    private String _articleId = null;

    /**
     * Progress 100 means the page has finished loading, so the button reloads; at any lower value
     * it stops the current load.
     */
    private final View.OnClickListener _cancelRefreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_webView.getProgress() == 100) {
                _webView.reload();
            } else {
                _webView.stopLoading();
            }
        }
    };

    private final View.OnClickListener _goBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Buttons are refreshed right away, and later progress callbacks refresh them again as
            // the history settles.
            _webView.goBack();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _goForwardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _webView.goForward();
            updateNavigationButtons();
        }
    };

    private final View.OnClickListener _openExternalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hands the page currently shown, not the initial _url, to the external handler.
            _externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
        }
    };

    /**
     * On every progress step the bar, the cancel/refresh icon and the back/forward enabled state
     * are updated together.
     */
    private final WebChromeClient _webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            updateProgress(newProgress);
            updateNavigationButtons();
        }
    };

    public InAppBrowserFragment() {
        // Inject the dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onDestroy() {
        // Loading a blank page replaces the current content before the fragment goes away; this
        // assumes onCreateView has already created the WebView.
        _webView.loadUrl("about:blank");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the retained container is detached from its old
        // parent before it is returned again.
        if (_containerView != null) {
            if (_containerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) _containerView.getParent()).removeView(_containerView);
            }
            // Set up the action bar for this fragment each time we're re-created
            updateActionBar(inflater);
            // Returns early without calling loadUrl, so the existing page and its history are
            // kept.
            return _containerView;
        }

        // Uses the application context's inflater with no root, so the inflated hierarchy is bound
        // to the application context rather than the passed container.
        LayoutInflater localInflater = (LayoutInflater) MainApplication.getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the layout for this fragment
        _containerView = (ViewGroup) localInflater.inflate(R.layout.fragment_in_app_browser, null);

        // Grab references to common elements
        _webView = (WebView) _containerView.findViewById(R.id.in_app_web_view);
        // _webView is assigned before updateActionBar because updateActionBar reads its progress
        // and history.
        _progressBar = (ProgressBar) _containerView.findViewById(R.id.in_app_web_view_progress);

        // Set up the action bar for this fragment
        updateActionBar(localInflater);

        // The shared viewer config is applied first, so the settings below override it wherever
        // they overlap.
        _webViewUtils.applyViewerConfig(_webView);

        // Together these lay the page out at its viewport width and start zoomed out to fit the
        // screen.
        _webView.getSettings().setLoadWithOverviewMode(true);
        _webView.getSettings().setUseWideViewPort(true);

        // Allow zoom
        _webView.getSettings().setSupportZoom(true);
        _webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        _webView.getSettings().setDisplayZoomControls(false);

        // Grab our URL and article ID to use when starting things off
        final Bundle args = getActivity().getIntent().getExtras();
        // The extras must be present, or args is null and the lookups throw; _url is loaded as is,
        // with no validation.
        _url = args.getString("url");
        _articleId = args.getString("articleId");

        Article article = null;

        // Only look up the article when an article ID was passed
        if (_articleId != null) {
            // Load the article out of the database
            synchronized (Article.DATABASE_LOCK) {
                try {
                    article = (Article) Article.getDao().queryForId(_articleId);
                } catch (SQLException e) {
                    // On a failed query the article stays null and the browser still opens the URL
                    // without article context.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Article from Database");
                }
            }
        }

        // Create the client for the article, which may be null
        final InAppBrowserClient client = _webViewClientFactory.createInAppBrowserClient(article);

        // Both clients are installed before loadUrl, so the very first request already goes
        // through URL filtering and progress tracking.
        _webView.setWebViewClient(client);
        _webView.setWebChromeClient(_webChromeClient);

        _webView.loadUrl(_url);

        return _containerView;
    }

    private void updateActionBar(LayoutInflater inflater) {
        // The host activity must be an AppCompatActivity with a support action bar; otherwise the
        // cast or the later calls fail.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Draw no title or icon
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

        // Show our custom view
        actionBar.setDisplayShowCustomEnabled(true);
        final View actionBarView = inflater.inflate(R.layout.inapp_webview_action_bar, null);
        actionBar.setCustomView(actionBarView);

        // Set each of the buttons
        _backButton = (ImageButton) actionBarView.findViewById(R.id.webview_back_button);
        _backButton.setOnClickListener(_goBackClickListener);
        _forwardButton = (ImageButton) actionBarView.findViewById(R.id.webview_forward_button);
        _forwardButton.setOnClickListener(_goForwardClickListener);
        // Called before _cancelRefreshButton is assigned; this works because
        // updateNavigationButtons touches only the back and forward buttons.
        updateNavigationButtons();
        _cancelRefreshButton = (ImageButton) actionBarView.findViewById(R.id.webview_cancel_refresh_button);
        _cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
        // Must follow the _cancelRefreshButton assignment, because updateProgress may set its
        // icon; for example, a fresh view at progress 0 shows the bar and the cancel icon.
        updateProgress(_webView.getProgress());
        _externalButton = (ImageButton) actionBarView.findViewById(R.id.webview_external_button);
        _externalButton.setOnClickListener(_openExternalClickListener);
    }

    private void updateNavigationButtons() {
        // Enabled state mirrors the WebView history; before any navigation both buttons are
        // disabled.
        _backButton.setEnabled(_webView.canGoBack());
        _forwardButton.setEnabled(_webView.canGoForward());
    }

    private void updateProgress(int value) {
        // Progress callbacks can arrive after the fragment is detached, when getResources would
        // throw, so updates are skipped then.
        if (isAdded()) {
            // Show progress bar if it's not showing already
            if (value < 100 && _progressBar.getVisibility() == View.GONE) {
                _progressBar.setVisibility(View.VISIBLE);

                // Update the button image
                _cancelRefreshButton.setImageResource(R.drawable.ic_action_cancel);
                _cancelRefreshButton.setContentDescription(getResources().getString(
                        R.string.webview_cancel_button));
            }

            _progressBar.setProgress(value);

            // If we're done loading, hide the progress bar
            if (value == 100) {
                _progressBar.setVisibility(View.GONE);

                // Update the button image
                _cancelRefreshButton.setImageResource(R.drawable.ic_action_refresh);
                _cancelRefreshButton.setContentDescription(getResources().getString(
                        R.string.webview_refresh_button));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView exists only after onCreateView, so pause and resume are forwarded only when
        // it has been created.
        if (_webView != null) {
            _webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_webView != null) {
            _webView.onResume();
        }
    }

}
