package com.quaroria.jones.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.R;
import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.web.WebViewUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class WebViewAuthenticationFragment extends DialogFragment
{
    /**
     * Filled by the application graph in the constructor, so these services are set before any
     * lifecycle callback runs.
     */
    @Inject EntitlementService _entitlementService;
    @Inject DeviceUtils _deviceUtils;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject WebViewUtils _webViewUtils;
    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    /**
     * Stays null until onCreateView has run; finishAuthentication uses it without a check.
     */
    protected WebView _webViewAuth = null;
    private TextView _closeButton = null;
    private LinearLayout _view = null;

    public WebViewAuthenticationFragment()
    {
        // Injecting in the constructor means a fragment built with new, as
        // showAuthenticationDialog does, has its services before onCreateView.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        _view = (LinearLayout) inflater.inflate(R.layout.view_authentication_web_view, container);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

        _webViewAuth = (WebView) _view.findViewById(R.id.authentication_view);

        // Viewer settings are applied before the client is set and before the first load, so the
        // first page already uses them.
        _webViewUtils.applyViewerConfig(_webViewAuth);
        _webViewAuth.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url.contains("aemm://auth"))
                {
                    finishAuthentication(url);
                    return false;
                }

                // Any other URL is loaded into the same WebView and true is returned, which keeps
                // navigation inside the dialog.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                super.onReceivedError(view, request, error);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
            {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        // The URL is rebuilt and loaded each time onCreateView runs.
        String url = buildAuthenticationUrl();
        _webViewAuth.loadUrl(url);

        _closeButton = (TextView) _view.findViewById(R.id.auth_close);
        _closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dismissing with state loss allowed lets the close button work even after the
                // activity has saved its state.
                dismissAllowingStateLoss();
            }
        });

        return _view;
    }

    private void finishAuthentication(String redirectUrl)
    {
        _webViewAuth.setVisibility(View.INVISIBLE);
        Uri uri = Uri.parse(redirectUrl);
        String errorCode = uri.getQueryParameter("errorCode");
        String requestId = uri.getQueryParameter("requestId");

        // An absent or empty errorCode counts as success; for example a query of only
        // "requestId=7" logs success with request id 7, and errorMessage is read only on the error
        // path.
        if (!Strings.isNullOrEmpty(errorCode))
        {
            String errorMessage = uri.getQueryParameter("errorMessage");
            // A user cancel is only logged at info level and shows no alert; any other code shows
            // the generic alert and is logged as an error, and "error" and unknown codes differ
            // only in the log text.
            if ("user_cancelled".equals(errorCode))
            {
                DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)",
                        errorCode,
                        errorMessage,
                        requestId);
            }
            else
            {
                // getActivity() supplies the builder's context, and the alert is built before the
                // dismissal further down.
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.authenticationWebError)
                        .setPositiveButton(R.string.alert_ok, null)
                        .create()
                        .show();

                if ("error".equals(errorCode))
                {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)",
                            errorCode,
                            errorMessage,
                            requestId);
                }
                else
                {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)",
                            errorCode,
                            errorMessage,
                            requestId);
                }
            }
        }
        else
        {
            DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId);
        }

        // The dialog closes on every outcome, whether success, cancel or error, and the background
        // refresh below is queued on every outcome too.
        dismissAllowingStateLoss();

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Non-entitlements are cleared before the integrator refresh starts; an
                // IOException from the refresh is only logged, so the cleared state remains.
                _entitlementService.clearNonEntitlements();
                try
                {
                    _entitlementService.refreshIntegrators();
                }
                catch (IOException e)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
                }
            }
        });
    }

    protected String buildAuthenticationUrl()
    {
        Map<String, String> vars = new HashMap<>();
        vars.put("uuid", _analyticsTracker.getDeviceId());
        vars.put("bundleVersion", _deviceUtils.getMarketingVersion());
        vars.put("bundleId", _entitlementService.getBundleId());
        // The redirect value is itself a URI template whose query expansion names the three
        // parameters that finishAuthentication reads back.
        vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");

        // The entitlement service's base URL is the template these four variables are expanded
        // into, so which of them appear in the final URL depends on that template.
        return _httpUtils.expandTemplates(_entitlementService.getWebAuthenticationBaseURL(), vars);
    }

    public static void showAuthenticationDialog(Activity activity)
    {
        // A null activity or a null fragment manager turns the call into a no-op.
        FragmentManager fm = activity == null ? null : activity.getFragmentManager();
        // The tag check stops a second dialog from opening over one already shown; it relies on
        // executing the pending transactions below, so that the next call can find this fragment
        // by its tag.
        if (fm != null && fm.findFragmentByTag("WebViewAuthenticationFragment") == null)
        {
            WebViewAuthenticationFragment frag = new WebViewAuthenticationFragment();
            frag.show(fm, "WebViewAuthenticationFragment");

            // Execute the pending transactions so we can immediately find the fragment we just opened up
            fm.executePendingTransactions();
        }
    }
}
