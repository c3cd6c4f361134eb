package com.quaroria.jones.entitlement;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.analytics.AnalyticsTracker;
import com.quaroria.jones.auth.AuthenticationProvider;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.enums.AccessState;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.purchasing.Product;
import com.quaroria.jones.purchasing.PurchasingService;
import com.quaroria.jones.purchasing.Receipt;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.DeviceUtils;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.NameValuePair;
import com.quaroria.jones.utils.NetworkUtils;
import com.quaroria.jones.utils.SharedPreferencesFactory;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Single instance that owns the device registration, the entitlement cache, cached offers, the
 * metering state and the integrator association. Most getters lazily read SharedPreferences into a
 * field, and each setter writes the field and the preference only when the value differs.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

    private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _authenticationChangedSignal;
    private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;
    private final SignalFactory.SignalImpl<Set<String>> _offersChangedSignal;
    private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;
    /**
     * Guards device registration so that concurrent callers of getDeviceTicket and getDeviceId
     * trigger at most one registerDevice call at a time and then all see the same ticket and id.
     */
    private final Object _registerDeviceLock = new Object();
    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    BackgroundExecutor _backgroundExecutor;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    DirectEntitlementService _directEntitlementService;
    @Inject
    EntitlementParser _entitlementParser;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    PurchasingService _purchasingService;
    @Inject
    SettingsService _settingsService;
    NetworkUtils _networkUtils;
    private String _deviceTicket = null;
    private String _deviceId = null;
    private String _associatedIntegrator = null;
    private String _associatedToken = null;
    private String _recommendedIntegrator = null;
    private String _integratorEndpoint = null;
    private String _createAccountUrl = null;
    private String _forgotPasswordUrl = null;
    private String _bundleId = null;
    private String _webAuthBaseUrl = null;
    private String _version = null;
    /**
     * Cache of entitlements and non-entitlements keyed by product ID. It is concurrent because
     * network callers and the background executor read and write it without holding a shared lock.
     */
    private final Map<String, Entitlement> _entitlements = new ConcurrentHashMap<String, Entitlement>();
    private Boolean _logoutQueued = null;
    private Boolean _meteringEnabled = null;
    private String _meteringPeriod = null;
    private Long _nextMeteringPeriodStart = null;
    private Integer _remainingPreviews = null;
    private Boolean _shouldShowMeteringToast = null;
    private Set<String> _previewedArticles = null;
    private Set<String> _queuedArticles = null;
    /**
     * Offers keyed by the exact set of product IDs that was requested, so two content elements
     * with the same IDs in any order share one entry.
     */
    private final Map<ImmutableSet<String>, List<Offer>> _offers = new ConcurrentHashMap<ImmutableSet<String>, List<Offer>>();
    private boolean _isAuthenticated = false;
    private final AtomicBoolean _haveLoadedEntitlements = new AtomicBoolean(false);
    private SharedPreferences _sharedPreferences = null;
    /**
     * Only read during registerDevice to find a ticket from the older preferences file, and
     * cleared once that ticket has been converted.
     */
    private SharedPreferences _classicPreferences = null; // Used to clear old
                                                         // preferences after
                                                         // upgrade
    private Boolean _reregisterQueued = null;

    @Inject
    public EntitlementService(SignalFactory signalFactory,
            SharedPreferencesFactory sharedPreferencesFactory, NetworkUtils networkUtils) {
        _networkUtils = networkUtils;
        _authenticationChangedSignal = signalFactory.createSignal();
        _previewsDepletedSignal = signalFactory.createSignal();
        _offersChangedSignal = signalFactory.createSignal();
        _entitlementsChangedSignal = signalFactory.createSignal();
        _sharedPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs2", Context.MODE_PRIVATE);
        _classicPreferences = sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);

        // Register to find out when network state changes
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        // Do a full update on instantiation to set the local authenticated
        // property
        this._isAuthenticated = isAuthenticated();
    }

    /**
     * Retrieves the currently stored device ticket, if one exists. If not,
     * attempts to fetch a new device ticket. If fetching a new device ticket
     * fails, an exception will be thrown.
     *
     * @return The device ticket.
     */
    public String getDeviceTicket() throws IOException {
        synchronized (_registerDeviceLock) {
            // Registration runs again when a reregistration was queued or when the analytics
            // device id no longer matches the stored userClientId, not only when no ticket is
            // stored.
            if (isReregisterNeeded() || _getDeviceTicket() == null) {
                registerDevice();
            }
            // A logout that failed earlier is retried here, while a ticket is known to be valid.
            // logout takes the same lock again, which works because Java monitors are reentrant.
            if (isLogoutQueued()) {
                logout();
            }
            return _deviceTicket;
        }
    }

    /**
     * Returns a map of cached entitlements by product ID.
     *
     * @return Map of product ID -> entitlement.
     */
    public Map<String, Entitlement> getEntitlements() {
        synchronized (_haveLoadedEntitlements) {
            // getAndSet makes the database load happen only once per process. If the load throws
            // SQLException, the flag stays true and the cache keeps whatever was read before the
            // failure.
            if (!_haveLoadedEntitlements.getAndSet(true)) {
                try {
                    for (Entitlement entitlement : Entitlement.getDao()) {
                        _entitlements.put(entitlement.getProductId(), entitlement);
                    }
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
                }
            }
            return _entitlements;
        }
    }

    /**
     * Returns one or more entitlements/non-entitlements for the given product
     * IDs if they are already in the cache
     *
     * @param productIds
     *            Product IDs to find.
     * @param acceptExpiredEntitlements
     *            True if expired entitlements should be accepted
     * @return Entitlement/non-entitlement for the given collection of product
     *         IDs if one is found, null otherwise.
     */
    public Entitlement getExistingEntitlement(List<String> productIds, boolean acceptExpiredEntitlements) {
        // Duplicate IDs are dropped, and the first matching ID in the caller's order wins.
        ImmutableSet<String> uniqueProductIds = ImmutableSet.copyOf(productIds);

        // Try to find a cached entry which is usable under the expiry rule
        for (String productId : uniqueProductIds) {
            Entitlement entitlement = getEntitlements().get(productId);
            // The first pass returns a usable entitlement. An expired one is accepted only when
            // the caller allows it.
            if (entitlement != null && (acceptExpiredEntitlements || !entitlement.isExpired())) {
                return entitlement;
            }
        }

        // Try to find a non-entitlement
        for (String productId : uniqueProductIds) {
            Entitlement entitlement = getEntitlements().get(productId);
            if (entitlement != null) {
                if (!entitlement.isEntitlement()) {
                    // If a product is explicitly not entitled, we've found a
                    // non-entitlement
                    return entitlement;
                }
            }
        }

        // Don't even have a non-entitlement, so haven't checked yet
        return null;
    }

    public Entitlement getExistingEntitlement(List<String> productIds) {
        // Offline, an expired entitlement is accepted, because it cannot be revalidated until the
        // device is back online.
        return getExistingEntitlement(productIds, !_networkUtils.isOnline());
    }

    /**
     * Fetches up-to-date and detailed info for the given product IDs. Saves
     * entitlements as necessary.
     *
     * @param productIds
     *            Product IDs to get details for.
     */
    public void refreshEntitlements(List<String> productIds) throws IOException {
        // A null or empty list returns without a request, so no device registration or ticket
        // fetch is triggered.
        if (productIds == null || productIds.isEmpty()) {
            // If there are no productIds, skip doing anything
            return;
        }

        // Build request
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        for (String productId : productIds) {
            // The "productId" field is repeated once per ID, and duplicates are sent as given.
            formBuilder.add("productId", productId);
        }
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
                        + _settingsService.getProjectId() + "/entitlements").post(formBuilder.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

        // Execute request
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                throw new IOException(response.body().string());
            }

            // The raw body string is passed along with the signature headers so the parser can
            // check the payload against them.
            EntitlementDetailsResponse edr = _entitlementParser.parseEntitlementDetailsResponse(body.string(),
                    response.header("x-es-signature"), response.header("x-es-signing-key-id"));

            // The ticket and association are applied before the entitlements, so an association
            // change clears integrator entitlements first and does not wipe the ones about to be
            // stored.
            updateFromEntitlementResponse(edr);

            // Create entities, keep track of ids which were unlocked
            List<String> changedIds = new ArrayList<String>();
            for (EntitlementDescriptor ed : edr.entitlements) {
                // Create entitlement
                Entitlement entitlement = _entityFactory.createEntitlement(ed);

                // Update cache
                getEntitlements().put(ed.productId, entitlement);

                // Persist
                entitlement.persist();

                changedIds.add(ed.productId);
            }

            // Create non-entitlements and remove persisted entitlements for
            // anything that wasn't supplied in the response
            List<String> removedProductIds = new ArrayList<String>(productIds);
            // Every requested ID the server did not return becomes a non-entitlement. For example,
            // requesting A, B and C and receiving only A leaves B and C as non-entitlements.
            removedProductIds.removeAll(changedIds);
            for (String productId : removedProductIds) {
                Entitlement existingEntitlement = getEntitlements().get(productId);
                // Only a previously held entitlement is unpersisted and reported as changed. An ID
                // that was already a non-entitlement is just overwritten and does not fire the
                // signal.
                if (existingEntitlement != null && existingEntitlement.isEntitlement()) {
                    // Something we once had, but no longer...
                    existingEntitlement.unpersist();
                    getEntitlements().remove(productId);
                    changedIds.add(productId);
                }
                getEntitlements().put(productId, _entityFactory.createNonEntitlement());
            }

            // The signal fires only when something changed. Listeners receive the newly granted
            // IDs and the revoked IDs together in one list.
            if (!changedIds.isEmpty()) {
                // Fire signal
                _entitlementsChangedSignal.dispatch(changedIds);
            }
        } finally {
            // Be kind, and clean up the stream.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Clears all non-entitlements from the cache.
     */
    public void clearNonEntitlements() {
        // This uses the iterator's remove. The map is a ConcurrentHashMap, so removing while
        // iterating does not throw.
        Iterator<Map.Entry<String, Entitlement>> i = getEntitlements().entrySet().iterator();
        while (i.hasNext()) {
            Entitlement e = i.next().getValue();
            if (!e.isEntitlement()) {
                i.remove();
            }
        }
    }

    /**
     * Returns a signal which is fired with a list of product ids whenever
     * entitlements are changed.
     *
     * @return Entitlements changed signal.
     */
    public Signal<List<String>> getEntitlementsChangedSignal() {
        return _entitlementsChangedSignal;
    }

    public String getAssociatedToken() {
        if (_associatedToken == null) {
            _associatedToken = _sharedPreferences.getString("associatedToken", null);
        }
        return _associatedToken;
    }

    public String getCreateAccountUrl() {
        if (_createAccountUrl == null) {
            _createAccountUrl = _sharedPreferences.getString("createAccountUrl", null);
        }
        return _createAccountUrl;
    }

    public String getForgotPasswordUrl() {
        if (_forgotPasswordUrl == null) {
            _forgotPasswordUrl = _sharedPreferences.getString("forgotPasswordUrl", null);
        }
        return _forgotPasswordUrl;
    }

    public String getWebAuthenticationBaseURL() {
        if (_webAuthBaseUrl == null) {
            _webAuthBaseUrl = _sharedPreferences.getString("webAuthenticationBaseUrl", null);
        }
        return _webAuthBaseUrl;
    }

    public String getAuthVersion() {
        if (_version == null) {
            _version = _sharedPreferences.getString("authenticationVersion", null);
        }
        return _version;
    }

    /**
     * Returns whether or not metering is enabled for the project
     *
     * @return True if metering is enabled, false otherwise.
     */
    public boolean isMeteringEnabled() {
        if (_meteringEnabled == null) {
            _meteringEnabled = _sharedPreferences.getBoolean("meteringEnabled", false);
        }
        return _meteringEnabled;
    }

    /**
     * Register the given article as having been viewed for metering purposes.
     * The article must have a metered access state. Only call this method after
     * an article was actually viewed, and don't call it before the article is
     * about to be shown.
     *
     * @param article
     *            Article viewed
     */
    public void registerArticleViewed(Article article) {
        // A view is counted only once per article. Articles already consumed on the server or
        // still queued locally are skipped, and the remaining count is never decremented below
        // zero.
        if (isMeteringEnabled() && article.getAccessState() == AccessState.METERED && !article.isEntitled()
                && getRemainingPreviews() != 0 && !getPreviewedArticles().contains(article.getId())
                && !getQueuedArticles().contains(article.getId())) {
            DpsLog.d(DpsLogCategory.METERING, "Registering metered article as viewed %s", article.getId());
            // The count is decremented locally before the server call so the UI reacts at once.
            // The article stays queued if the upload fails, and updateFromPreviewResponse will not
            // overwrite the count while anything is queued.
            setRemainingPreviews(getRemainingPreviews() - 1);
            addQueuedArticle(article.getId());
            try {
                // A failed upload is only logged. The network change handler retries once
                // connectivity returns.
                registerQueuedArticles();
            } catch (IOException e) {
                DpsLog.w(DpsLogCategory.METERING, e, "Register article views failed");
            }
        }
    }

    /**
     * An article that was already previewed or is queued remains viewable even after the remaining
     * count reaches 0.
     */
    public boolean canPreview(Article article) {
        return isMeteringEnabled()
                && article.getAccessState() == AccessState.METERED
                && (getPreviewedArticles().contains(article.getId()) || getQueuedArticles().contains(article.getId())
                || getRemainingPreviews() > 0);
    }

    /**
     * Signal which is fired when previews have been depleted, or previews are
     * no longer depleted. A boolean is passed with the signal which is true if
     * the signal was fired because the user has no more previews remaining, and
     * false if the user is very recently no longer depleted.
     *
     * @return Previews depleted/undepleted signal.
     */
    public Signal<Boolean> getPreviewsDepletedSignal() {
        return _previewsDepletedSignal;
    }

    /**
     * Fetches the current metering state (enabled flag, period, consumed and
     * remaining previews) from the entitlement service and stores it.
     */
    public void refreshMeteringInfo() throws IOException {
        DpsLog.d(DpsLogCategory.METERING, "Refreshing metering info.");

        // Build request
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
                        + _settingsService.getProjectId() + "/previews").get()
                .addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

        // Execute request
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                throw new IOException(body.string());
            }

            ArticlePreviewResponse apr = _entitlementParser.parseArticlePreviewResponse(body.byteStream());
            // The association is updated first, then the metering state. The order matches the
            // other responses that carry preview data.
            updateFromEntitlementResponse(apr);
            updateFromPreviewResponse(apr);
        } finally {
            // Be kind, and clean up the stream.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * @return The metering period
     */
    public String getMeteringPeriod() {
        if (_meteringPeriod == null) {
            _meteringPeriod = _sharedPreferences.getString("meteringPeriod", null);
        }
        return _meteringPeriod;
    }

    public boolean shouldShowMeteringToast() {
        // This is a one-shot read. Returning true also clears the flag, so the toast shows once
        // per metering period until setNextMeteringPeriodStart sets it again.
        boolean shouldShow = false;
        if (_shouldShowMeteringToast()) {
            setShouldShowMeteringToast(false);
            shouldShow = true;
        }
        return shouldShow;
    }

    /**
     * Refreshes offers on the given content element. The ids of the offers
     * available on a content element will be used to query the entitlement
     * servers to retrieve the same offers along with more metadata (name,
     * description, etc.).
     *
     * @param contentElement
     *            Content element containing product ids to offer lookup
     */
    public void refreshOffers(ContentElement<?> contentElement) throws IOException {
        // Every offer operation is a no-op when no purchasing service was injected.
        if (_purchasingService == null) {
            // If purchasing service is uninitialized, we can't do anything.
            return;
        }

        ImmutableSet<String> uniqueProductIds = ImmutableSet.copyOf(contentElement.getProductIds());
        if (uniqueProductIds.isEmpty()) {
            // No ids, so skip the hassle
            return;
        }

        DpsLog.d(DpsLogCategory.OFFERS, "Refreshing offers for element %s", contentElement.getId());

        // Build request
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        for (String productId : uniqueProductIds) {
            formBuilder.add("productId", productId);
        }
        Request request = _httpUtils
                .createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
                        + _settingsService.getProjectId() + "/offers/products").post(formBuilder.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

        // Execute request
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                throw new IOException(body.string());
            }

            // Any network load has the potential to change entitlement status
            // on e.g. moving an associated account, so update before changing
            // offers

            OffersResponse offersResponse = _entitlementParser.parseOffersResponse(body.byteStream());
            updateFromEntitlementResponse(offersResponse);

            // Free offers skip the store lookup. Paid offers need a store price, and any paid
            // offer the store does not return is dropped.
            if (!offersResponse.offers.isEmpty()) {
                List<String> paidOfferIds = new ArrayList<String>();
                for (Offer offer : offersResponse.offers) {
                    if (!offer.isFree) {
                        paidOfferIds.add(offer.id);
                    }
                }
                if (!paidOfferIds.isEmpty()) {
                    // Note: If there's a problem with this request, it will propagate
                    // out as an IOException. However, this doesn't invalidate the call
                    // to updateFromEntitlementResponse.
                    List<Product> products = _purchasingService.getProducts(paidOfferIds);
                    if (products != null) {
                        Iterator<Offer> offerIterator = offersResponse.offers.iterator();
                        while (offerIterator.hasNext()) {
                            Offer offer = offerIterator.next();
                            for (Product product : products) {
                                if (offer.id.equals(product.id)) {
                                    offer.price = product.price;
                                    break;
                                }
                            }

                            // A free offer is kept only if the parser already gave it a price. Any
                            // offer with a null price after matching is removed.
                            if (offer.price == null) {
                                offerIterator.remove();
                            }
                        }
                    } else {
                        // A null product list aborts the refresh without updating the cache. The
                        // association update above still stands.
                        throw new IOException("Error retrieving products");
                    }
                }
            }

            List<Offer> existingOfferList = _offers.get(uniqueProductIds);
            // Comparing with the cached list keeps the signal quiet when nothing changed. An empty
            // list is cached too, so "no offers" is distinguished from "not fetched".
            if (!offersResponse.offers.equals(existingOfferList)) {
                // If offers have changed, replace the old one in the cache and
                // fire the changed signal

                if (!offersResponse.offers.isEmpty()) {
                    DpsLog.d(DpsLogCategory.OFFERS, "New offers for %s:", Arrays.toString(uniqueProductIds.toArray()));
                    for (Offer offer : offersResponse.offers) {
                        DpsLog.d(DpsLogCategory.OFFERS, "  %s", offer.toString());
                    }
                } else {
                    DpsLog.d(DpsLogCategory.OFFERS, "No offers for %s", Arrays.toString(uniqueProductIds.toArray()));
                }

                _offers.put(uniqueProductIds, offersResponse.offers);

                // Fire signal
                _offersChangedSignal.dispatch(uniqueProductIds);
            }
        } finally {
            // Be kind, and clean up the stream.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns one or more offers for the given product IDs if they are already
     * in the cache
     *
     * @param contentElement
     *            Content element containing product ids to offer lookup
     * @return One or more offers for the given collection of product IDs if one
     *         is found, null otherwise.
     */
    public List<Offer> getExistingOffers(ContentElement<?> contentElement) {
        if (_purchasingService == null) {
            return new ArrayList<Offer>();
        } else {
            ImmutableSet<String> uniqueProductIds = ImmutableSet.copyOf(contentElement.getProductIds());
            // This returns null when the IDs are non-empty but have not been refreshed yet, and an
            // empty list when there are no IDs.
            return uniqueProductIds.isEmpty() ? new ArrayList<Offer>() : _offers.get(uniqueProductIds);
        }
    }

    /**
     * Signaled when the offers changed. The set of product ids whose cached
     * offers changed is sent with the signal.
     *
     * @return Offers changed signal.
     */
    public Signal<Set<String>> getOffersChangedSignal() {
        return _offersChangedSignal;
    }

    /**
     * Uses the entitlement server to submit and validate a purchase receipt.
     *
     * @param receipt
     *            In-app-purchase receipt.
     */
    public void addReceipt(Receipt receipt) throws IOException, EntitlementException {
        if (_purchasingService == null) {
            // If purchasing service is uninitialized, we can't do anything.
            return;
        }

        // Build request
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("productId", receipt.productId);
        formBuilder.add("receipt", receipt.toString());
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
                        + _settingsService.getProjectId() + "/receipts").post(formBuilder.build())
                .addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

        // Execute request
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                // Only a 400 response carries a structured error body. It is mapped to typed
                // EntitlementExceptions so callers can tell an invalid purchase from a
                // configuration problem.
                if (response.code() == 400) {
                    // An error has occurred -- report to caller.
                    ErrorResponse er = _entitlementParser.parseErrorResponse(body.byteStream());
                    if (ErrorResponse.INVALID_PURCHASE.equals(er.errorCode)) {
                        throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, er.errorMessage);
                    } else if (ErrorResponse.PROJECT_CONFIGURATION.equals(er.errorCode)) {
                        throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, er.errorMessage);
                    } else {
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR,
                                er.errorCode + ": " + er.errorMessage);
                    }
                } else {
                    // Any other failure -- report the response body to caller
                    throw new IOException(response.body().string());
                }
            } else {
                EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
                updateFromEntitlementResponse(er);
            }
        } finally {
            // Be kind, and clean up the stream.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Goes through all of the receipts stored on the device and retrieves the
     * product IDs. These product IDs are then sent to the Entitlement Service
     * as potentially-valid purchases which should be added to the entitlements
     * for the authenticated user.
     */
    public void restorePurchases() throws IOException, EntitlementException {
        if (_purchasingService == null) {
            // If purchasing service is uninitialized, we can't do anything.
            return;
        }

        List<Receipt> receipts = _purchasingService.getReceipts();
        if (receipts == null) {
            // Look out for null from the purchasing service, just in case.
            return;
        }

        // Since we're trying to restore *exactly* what the user has access to,
        // discard anything which isn't explicitly entitled.
        clearNonEntitlements();

        List<String> productIds = new ArrayList<String>();
        for (Receipt receipt : receipts) {
            // Skip receipts for products we're already entitled to through a
            // receipt.
            Entitlement entitlement = getEntitlements().get(receipt.productId);
            // Products already entitled through a receipt are skipped, which avoids resubmitting
            // them on every restore.
            if (entitlement != null && entitlement.isEntitlement() && entitlement.getSources().contains("receipt")) {
                continue;
            }

            // Try to add the receipt, keeping track of the product ids which
            // were added; any error aborts the restore
            try {
                addReceipt(receipt);
                productIds.add(receipt.productId);
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s'", receipt.productId, e);
                // The first failing receipt aborts the restore. Receipts already added stay on the
                // server, but their entitlements are not refreshed locally.
                throw e;
            } catch (EntitlementException e) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't restore receipt for '%s': %s", receipt.productId,
                        e.getErrorCode().name(), e);
                throw e;
            }
        }

        // Split into manageable requests
        List<List<String>> subUids = Lists.partition(productIds, 100);
        for (List<String> subUid : subUids) {
            // Refresh entitlements for uids
            try {
                refreshEntitlements(subUid);
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't refresh entitlements on restored receipt ids");
                throw e;
            }
        }
    }

    /**
     * Returns true if authentication is enabled for the project, false
     * otherwise.
     *
     * @return true if authentication is enabled, false otherwise.
     */
    @Override
    public boolean isAuthenticationEnabled() {
        boolean enabled = true;

        // A missing version is treated as version 2. Version 2 needs an integrator endpoint,
        // version 3 needs a web auth base URL, and any other version disables authentication.
        if (getAuthVersion() == null || getAuthVersion().equals("2")) {
            // Make sure we have both an integrator and integrator endpoint, or
            // we probably can't authenticate
            if (getRecommendedIntegrator() == null || getIntegratorEndpoint() == null) {
                enabled = false;
            }
        } else if (getAuthVersion().equals("3")) {
            // Make sure we have integrator and a web auth URL, or we probably
            // can't authenticate
            if (getRecommendedIntegrator() == null || getWebAuthenticationBaseURL() == null) {
                enabled = false;
            }
        } else {
            enabled = false;
        }

        return enabled;
    }

    /**
     * Returns true if the current auth flow uses a WebView to sign in.
     *
     * @return true if using a WebView, false if not.
     */
    @Override
    public boolean isAuthenticationUsingWebView() {
        return "3".equals(getAuthVersion());
    }

    /**
     * Returns true if there's currently an associated integrator for the device
     * ticket. Note: authentication may still be disabled!
     *
     * @return true if an integrator is currently associated, false otherwise.
     */
    @Override
    public boolean isAuthenticated() {
        // A queued logout makes the device read as signed out right away, even though the server
        // association still exists.
        return getAssociatedIntegrator() != null && !isLogoutQueued();
    }

    /**
     * Returns a signal that can be used to listen for authentication changes.
     *
     * @return The authentication signal.
     */
    @Override
    public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal() {
        return _authenticationChangedSignal;
    }

    /**
     * Authenticates with the given token, or, if no token is given, first
     * obtains one from the integrator endpoint using the username/password
     * combination.
     *
     * @param username
     *            username String for the current server.
     * @param password
     *            password String for the current server.
     * @param token
     *            authentication token, or null/empty to use the credentials.
     * @return true if authenticated afterwards, false otherwise.
     */
    @Override
    public boolean authenticate(String username, String password, String token) throws IOException,
            EntitlementException {
        // A token takes precedence. Username and password are used only when no token was given,
        // and both must then be non-empty.
        if (Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password))) {
            // if we don't have any input to authentication
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
                    "Empty username or password with empty token", false);
        } else if (Strings.isNullOrEmpty(token)) {
            // if we dont have an authToken, try to do it the direct way
            DirectEntitlementResponse directResponse = _directEntitlementService.getToken(getIntegratorEndpoint(),
                    username, password, getBundleId());
            // A success status without a token counts as a failure, so authenticate is never
            // called with an empty token.
            if (!HttpUtils.isHttpSuccessful(directResponse.httpResponseCode) || Strings.isNullOrEmpty(directResponse.token)) {
                // if http response is unsuccessful or token is null, then
                // it is safe to assume that the user could not be authenticated.
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS,
                        "Invalid username and/or password", false);
            }
            // After verifying the directResponse we set the auth token to the
            // directResponse token.
            token = directResponse.token;
        }
        // authenticate with the token (either the token we originally passed in, or the one created in step 1).
        authenticateWithToken(token);

        // The result reflects whether the server associated the recommended integrator. It can be
        // false without any exception being thrown.
        return isAuthenticated();
    }

    /**
     * Authenticate the viewer with the authentication token. This will send
     * the token to the entitlement service for the recommended integrator.
     *
     * @param authToken
     *            The authentication token given to you by your login provider
     *            for the custom login flow. Usually this comes through a
     *            parameter in a url or similar mechanism.
     */
    public void authenticateWithToken(String authToken) throws IOException, EntitlementException {
        // The token is stored and announced before the server call, so it stays stored even if
        // authentication then fails.
        setAssociatedToken(authToken);

        authenticate(authToken);
    }

    public void queueReregisterDevice() {
        setReregisterQueued(true);
    }

    /**
     * Removes the integrator association for this device. If that fails, the
     * logout is queued and integrator entitlements are cleared. This will not
     * remove any unlocked content obtained through receipt validation
     */
    @Override
    public void logout() {
        if (isAuthenticated() || isLogoutQueued()) {
            // No point going to all this trouble if there's nothing to clear
            try {
                // Make sure we have a valid device ticket
                synchronized (_registerDeviceLock) {
                    // This does not go through getDeviceTicket, because that could call logout
                    // again and recurse.
                    if (_getDeviceTicket() == null) {
                        registerDevice();
                    }
                }

                // Build request
                Request request = _httpUtils.createRequestBuilder()
                        .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
                                + _settingsService.getProjectId() + "/integrators/" + getAssociatedIntegrator()
                                + "/associations").delete()
                        .addHeader("Authorization", "Bearer " + _getDeviceTicket()).build();

                // Execute request
                Response response = _httpUtils.getHttpClient().newCall(request).execute();
                ResponseBody body = response.body();
                try {
                    if (!response.isSuccessful()) {
                        // The association URL uses the stored integrator, so this must run before
                        // updateFromEntitlementResponse clears it.
                        throw new IOException(body.string());
                    }

                    EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
                    updateFromEntitlementResponse(er);
                } finally {
                    // Be kind, and clean up the stream.
                    if (body != null) {
                        try {
                            body.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } catch (IOException e) {
                // Only IO failures are queued. Setting the flag clears integrator entitlements at
                // once and makes isAuthenticated false until a later attempt succeeds.
                setLogoutQueued(true);
                DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Logout failed");
            }
        }
    }

    public ContentVisibilityResponse getContentVisibility(Map<String, String> articleIdToMetadata) throws IOException {
        ContentVisibilityResponse cvr;
        // No request is made in preview mode or for an empty map, and the result is null in those
        // cases.
        if (articleIdToMetadata == null || articleIdToMetadata.isEmpty() || _settingsService.isPreview()) {
            cvr = null;
        } else {
            // The body has the shape {"content":{"<articleId>":{"metadata":"<value>"}}}, with one
            // entry per article.
            ObjectNode bodyNode = new ObjectMapper().createObjectNode();
            ObjectNode contentNode = bodyNode.putObject("content");
            for (Map.Entry<String, String> articleIdToMetadataEntry : articleIdToMetadata.entrySet()) {
                ObjectNode elementNode = contentNode.putObject(articleIdToMetadataEntry.getKey());
                elementNode.put("metadata", articleIdToMetadataEntry.getValue());
            }

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), bodyNode.toString());

            Request request = _httpUtils.createRequestBuilder()
                    .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
                            + _settingsService.getProjectId() + "/visibility").post(requestBody)
                    .addHeader("Authorization", "Bearer " + getDeviceTicket()).build();
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException(body.string());
                }

                cvr = _entitlementParser.parseContentVisibility(body.byteStream());
                updateFromEntitlementResponse(cvr);
            } finally {
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return cvr;
    }

    private String getDeviceId() throws IOException {
        synchronized (_registerDeviceLock) {
            // This uses the same reregistration rule as getDeviceTicket, so the id and ticket
            // always come from the same registration.
            if (isReregisterNeeded() || _getDeviceId() == null) {
                registerDevice();
            }
            return _deviceId;
        }
    }

    private String _getDeviceId() {
        if (_deviceId == null) {
            _deviceId = _sharedPreferences.getString("deviceId", null);
        }
        return _deviceId;
    }

    private String _getDeviceTicket() {
        if (_deviceTicket == null) {
            _deviceTicket = _sharedPreferences.getString("deviceTicket", null);
        }
        return _deviceTicket;
    }

    private String getAssociatedIntegrator() {
        if (_associatedIntegrator == null) {
            _associatedIntegrator = _sharedPreferences.getString("associatedIntegrator", null);
        }
        return _associatedIntegrator;
    }

    private String getIntegratorEndpoint() {
        if (_integratorEndpoint == null) {
            _integratorEndpoint = _sharedPreferences.getString("integratorEndpoint", null);
        }
        return _integratorEndpoint;
    }

    private String getRecommendedIntegrator() {
        if (_recommendedIntegrator == null) {
            _recommendedIntegrator = _sharedPreferences.getString("recommendedIntegrator", null);
        }
        return _recommendedIntegrator;
    }

    public String getBundleId() {
        if (_bundleId == null) {
            _bundleId = _sharedPreferences.getString("bundleId", null);
        }
        // When no bundle id was stored or it was cleared, this falls back to the application id.
        // Because of that, setBundleId(null) still writes when the application id is not null.
        return _bundleId != null ? _bundleId : _deviceUtils.getApplicationId();
    }

    private long getNextMeteringPeriodStart() {
        if (_nextMeteringPeriodStart == null) {
            _nextMeteringPeriodStart = _sharedPreferences.getLong("nextMeteringPeriodStart", 0);
        }
        return _nextMeteringPeriodStart;
    }

    private boolean _shouldShowMeteringToast() {
        if (_shouldShowMeteringToast == null) {
            // This defaults to true, so a fresh install shows the toast once.
            _shouldShowMeteringToast = _sharedPreferences.getBoolean("shouldShowMeteringToast", true);
        }
        return _shouldShowMeteringToast;
    }

    private int getRemainingPreviews() {
        if (_remainingPreviews == null) {
            _remainingPreviews = _sharedPreferences.getInt("remainingPreviews", 0);
        }
        return _remainingPreviews;
    }

    private Set<String> getPreviewedArticles() {
        if (_previewedArticles == null) {
            Set<String> previewedArticleSet = _sharedPreferences.getStringSet("previewedArticles", null);
            if (previewedArticleSet != null) {
                _previewedArticles = ImmutableSet.copyOf(previewedArticleSet);
            } else {
                _previewedArticles = ImmutableSet.of();
            }
        }
        return _previewedArticles;
    }

    private Set<String> getQueuedArticles() {
        if (_queuedArticles == null) {
            Set<String> queuedArticleSet = _sharedPreferences.getStringSet("queuedArticles", null);
            if (queuedArticleSet != null) {
                // This is a mutable concurrent set, because the network handler's background task
                // and UI callers both change the queue.
                _queuedArticles = Sets.newConcurrentHashSet(queuedArticleSet);
            } else {
                _queuedArticles = Sets.newConcurrentHashSet();
            }
        }
        return _queuedArticles;
    }

    private void setDeviceTicket(String ticket) {
        if (!Objects.equal(_getDeviceTicket(), ticket)) {
            // Clearing the ticket is not allowed. An empty ticket throws only when it differs from
            // the stored one.
            if (Strings.isNullOrEmpty(ticket)) {
                throw new IllegalArgumentException("Ticket must be non-null and non-empty");
            }
            _deviceTicket = ticket;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("deviceTicket", _deviceTicket);
            edit.apply();
        }
    }

    private void setDeviceId(String id) {
        if (!Objects.equal(_getDeviceId(), id)) {
            if (Strings.isNullOrEmpty(id)) {
                throw new IllegalArgumentException("Device id must be non-null and non-empty");
            }
            _deviceId = id;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("deviceId", _deviceId);
            edit.apply();
        }
    }

    private void setAssociatedIntegrator(String associatedIntegrator) {
        if (!Objects.equal(getAssociatedIntegrator(), associatedIntegrator)) {
            _associatedIntegrator = associatedIntegrator;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("associatedIntegrator", _associatedIntegrator);
            edit.apply();
            // Losing the association clears the integrator's entitlements and reloads the
            // integrator configuration. That refresh makes a network call while this setter runs.
            if (_associatedIntegrator == null) {
                clearIntegratorEntitlements();
                try {
                    refreshIntegrators();   // reloads recommended integrator, and other cached data
                } catch (IOException e) {
                    DpsLog.i(DpsLogCategory.ENTITLEMENT, "Could not refresh integrators after clearing associatedIntegrator. ");
                }
            }

            // This must come after the field is updated, because the signal compares against the
            // recomputed isAuthenticated.
            triggerAuthenticatedSignalIfChanged();
        }
    }

    private void setAssociatedToken(String associatedToken) {
        if (!Objects.equal(getAssociatedToken(), associatedToken)) {
            // The signal fires before the field changes, so the old value in the PropertyChange is
            // still the previous token.
            _authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "authTokenChanged",
                    _associatedToken, associatedToken, this));
            _associatedToken = associatedToken;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("associatedToken", _associatedToken);
            edit.apply();
        }
    }

    private void setRecommendedIntegrator(String recommendedIntegrator) {
        if (!Objects.equal(getRecommendedIntegrator(), recommendedIntegrator)) {
            _recommendedIntegrator = recommendedIntegrator;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("recommendedIntegrator", _recommendedIntegrator);
            edit.apply();
        }
    }

    /**
     * Updates the url which the app will hit in order to authenticate.
     *
     * @param integratorEndpoint
     *            String representation of the url.
     */
    private void setIntegratorEndpoint(String integratorEndpoint) {
        if (!Objects.equal(getIntegratorEndpoint(), integratorEndpoint)) {
            _integratorEndpoint = integratorEndpoint;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("integratorEndpoint", _integratorEndpoint);
            edit.apply();
        }
    }

    /**
     * Updates the bundle id that the app will use to select an integrator.
     *
     * @param bundleId
     *            String representation of the bundle id.
     */
    private void setBundleId(String bundleId) {
        if (!Objects.equal(getBundleId(), bundleId)) {
            _bundleId = bundleId;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("bundleId", _bundleId);
            edit.apply();
        }
    }

    /**
     * Updates the create account url which the app will hit in order to let
     * their user create a new account
     *
     * @param createAccountUrl
     *            String representation of the url.
     */
    private void setCreateAccountUrl(String createAccountUrl) {
        if (!Objects.equal(getCreateAccountUrl(), createAccountUrl)) {
            _createAccountUrl = createAccountUrl;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("createAccountUrl", _createAccountUrl);
            edit.apply();
        }
    }

    /**
     * Updates the forgot password url which the app will hit in order to let
     * their user reset a password
     *
     * @param forgotPasswordUrl
     *            String representation of the url.
     */
    private void setForgotPasswordUrl(String forgotPasswordUrl) {
        if (!Objects.equal(getForgotPasswordUrl(), forgotPasswordUrl)) {
            _forgotPasswordUrl = forgotPasswordUrl;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("forgotPasswordUrl", _forgotPasswordUrl);
            edit.apply();
        }
    }

    /**
     * Updates the base url which will be used when authenticating through a web
     * view.
     *
     * @param baseURL
     *            String representation of the base url.
     */
    private void setWebAuthenticationBaseURL(String baseURL) {
        if (!Objects.equal(getWebAuthenticationBaseURL(), baseURL)) {
            _webAuthBaseUrl = baseURL;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("webAuthenticationBaseUrl", _webAuthBaseUrl);
            edit.apply();
        }
    }

    /**
     * Updates the version of authentication being used for the connection.
     *
     * @param version
     *            String representation of the version.
     */
    private void setAuthVersion(String version) {
        if (!Objects.equal(getAuthVersion(), version)) {
            _version = version;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("authenticationVersion", _version);
            edit.apply();
        }
    }

    private void setMeteringEnabled(boolean meteringEnabled) {
        if (meteringEnabled != isMeteringEnabled()) {
            _meteringEnabled = meteringEnabled;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putBoolean("meteringEnabled", _meteringEnabled);
            edit.apply();
        }
    }

    private void setMeteringPeriod(String meteringPeriod) {
        if (!Objects.equal(getMeteringPeriod(), meteringPeriod)) {
            _meteringPeriod = meteringPeriod;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putString("meteringPeriod", _meteringPeriod);
            edit.apply();
        }
    }

    private void setNextMeteringPeriodStart(long nextMeteringPeriodStart) {
        if (nextMeteringPeriodStart != getNextMeteringPeriodStart()) {
            _nextMeteringPeriodStart = nextMeteringPeriodStart;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putLong("nextMeteringPeriodStart", _nextMeteringPeriodStart);
            edit.apply();
            // Every new metering period re-arms the one-time toast, even if it was already shown
            // in the previous period.
            setShouldShowMeteringToast(true); // New preview period, so will
                                              // always want to show a new
                                              // toast
        }
    }

    private void setShouldShowMeteringToast(boolean shouldShowMeteringToast) {
        if (shouldShowMeteringToast != _shouldShowMeteringToast()) {
            _shouldShowMeteringToast = shouldShowMeteringToast;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putBoolean("shouldShowMeteringToast", _shouldShowMeteringToast);
            edit.apply();
        }
    }

    private void setRemainingPreviews(int remainingPreviews) {
        if (remainingPreviews != getRemainingPreviews()) {
            if (remainingPreviews < 0) {
                throw new IllegalArgumentException("Remaining previews must be non-negative");
            } else {
                boolean fireSignal = false;
                // The signal fires only when the count crosses zero in either direction. For
                // example, going from 3 to 2 is silent, 1 to 0 dispatches true, and 0 to 5
                // dispatches false.
                if (_remainingPreviews == 0 || remainingPreviews == 0) {
                    fireSignal = true;
                }

                _remainingPreviews = remainingPreviews;
                SharedPreferences.Editor edit = _sharedPreferences.edit();
                edit.putInt("remainingPreviews", _remainingPreviews);
                edit.apply();

                if (fireSignal) {
                    _previewsDepletedSignal.dispatch(_remainingPreviews == 0);
                }
            }
        }
    }

    private void setPreviewedArticles(Set<String> previewedArticles) {
        if (!getPreviewedArticles().equals(previewedArticles)) {
            if (previewedArticles == null) {
                throw new IllegalArgumentException("articleIds must be non-null");
            }
            // The set from the response is stored as given rather than copied, so it must not be
            // changed afterwards.
            _previewedArticles = previewedArticles;
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putStringSet("previewedArticles", _previewedArticles);
            editor.apply();
        }
    }

    private void addQueuedArticle(String articleId) {
        // The preference is written only if the ID was new. The same live set is stored each time.
        if (getQueuedArticles().add(articleId)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putStringSet("queuedArticles", _queuedArticles);
            editor.apply();
        }
    }

    private void clearQueuedArticles() {
        if (!getQueuedArticles().isEmpty()) {
            getQueuedArticles().clear();
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putStringSet("queuedArticles", _queuedArticles);
            editor.apply();
        }
    }

    private void removeQueuedArticles(Set<String> articleIds) {
        if (getQueuedArticles().removeAll(articleIds)) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            editor.putStringSet("queuedArticles", _queuedArticles);
            editor.apply();
        }
    }

    /**
     * Registers a device with entitlement service. This allows a client to have
     * a single identifier with which to maintain their authentication on the
     * device. If this action is successful, a device ticket and device id are
     * stored which can be used when making requests to the service.
     */
    private void registerDevice() throws IOException {
        String userClientId = _analyticsTracker.getDeviceId();
        String entitlementTicket = null;
        String existingTicket = _getDeviceTicket();

        // Check for a classic ticket as part of upgrade
        if (existingTicket == null) {
            // When no current ticket exists, a ticket from the older preferences file is sent as
            // the bearer token and adds projectId, so the server can convert it.
            entitlementTicket = _classicPreferences.getString("entitlementTicket", null);
            existingTicket = entitlementTicket;
        }

        // Build request
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        formBuilder.add("store", "android");
        formBuilder.add("deviceSegment", _settingsService.getSegmentName());
        formBuilder.add("userClientId", userClientId);
        if (entitlementTicket != null) {
            // Classic conversion
            formBuilder.add("projectId", _settingsService.getProjectId());
        }
        Request.Builder requestBuilder = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint() + "/devices").post(formBuilder.build());
        // An existing ticket is sent so the server updates the same device, for example with a new
        // userClientId, instead of creating a new one.
        if (!Strings.isNullOrEmpty(existingTicket)) {
            // Include existing ticket to allow for updating user client id
            requestBuilder.addHeader("Authorization", "Bearer " + existingTicket);
        }
        Request request = requestBuilder.build();

        // Execute request
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                DpsLog.e(DpsLogCategory.ENTITLEMENT, "Device registration failed with a %s", response.code());
                throw new IOException(response.body().string());
            }

            RegisterDeviceResponse rdr = _entitlementParser.parseRegisterDeviceResponse(body.byteStream());
            // The userClientId is saved only after a successful response. Otherwise
            // userClientIdHasChanged stays true and the next call registers again.
            setDeviceTicket(rdr.deviceTicket);
            setDeviceId(rdr.deviceId);
            setUserClientId(userClientId);
            if (isReregisterQueued()) {
                setReregisterQueued(false);
            }

            if (entitlementTicket != null) {
                // The older preferences are cleared only after the converted ticket has been
                // stored.
                clearOldEntitlementPreferences();
            }
        } finally {
            // Be kind, and clean up the stream.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void updateFromEntitlementResponse(EntitlementResponse entitlementResponse) {
        setDeviceTicket(entitlementResponse.deviceTicket);

        // Look for an associated device for recommended integrator
        String recommendedIntegrator = getRecommendedIntegrator();
        // Only an association with the recommended integrator counts. An association with any
        // other integrator is treated as not authenticated.
        for (EntitlementResponse.AssociatedDevice ad : entitlementResponse.associatedDevices) {
            if (ad.id.equals(recommendedIntegrator)) {
                // Found it! Store token/integrator and bail out of function
                setAssociatedToken(ad.authToken);
                setAssociatedIntegrator(ad.id);
                // This returns early, so a queued logout stays queued while the server still
                // reports the association.
                return;
            }
        }

        // No associated device for recommended integrator, so null out fields
        setAssociatedToken(null);
        setAssociatedIntegrator(null);
        // The server no longer reports an association, so the queued logout has nothing left to
        // do.
        setLogoutQueued(false);
    }

    private void updateFromPreviewResponse(ArticlePreviewResponse previewResponse) {
        setMeteringEnabled(previewResponse.enabled);
        setMeteringPeriod(previewResponse.period);
        setPreviewedArticles(previewResponse.consumedPreviews);
        setNextMeteringPeriodStart(previewResponse.nextPeriodStart);

        // Make sure there are no articles for which tracking views is in
        // transit, and the done response races with the client
        if (getQueuedArticles().isEmpty()) {
            // If no tracking was in progress, the entitlement manager is
            // operating under the same knowledge as the server
            setRemainingPreviews(previewResponse.remainingPreviews);
        }

        if (!isMeteringEnabled()) {
            // When metering is off, nothing left in the queue will ever be registered.
            clearQueuedArticles();
        }
    }

    private boolean isReregisterQueued() {
        if (_reregisterQueued == null) {
            _reregisterQueued = _sharedPreferences.getBoolean("reregisterQueued", false);
        }
        return _reregisterQueued;
    }

    private void setReregisterQueued(boolean reregisterQueued) {
        if (reregisterQueued != isReregisterQueued()) {
            _reregisterQueued = reregisterQueued;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putBoolean("reregisterQueued", _reregisterQueued);
            edit.apply();
        }
    }

    private boolean isReregisterNeeded() {
        return isReregisterQueued() || userClientIdHasChanged();
    }

    private boolean userClientIdHasChanged() {
        // This reads the preference on every call rather than caching it, so a changed analytics
        // device id is seen at once.
        String userClientId = _sharedPreferences.getString("userClientId", null);
        return !Objects.equal(_analyticsTracker.getDeviceId(), userClientId);
    }

    private void setUserClientId(String userClientId) {
        SharedPreferences.Editor edit = _sharedPreferences.edit();
        edit.putString("userClientId", userClientId);
        edit.apply();
    }

    private void clearOldEntitlementPreferences() {
        SharedPreferences.Editor editor = _classicPreferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Gets a list of all integrators supported by the store. If the project is
     * properly configured, the recommended integrator should be in this list.
     * If it's not, then login is disabled.
     */
    public void refreshIntegrators() throws IOException {
        // Build request
        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        // Both protocol versions are requested through a repeated "v" parameter, which gives a
        // query of v=2&v=3.
        queryParams.add(new NameValuePair("v", "2"));
        queryParams.add(new NameValuePair("v", "3"));
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.getEntitlementEndpoint()
                        + "/devices/" + getDeviceId()
                        + "/applications/" + _settingsService.getProjectId()
                        + "/integrators" + "?" + _httpUtils.encodeUrlParameters(queryParams)).get()
                .addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

        // Execute request
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                throw new IOException(response.body().string());
            }

            IntegratorsResponse ir = _entitlementParser.parseIntegratorsResponse(body.byteStream());
            // The enabled state is captured before any setter changes the configuration, so a
            // transition can be detected after the update.
            boolean wasAuthEnabled = isAuthenticationEnabled();
            IntegratorsResponse.Integrator ri = ir.integrators.get(ir.recommendedIntegrator);
            // An integrator with an unsupported version or a missing URL still has its id, bundle
            // id and version saved after the clear, and isAuthenticationEnabled then reports
            // false.
            if (ri != null && !Strings.isNullOrEmpty(ri.id) && !Strings.isNullOrEmpty(ri.version)) {
                if (ri.version.equals("2") && !Strings.isNullOrEmpty(ri.serviceAuthUrl)) {
                    // V2 integrator with a valid URL
                    setIntegratorEndpoint(ri.serviceAuthUrl);
                    setCreateAccountUrl(ri.createAccountUrl);
                    setForgotPasswordUrl(ri.forgotPasswordUrl);
                } else if (ri.version.equals("3") && !Strings.isNullOrEmpty(ri.baseUrl)) {
                    // V3 integrator with a valid URL
                    setWebAuthenticationBaseURL(ri.baseUrl);
                } else {
                    // some other configuration - probably unsupported
                    clearIntegratorInformation();
                }
                setRecommendedIntegrator(ri.id);
                setBundleId(ri.bundleId);
                setAuthVersion(ri.version);
            } else {
                // Either we didn't have a recommended integrator, or we couldn't figure out what to do with it
                clearIntegratorInformation();
            }
            // This runs after the recommended integrator is set, so the association is checked
            // against the current recommendation.
            updateFromEntitlementResponse(ir);

            if (wasAuthEnabled != isAuthenticationEnabled()) {
                _authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this,
                        "isAuthenticationEnabled", wasAuthEnabled, isAuthenticationEnabled(), this));
            }
        } finally {
            // Be kind, and clean up the stream.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void clearIntegratorInformation() {
        setRecommendedIntegrator(null);
        setIntegratorEndpoint(null);
        setBundleId(null);
        setCreateAccountUrl(null);
        setForgotPasswordUrl(null);
        setAuthVersion(null);
        setWebAuthenticationBaseURL(null);
    }

    /**
     * Reports an auth token error for the associated integrator to the
     * entitlement service and updates from its response.
     */
    public void refreshAuthToken() throws IOException {
        // Without an associated integrator there is nothing to report, so no request is made.
        if (getAssociatedIntegrator() != null) {
            // Build request
            Request request = _httpUtils.createRequestBuilder()
                    .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
                            + _settingsService.getProjectId() + "/integrators/" + getAssociatedIntegrator() + "/errors")
                    .post(RequestBody.create(MediaType.parse("application/json"), ""))
                    .addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

            // Execute request
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException(response.body().string());
                }

                // Any network load has the potential to change entitlement
                // status, so update even if we made it in here
                EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
                updateFromEntitlementResponse(er);
            } finally {
                // Be kind, and clean up the stream.
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private void authenticate(String authToken) throws IOException, EntitlementException {
        if (Strings.isNullOrEmpty(authToken)) {
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "authToken was null or empty");
        }

        String recommendedIntegrator = getRecommendedIntegrator();

        if (recommendedIntegrator != null) {
            // Build request
            FormEncodingBuilder formBuilder = new FormEncodingBuilder();
            formBuilder.add("authToken", authToken);
            formBuilder.add("bundleId", getBundleId());
            formBuilder.add("bundleVersion", _deviceUtils.getMarketingVersion());
            Request request = _httpUtils.createRequestBuilder()
                    .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
                            + _settingsService.getProjectId() + "/integrators/" + recommendedIntegrator + "/authTokens")
                    .post(formBuilder.build()).addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

            // Execute request
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            int responseCode = response.code();
            try {
                if (!response.isSuccessful()) {
                    // 401, 400 and the gateway errors become non-retry EntitlementExceptions.
                    // Other 5xx codes are UNKNOWN_ERROR, and the remaining failures are
                    // IOException.
                    if (responseCode == 401) {
                        throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, body.string(), false);
                    } else if (responseCode == 400) {
                        throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, body.string(), false);
                    } else if (responseCode == 502 || responseCode == 503 || responseCode == 504) {
                        throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, body.string(), false);
                    } else if (responseCode > 500) {
                        throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, body.string(), false);
                    } else {
                        throw new IOException(body.string());
                    }
                }

                // Authentication can throw anything else away...
                clearNonEntitlements();

                EntitlementResponse er = _entitlementParser.parseEntitlementResponse(body.byteStream());
                updateFromEntitlementResponse(er);
            } finally {
                // Be kind, and clean up the stream.
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            // No recommended integrator.
            throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "recommended integrator is null");
        }
    }

    private void registerQueuedArticles() throws IOException {
        if (!getQueuedArticles().isEmpty()) {
            // This takes a snapshot of the queue, so only the IDs that were actually sent are
            // removed. IDs queued during the request stay queued.
            Set<String> queuedArticleIds = ImmutableSet.copyOf(getQueuedArticles());

            // Build request
            FormEncodingBuilder formBuilder = new FormEncodingBuilder();
            for (String articleId : queuedArticleIds) {
                formBuilder.add("contentId", articleId);
            }
            Request request = _httpUtils.createRequestBuilder()
                    .url(_settingsService.getEntitlementEndpoint() + "/devices/" + getDeviceId() + "/applications/"
                            + _settingsService.getProjectId() + "/previews").post(formBuilder.build())
                    .addHeader("Authorization", "Bearer " + getDeviceTicket()).build();

            // Execute request
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody body = response.body();
            try {
                if (!response.isSuccessful()) {
                    throw new IOException(response.body().string());
                }

                ArticlePreviewResponse apr = _entitlementParser.parseArticlePreviewResponse(body.byteStream());
                updateFromEntitlementResponse(apr);
                // The sent IDs are removed before updateFromPreviewResponse, so that an empty
                // queue lets the server's remaining count be applied.
                removeQueuedArticles(queuedArticleIds);
                // Tracked views no longer queued, so take the server response's
                // remaining previews as the most updated data
                updateFromPreviewResponse(apr);
            } finally {
                // Be kind, and clean up the stream.
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    private boolean isLogoutQueued() {
        if (_logoutQueued == null) {
            _logoutQueued = _sharedPreferences.getBoolean("logoutQueued", false);
        }
        return _logoutQueued;
    }

    private void setLogoutQueued(boolean logoutQueued) {
        if (logoutQueued != isLogoutQueued()) {
            _logoutQueued = logoutQueued;
            SharedPreferences.Editor edit = _sharedPreferences.edit();
            edit.putBoolean("logoutQueued", _logoutQueued);
            edit.apply();

            // Queuing a logout revokes integrator entitlements right away. Unqueuing it does not
            // restore them.
            if (_logoutQueued) {
                clearIntegratorEntitlements();
            }

            triggerAuthenticatedSignalIfChanged();
        }
    }

    private void clearIntegratorEntitlements() {
        // Clear entitlements from integrator, keeping track of what was kept
        // and updated
        List<String> changedProductIds = new ArrayList<String>();
        Iterator<Map.Entry<String, Entitlement>> i = getEntitlements().entrySet().iterator();
        while (i.hasNext()) {
            Entitlement entitlement = i.next().getValue();

            // Remove the "integrator" source
            if (entitlement.isEntitlement()) {
                List<String> sources = entitlement.getSources();
                // An entitlement that came only from the integrator is deleted, while one with
                // other sources loses only that source. This relies on getSources returning a list
                // that can be modified.
                if (sources.size() == 1 && "integrator".equals(sources.get(0))) {
                    // Only source of entitlement is integrator, so remove
                    entitlement.unpersist();
                    i.remove();
                    changedProductIds.add(entitlement.getProductId());
                } else if (sources.remove("integrator")) {
                    // The integrator is one of several sources, so remove the
                    // source and keep the entitlement around
                    entitlement.setSources(sources);
                    entitlement.persist();
                    changedProductIds.add(entitlement.getProductId());
                }
            }
        }

        // Fire off signal if anything changed
        if (!changedProductIds.isEmpty()) {
            _entitlementsChangedSignal.dispatch(changedProductIds);
        }
    }

    private void triggerAuthenticatedSignalIfChanged() {
        if (_isAuthenticated != isAuthenticated()) {
            _isAuthenticated = isAuthenticated();

            // Fire off signal
            _authenticationChangedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated",
                    !isAuthenticated(), isAuthenticated(), this));
        }
    }

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            NetworkInfo oldNetworkInfo = (NetworkInfo) data.getOldValue();
            NetworkInfo newNetworkInfo = (NetworkInfo) data.getNewValue();

            // The retry runs only on a transition from disconnected or unknown to connected, and
            // only if views are still queued. It runs off the dispatching thread.
            if (!getQueuedArticles().isEmpty()
                    && (oldNetworkInfo == null || !oldNetworkInfo.isConnected()) && newNetworkInfo != null
                    && newNetworkInfo.isConnected()) {
                // Problem: views weren't registered, potentially before we
                // restart and lose track of them
                // Solution: track them as soon as the user has network in the
                // first place
                _backgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            registerQueuedArticles();
                        } catch (IOException e) {
                            DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Register article views failed");
                        }
                    }
                });
            }
        }
    };
}
