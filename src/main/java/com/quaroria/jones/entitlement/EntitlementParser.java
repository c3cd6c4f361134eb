/*
 * Turns JSON response bodies into typed response objects. Three methods read with a streaming
 * JsonParser from the injected factory; the rest read a tree with an ObjectMapper. The streaming
 * loops log unknown fields and skip them. After parsing, required values are checked and missing
 * ones raise IOException. The singleton keeps no state between calls apart from the factory and
 * the mapper. _jsonFactory must be injected before any streaming method runs.
 */
package com.quaroria.jones.entitlement;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EntitlementParser {

    @Inject
    public EntitlementParser() {
    }

    /**
     * Set by the injection adapter after construction, so it is null on an instance built without
     * injection.
     */
    @Inject
    JsonFactory _jsonFactory;

    /**
     * Default-configured mapper shared by most tree-model methods; parseContentVisibility creates
     * its own instead.
     */
    private ObjectMapper _objectMapper = new ObjectMapper();

    /**
     * Expects a top-level JSON object and reads only deviceTicket and associatedDevices. It throws
     * IOException if the body is not an object or if deviceTicket is missing or empty.
     */
    public EntitlementResponse parseEntitlementResponse(InputStream responseStream) throws IOException {
        EntitlementResponse entitlementResponse = new EntitlementResponse();

        JsonParser jp = null;
        try {
            jp = _jsonFactory.createParser(responseStream);
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Response is not a JSON object");
            }
            // Each pass starts on a FIELD_NAME token; the second nextToken moves onto the value,
            // so the branches below read the value itself.
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                if ("deviceTicket".equals(fieldName)) {
                    entitlementResponse.deviceTicket = jp.getText();
                } else if ("associatedDevices".equals(fieldName)) {
                    // The first nextToken passes START_ARRAY. Elements are consumed while each one
                    // opens an object, and the loop ends on the first other token, normally
                    // END_ARRAY.
                    while (jp.nextToken() == JsonToken.START_OBJECT) {
                        entitlementResponse.associatedDevices.add(parseAssociatedDevice(jp));
                    }
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
                    // skipChildren jumps over a whole nested object or array and does nothing for
                    // a scalar, so the next pass starts at the following field.
                    jp.skipChildren();
                }
            }

            // Runs only after the closing brace, so it sees every field, whatever order the fields
            // came in.
            throwIfMissingFields(entitlementResponse);
        } finally {
            // Errors from close are swallowed so they neither replace an exception thrown in the
            // try block nor discard a parsed result.
            if (jp != null) {
                try {
                    jp.close();
                }
                catch (IOException err) {
                }
            }
        }

        return entitlementResponse;
    }

    /**
     * Same streaming loop, but only deviceTicket and deviceId are read. Both must be non-empty,
     * and deviceId is checked first.
     */
    public RegisterDeviceResponse parseRegisterDeviceResponse(InputStream responseStream) throws IOException {
        RegisterDeviceResponse deviceResponse = new RegisterDeviceResponse();

        JsonParser jp = null;
        try {
            jp = _jsonFactory.createParser(responseStream);
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Response is not a JSON object");
            }
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                if ("deviceTicket".equals(fieldName)) {
                    deviceResponse.deviceTicket = jp.getText();
                } else if ("deviceId".equals(fieldName)) {
                    deviceResponse.deviceId = jp.getText();
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized register device response field '%s'.", fieldName);
                    jp.skipChildren();
                }
            }

            throwIfMissingFields(deviceResponse);
        } finally {
            if (jp != null) {
                try {
                    jp.close();
                }
                catch (Exception err) {
                }
            }
        }

        return deviceResponse;
    }

    /**
     * Parses the response text and then checks, in this order, the signature, the signingKeyId,
     * the duration and the required fields. It then stamps shared metadata onto every parsed
     * entitlement.
     */
    public EntitlementDetailsResponse parseEntitlementDetailsResponse(String responseData, String signature, String signingKeyId) throws IOException {
        EntitlementDetailsResponse entitlementsResponse = new EntitlementDetailsResponse();

        // Read before parsing starts, so every entitlement in one response gets the same
        // timestamp.
        long timestamp = System.currentTimeMillis();
        // -1 marks "not seen". It survives only when no duration field exists, so a present
        // duration of 0 passes the check further down.
        long duration = -1;

        JsonParser jp = null;
        try {
            jp = _jsonFactory.createParser(responseData);
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                throw new IOException("Response is not a JSON object");
            }
            while(jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken();

                if ("deviceTicket".equals(fieldName)) {
                    entitlementsResponse.deviceTicket = jp.getText();
                } else if ("associatedDevices".equals(fieldName)) {
                    while (jp.nextToken() == JsonToken.START_OBJECT) {
                        entitlementsResponse.associatedDevices.add(parseAssociatedDevice(jp));
                    }
                } else if ("entitlements".equals(fieldName)) {
                    while (jp.nextToken() == JsonToken.START_OBJECT) {
                        entitlementsResponse.entitlements.add(parseEntitlement(jp));
                    }
                } else if ("duration".equals(fieldName)) {
                    // getLongValue throws a JsonParseException, which is an IOException, if the
                    // value is not a number.
                    duration = jp.getLongValue();
                } else if ("expires".equals(fieldName)) {
                    // Ignored on purpose without a warning, unlike the unknown fields below.
                    jp.skipChildren();
                } else {
                    DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement details response field '%s'.", fieldName);
                    jp.skipChildren();
                }
            }
        } finally {
            if (jp != null) {
                try {
                    jp.close();
                }
                catch (IOException err) {
                }
            }
        }

        // The argument checks run after parsing, so malformed JSON is reported ahead of a missing
        // signature.
        if (Strings.isNullOrEmpty(signature)) {
            throw new IOException("No signature");
        }

        if (Strings.isNullOrEmpty(signingKeyId)) {
            throw new IOException("No signingKeyId");
        }

        if (duration < 0) {
            throw new IOException("No duration");
        }

        throwIfMissingFields(entitlementsResponse);

        // The same values go into each entitlement, including the whole raw response text as
        // accessTicket; three entitlements means three references to that one string.
        for (EntitlementDescriptor e : entitlementsResponse.entitlements) {
            e.accessTicket = responseData;
            e.duration = duration;
            e.timeStamp = timestamp;
            e.signature = signature;
            e.signingKeyId = signingKeyId;
        }

        return entitlementsResponse;
    }

    /**
     * Tree-model parse: absent fields become null or empty values instead of failing.
     * IntegratorsResponse extends EntitlementResponse, so the final check requires a non-empty
     * deviceTicket.
     */
    public IntegratorsResponse parseIntegratorsResponse(InputStream responseStream) throws IOException {
        IntegratorsResponse integratorsResponse = new IntegratorsResponse();

        JsonNode rootNode = _objectMapper.readTree(responseStream);
        // path returns a missing node for absent keys, and textValue returns null for missing or
        // non-string nodes. For example, "deviceTicket": 42 yields null and later fails the check.
        integratorsResponse.deviceTicket = rootNode.path("deviceTicket").textValue();
        integratorsResponse.associatedDevices = parseAssociatedDevices(rootNode.path("associatedDevices"));
        integratorsResponse.recommendedIntegrator = rootNode.path("recommendedIntegrator").textValue();
        integratorsResponse.integrators = parseIntegrators(rootNode.path("integrators"));

        throwIfMissingFields(integratorsResponse);
        return integratorsResponse;
    }

    public ArticlePreviewResponse parseArticlePreviewResponse(InputStream responseStream) throws IOException {
        ArticlePreviewResponse previewResponse = new ArticlePreviewResponse();

        JsonNode rootNode = _objectMapper.readTree(responseStream);
        previewResponse.deviceTicket = rootNode.path("deviceTicket").textValue();
        previewResponse.associatedDevices = parseAssociatedDevices(rootNode.path("associatedDevices"));

        JsonNode previewNode = rootNode.path("previewInfo");
        // false unless the JSON holds boolean true; the string "true" also yields false, and then
        // none of the preview details are read.
        previewResponse.enabled = previewNode.path("enabled").booleanValue();

        if (previewResponse.enabled) {
            previewResponse.period = previewNode.path("period").textValue();
            // intValue and longValue give 0 for missing or non-numeric nodes.
            previewResponse.threshold = previewNode.path("threshold").intValue();
            previewResponse.nextPeriodStart = previewNode.path("nextPeriodStart").longValue();
            previewResponse.remainingPreviews = previewNode.path("remainingPreviews").intValue();

            JsonNode consumedPreviewsNode = previewNode.path("consumedPreviews");
            for(JsonNode childNode : consumedPreviewsNode) {
                // Non-string array elements are added as null entries.
                previewResponse.consumedPreviews.add(childNode.textValue());
            }
        }

        throwIfMissingFields(previewResponse);
        return previewResponse;
    }

    /**
     * Builds offers from the metadata object first, then merges product entries from the offers
     * array into them. No required-field check is made here.
     */
    public OffersResponse parseOffersResponse(InputStream responseStream) throws IOException {
        OffersResponse offersResponse = new OffersResponse();

        JsonNode rootNode = _objectMapper.readTree(responseStream);
        offersResponse.deviceTicket = rootNode.path("deviceTicket").textValue();
        offersResponse.associatedDevices = parseAssociatedDevices(rootNode.path("associatedDevices"));
        offersResponse.offers = parseMetaData(rootNode.path("metadata"));

        // Must follow parseMetaData. For example, metadata {"p1":{"isFree":true}} plus offers
        // [{"type":"product","id":"p1","label":"A"}] gives one offer p1 that is free and labelled
        // A. An id found only in offers is appended with both flags false.
        parseOffers(offersResponse.offers, rootNode.path("offers"));

        return offersResponse;
    }

    public ContentVisibilityResponse parseContentVisibility(InputStream responseStream) throws IOException {
        ContentVisibilityResponse contentVisibilityResponse = new ContentVisibilityResponse();

        JsonNode rootNode = new ObjectMapper().readTree(responseStream);

        contentVisibilityResponse.deviceTicket = rootNode.path("deviceTicket").textValue();
        contentVisibilityResponse.associatedDevices = parseAssociatedDevices(rootNode.path("associatedDevices"));
        // asLong also converts numeric text, so "3600" becomes 3600. A missing field becomes 0,
        // which passes the negative-duration check below.
        contentVisibilityResponse.duration = rootNode.path("duration").asLong();
        // The moment of parsing, kept beside duration in the response.
        contentVisibilityResponse.timestamp = System.currentTimeMillis();
        contentVisibilityResponse.hash = rootNode.path("hash").textValue();
        contentVisibilityResponse.contentVisibilityMap = parseContent(rootNode.path("content"));

        // Null when hash is absent or not a string; an empty string passes this check.
        if (contentVisibilityResponse.hash == null) {
            throw new IOException("No hash");
        }

        if (contentVisibilityResponse.duration < 0) {
            throw new IOException("Invalid duration");
        }

        throwIfMissingFields(contentVisibilityResponse);
        return contentVisibilityResponse;
    }

    /**
     * No validation is done here. A missing httpStatus becomes 0, which replaces the -1 default,
     * and missing texts become null.
     */
    public ErrorResponse parseErrorResponse(InputStream responseStream) throws IOException {
        ErrorResponse errorResponse = new ErrorResponse();

        JsonNode rootNode = _objectMapper.readTree(responseStream);
        errorResponse.httpStatus = rootNode.path("httpStatus").intValue();
        errorResponse.errorCode = rootNode.path("errorCode").textValue();
        errorResponse.errorMessage = rootNode.path("errorMessage").textValue();

        return errorResponse;
    }

    // Private parsing functions.

    private EntitlementDescriptor parseEntitlement(JsonParser jp) throws IOException {
        // Called with the parser on the entitlement's START_OBJECT; it consumes tokens up to the
        // matching END_OBJECT, so the caller's next nextToken reaches the following array element.
        EntitlementDescriptor e = new EntitlementDescriptor();

        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            if ("productId".equals(fieldName)) {
                e.productId = jp.getText();
            } else if ("sources".equals(fieldName)) {
                // A fresh list each time the field appears. The inner loop reads each element's
                // text until END_ARRAY.
                e.sources = new ArrayList<String>();
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    e.sources.add(jp.getText());
                }
            } else if("subscriberInfo".equals(fieldName)) {
                // parseSubscriberInfo consumes the nested object through its END_OBJECT, so this
                // loop resumes at the next entitlement field.
                parseSubscriberInfo(jp, e);
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement field '%s'.", fieldName);
                jp.skipChildren();
            }
        }

        return e;
    }

    /**
     * Fills subscriberId and subscriberType on the given descriptor from a subscriberInfo object,
     * starting just after its START_OBJECT.
     */
    private void parseSubscriberInfo(JsonParser jp, EntitlementDescriptor e) throws IOException {
        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            if ("id".equals(fieldName)) {
                e.subscriberId = jp.getText();
            } else if ("type".equals(fieldName)) {
                e.subscriberType = jp.getText();
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement field '%s'.", fieldName);
                jp.skipChildren();
            }
        }
    }

    /**
     * Streaming counterpart of parseAssociatedDevices. It starts on START_OBJECT and stops on the
     * matching END_OBJECT.
     */
    private EntitlementResponse.AssociatedDevice parseAssociatedDevice(JsonParser jp) throws IOException {
        EntitlementResponse.AssociatedDevice associatedDevice = new EntitlementResponse.AssociatedDevice();

        while(jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();

            if ("id".equals(fieldName)) {
                associatedDevice.id = jp.getText();
            } else if ("authToken".equals(fieldName)) {
                associatedDevice.authToken = jp.getText();
            } else {
                DpsLog.w(DpsLogCategory.PARSING, "Unrecognized associatedDevice field '%s'.", fieldName);
                jp.skipChildren();
            }
        }

        return associatedDevice;
    }

    /**
     * Each property name of the integrators object becomes a map key. Entries that parseIntegrator
     * rejects are left out, and a missing or non-object node gives an empty map.
     */
    private Map<String, IntegratorsResponse.Integrator> parseIntegrators(JsonNode rootNode) {
        Map<String, IntegratorsResponse.Integrator> integratorMap = new HashMap<String, IntegratorsResponse.Integrator>();

        Iterator<Map.Entry<String, JsonNode>> integratorsIter = rootNode.fields();
        while (integratorsIter.hasNext()) {
            Map.Entry<String, JsonNode> integratorObj = integratorsIter.next();
            IntegratorsResponse.Integrator integrator = parseIntegrator(integratorObj.getValue());
            if (integrator != null) {
                integratorMap.put(integratorObj.getKey(), integrator);
            }
        }

        return integratorMap;
    }

    /**
     * Iterating a missing or non-container node yields nothing, so the list is empty. An element
     * without id or authToken gets null for that field.
     */
    private List<EntitlementResponse.AssociatedDevice> parseAssociatedDevices(JsonNode rootNode) {
        List<EntitlementResponse.AssociatedDevice> associatedDeviceList = new ArrayList<EntitlementResponse.AssociatedDevice>();

        for(JsonNode childNode : rootNode) {
            EntitlementResponse.AssociatedDevice associatedDevice = new EntitlementResponse.AssociatedDevice();
            associatedDevice.id = childNode.path("id").textValue();
            associatedDevice.authToken = childNode.path("authToken").textValue();
            associatedDeviceList.add(associatedDevice);
        }

        return associatedDeviceList;
    }

    /**
     * Merges each element of the given array into offers through parseOffer, in document order.
     */
    private void parseOffers(List<Offer> offers, JsonNode metadata) {
        if (offers == null) {
            DpsLog.e(DpsLogCategory.PARSING, "offers is not initialized.");
            return;
        }

        Iterator<JsonNode> offersIter = metadata.elements();
        while (offersIter.hasNext()) {
            JsonNode offerObj = offersIter.next();
            parseOffer(offers, offerObj);
        }
    }

    /**
     * One Offer per property of the metadata object, with the property name as its id.
     */
    private List<Offer> parseMetaData(JsonNode metadata) {
        List<Offer> offers = new ArrayList<Offer>();

        Iterator<Map.Entry<String, JsonNode>> offersMetadataIter = metadata.fields();
        while (offersMetadataIter.hasNext()) {
            Map.Entry<String, JsonNode> offerObj = offersMetadataIter.next();
            Offer offer = new Offer();
            offer.id = offerObj.getKey();
            parseMetadata(offer, offerObj.getValue());
            offers.add(offer);
        }

        return offers;
    }

    private void parseMetadata(Offer offer, JsonNode data) {
        // Each flag is true only for a JSON boolean true.
        offer.isAvailable = data.path("isAvailable").booleanValue();
        offer.isFree = data.path("isFree").booleanValue();
    }

    /**
     * Returns null, which drops the integrator from the map, when the recommended version is
     * empty, when versions has no non-null entry for it, or when it is neither "2" nor "3".
     */
    private IntegratorsResponse.Integrator parseIntegrator(JsonNode integratorObj) {
        String recommendedVersion = integratorObj.path("recommendedVersion").textValue();

        if (Strings.isNullOrEmpty(recommendedVersion)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "No recommended integrator specified");
            return null;
        }

        // For example, recommendedVersion "3" with versions {"2":{...}} fails here.
        if (!integratorObj.path("versions").hasNonNull(recommendedVersion)) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Recommended integrator version not found");
            return null;
        }

        IntegratorsResponse.Integrator integrator = new IntegratorsResponse.Integrator();

        integrator.id = integratorObj.path("id").textValue();
        integrator.bundleId = integratorObj.path("bundleId").textValue();
        integrator.version = recommendedVersion;

        JsonNode recommendedVersionNode = integratorObj.path("versions").path(recommendedVersion);

        // Version 2 and version 3 keep their settings in different places; other versions are not supported.
        if ("2".equals(recommendedVersion)) {
            // Version 2 keeps the account and password URLs at the integrator level. The service
            // URL sits inside the version entry under the key serviceAuthURL.
            integrator.createAccountUrl = integratorObj.path("createAccountUrl").textValue();
            integrator.forgotPasswordUrl = integratorObj.path("forgotPasswordUrl").textValue();
            integrator.serviceAuthUrl = recommendedVersionNode.path("serviceAuthURL").textValue();
        } else if ("3".equals(recommendedVersion)) {
            // If any step of versions.3.authentication.baseUrl is missing, baseUrl is null; the
            // integrator is still returned.
            integrator.baseUrl = recommendedVersionNode.path("authentication").path("baseUrl").textValue();
        } else {
            return null;
        }

        return integrator;
    }

    /**
     * Maps each property name of the content object to its isVisible flag.
     */
    private HashMap<String, Boolean> parseContent(JsonNode elements) {
        HashMap<String, Boolean> contentVisibilityMap = new HashMap<String, Boolean>();

        Iterator<Map.Entry<String, JsonNode>> elementIter = elements.fields();
        while (elementIter.hasNext()) {
            Map.Entry<String, JsonNode> element = elementIter.next();
            String entityId = element.getKey();
            // A missing or non-boolean isVisible gives false.
            Boolean isVisible = element.getValue().path("isVisible").booleanValue();

            contentVisibilityMap.put(entityId, isVisible);
        }

        return contentVisibilityMap;
    }

    private void parseOffer(List<Offer> offers, JsonNode data) {
        // Only product offers are handled.
        if (!"product".equals(data.path("type").textValue())) {
            return;
        }

        // An existing offer from the metadata keeps its isAvailable and isFree values and only
        // gains label, type and description.
        Offer offer = getOffer(offers, data.path("id").textValue());
        if (offer == null) {
            offer = new Offer();
            offer.id = data.path("id").textValue();
            offers.add(offer);
        }

        offer.label = data.path("label").textValue();
        offer.type = "product";
        offer.description = data.path("description").textValue();
    }

    /**
     * Linear search returning the first offer whose id equals productId, or null when none
     * matches.
     */
    private Offer getOffer(List<Offer> offers, String productId) {
        Offer offer = null;
        for (Offer o : offers) {
            if (o.id.equals(productId)) {
                offer = o;
                break;
            }
        }

        return offer;
    }

    /**
     * Checks only RegisterDeviceResponse and EntitlementResponse, including its subclasses; any
     * other type passes without a check.
     */
    private void throwIfMissingFields(Object response) throws IOException {
        if (response instanceof RegisterDeviceResponse) {
            if (Strings.isNullOrEmpty(((RegisterDeviceResponse)response).deviceId)) {
                throw new IOException("No deviceId");
            }
            if (Strings.isNullOrEmpty(((RegisterDeviceResponse)response).deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
        }

        // IntegratorsResponse and OffersResponse extend this class, so they are checked here too.
        if (response instanceof EntitlementResponse) {
            if (Strings.isNullOrEmpty(((EntitlementResponse)response).deviceTicket)) {
                throw new IOException("No deviceTicket");
            }
        }

    }
}
