/*
 * Converts JSON documents from the delivery service into descriptor objects. Each public parse
 * method reads one stream into a Jackson tree, checks that the root is an object, and hands it to
 * the read method for that entity kind. Every read method first runs readEntity for the shared
 * fields and links, then adds its own fields, and collections, element pages and layouts call the
 * same readers for the entities they embed. The typed getters below treat a missing field and JSON
 * null alike as absent, and throw EntityDeliveryServiceParserException for a value of the wrong
 * shape, so one bad field fails the whole document. The only state kept between calls is the
 * ObjectMapper.
 */
package com.quaroria.jones.utils;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.CardTemplate;
import com.quaroria.jones.model.enums.EntityType;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.model.vo.BannerDescriptor;
import com.quaroria.jones.model.vo.CardTemplateDescriptor;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.ContentDescriptor;
import com.quaroria.jones.model.vo.DownSamplesLinkDescriptor;
import com.quaroria.jones.model.vo.ElementsDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LayoutDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.model.vo.PublicationDescriptor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns delivery service JSON documents into the descriptors of model/vo. Every entity document is
 * an object with HAL-style "_links" ("self" is required); the links of a link object other than
 * "href" and "downSamples" land in LinkDescriptor.otherData. "isShell" defaults to false for a
 * document fetched for itself and to true for an entity listed inside another one. Dates are
 * ISO-8601, colors "#RRGGBB", "#AARRGGBB" or an int.
 */
@Singleton
public class EntityDeliveryServiceParser {

    /**
     * getDate tries these in this order, and the first one that consumes the whole text wins, so a
     * timestamp with milliseconds, one without them and a bare day all parse; XXX accepts "Z" as
     * well as an offset such as "+02:00".
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"
    };

    /**
     * Builds the input trees and, in readLink, turns extra link fields into plain maps, lists,
     * strings and numbers.
     */
    private final ObjectMapper _objectMapper = new ObjectMapper();

    @Inject
    public EntityDeliveryServiceParser() {
    }

    public PublicationDescriptor parsePublication(InputStream in) throws EntityDeliveryServiceParserException {
        JsonNode node = readDocument(in);
        PublicationDescriptor desc = new PublicationDescriptor();
        // A self link is required here; nested is false, so the publication is not a shell unless
        // the document says "isShell": true.
        readEntity(node, desc, false, true);
        desc.title = getString(node, "title");
        desc.productIds = getStringList(node, "productIds");
        desc.socialSharingEnabled = getBoolean(node, "socialSharingEnabled");
        desc.searchEnabled = getBoolean(node, "searchEnabled");
        desc.searchPreflightEnabled = getBoolean(node, "searchPreflightEnabled");
        desc.searchProductionEnabled = getBoolean(node, "searchProductionEnabled");
        // Each of the three collections is stored in topLevelContent under its own key name; keys
        // absent from the document are left out rather than stored as null.
        for (String key : new String[]{"topLevelContent", "topLevelTabletContent", "topLevelPhoneContent"}) {
            JsonNode collection = getObject(node, key);
            if (collection != null) {
                // These are read as nested, so they default to shells, as listed entities do.
                desc.topLevelContent.put(key, readCollection(collection, true));
            }
        }
        return desc;
    }

    public CollectionDescriptor parseCollection(InputStream in) throws EntityDeliveryServiceParserException {
        return readCollection(readDocument(in), false);
    }

    public ArticleDescriptor parseArticle(InputStream in) throws EntityDeliveryServiceParserException {
        return readArticle(readDocument(in), false);
    }

    public BannerDescriptor parseBanner(InputStream in) throws EntityDeliveryServiceParserException {
        return readBanner(readDocument(in), false);
    }

    public LayoutDescriptor parseLayout(InputStream in) throws EntityDeliveryServiceParserException {
        return readLayout(readDocument(in), false, true);
    }

    public CardTemplateDescriptor parseCardTemplate(InputStream in) throws EntityDeliveryServiceParserException {
        return readCardTemplate(readDocument(in), false);
    }

    /**
     * A page of collection elements: "elements" (required array of article, view and banner
     * objects, told apart by "entityType"), "totalNumberOfItems" and the "next"/"prev" links.
     */
    public ElementsDescriptor parseElements(InputStream in) throws EntityDeliveryServiceParserException {
        return readElements(readDocument(in));
    }

    /**
     * A shell layout for a "layout" link; name and id come from the link's entityName and
     * entityId.
     */
    public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor layoutLink) {
        LayoutDescriptor desc = new LayoutDescriptor();
        desc.isShell = true;
        desc.selfHref = layoutLink.href;
        // otherData is checked for null, and in that case name and entityId stay null.
        if (layoutLink.otherData != null) {
            desc.name = stringOrNull(layoutLink.otherData.get("entityName"));
            desc.entityId = stringOrNull(layoutLink.otherData.get("entityId"));
        }
        // The shell gets exactly one link: a fresh self link with the same href and an empty
        // otherData.
        desc.links = new HashMap<String, LinkDescriptor>();
        desc.links.put("self", createLink("self", layoutLink.href));
        return desc;
    }

    // ---------------------------------------------------------------------------------------------
    // Entities
    // ---------------------------------------------------------------------------------------------

    CollectionDescriptor readCollection(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
        CollectionDescriptor desc = new CollectionDescriptor();
        // readContent runs readEntity, so the self link is required and desc.links is filled
        // before the layout step looks up its "layout" entry.
        readContent(node, desc, nested);
        desc.openTo = getString(node, "openTo");
        desc.allowDownload = getBoolean(node, "allowDownload");
        desc.isIssue = getBoolean(node, "isIssue");
        desc.maxSize = getInteger(node, "maxSize");
        desc.horizontalNavigation = getBoolean(node, "lateralNavigation");
        desc.readingPosition = getString(node, "readingPosition");
        // Each field name of "restrictedContent" becomes a map key with its text value; a JSON
        // null value maps to null, and an object value throws from getString.
        JsonNode restricted = getObject(node, "restrictedContent");
        if (restricted != null) {
            desc.restrictedCollectionMap = new HashMap<String, String>();
            for (Iterator<String> it = restricted.fieldNames(); it.hasNext(); ) {
                String entityId = it.next();
                desc.restrictedCollectionMap.put(entityId, getString(restricted, entityId));
            }
        }
        // An embedded "elements" object is a full element page, and readElements throws when it
        // lacks its own "elements" array.
        JsonNode elements = getObject(node, "elements");
        if (elements != null) {
            desc.elements = readElements(elements);
        }
        JsonNode layout = getObject(node, "layout");
        if (layout != null) {
            // The layout is read as nested and without requiring a self link, so an embedded
            // layout defaults to a shell and may omit its own "_links".
            desc.layout = readLayout(layout, true, false);
            LinkDescriptor layoutLink = desc.links.get("layout");
            // When the embedded layout has no self link, the collection's "layout" link supplies
            // one. For example, a layout link with href "/layouts/grid" sets the layout's selfHref
            // and a new self link. layout.links is never null because readLinks always returns a
            // map.
            if (desc.layout.selfHref == null && layoutLink != null) {
                desc.layout.selfHref = layoutLink.href;
                desc.layout.links.put("self", createLink("self", layoutLink.href));
            }
        }
        // Only the embedded "cardTemplates" array is read here; unlike readLayout, no link-only
        // templates become shells.
        desc.cardTemplates = readCardTemplates(node);
        return desc;
    }

    ArticleDescriptor readArticle(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
        ArticleDescriptor desc = new ArticleDescriptor();
        readContent(node, desc, nested);
        desc.hideFromBrowsePage = getBoolean(node, "hideFromBrowsePage");
        desc.accessState = getString(node, "accessState");
        desc.includeInHome = getBoolean(node, "includeInHome");
        desc.isFitToScreen = getBoolean(node, "isFitToScreen");
        desc.isTrustedContent = getBoolean(node, "isTrustedContent");
        desc.articleText = getString(node, "articleText");
        return desc;
    }

    BannerDescriptor readBanner(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
        BannerDescriptor desc = new BannerDescriptor();
        readContent(node, desc, nested);
        desc.tapAction = getString(node, "tapAction");
        return desc;
    }

    /**
     * Card templates come from an embedded "cardTemplates" array and from the "cardTemplates" link
     * array; a listed template that is not embedded becomes a shell. The link's otherData holds the
     * resulting list under "cardTemplates".
     */
    private LayoutDescriptor readLayout(JsonNode node, boolean nested, boolean requireSelf)
            throws EntityDeliveryServiceParserException {
        LayoutDescriptor desc = new LayoutDescriptor();
        // The caller decides whether a self link is required: parseLayout requires one, while a
        // layout embedded in a collection does not.
        readEntity(node, desc, nested, requireSelf);
        desc.layoutType = getString(node, "layoutType");
        desc.cellsPerLine = getInteger(node, "cellsPerLine");
        // The value is read as a double and narrowed to float; it stays null when the field is
        // absent.
        Double aspectRatio = getDouble(node, "cellAspectRatio");
        desc.cellAspectRatio = aspectRatio == null ? null : aspectRatio.floatValue();
        desc.lateralMargin = getString(node, "lateralMargin");
        desc.topMargin = getString(node, "topMargin");
        desc.gutter = getString(node, "gutter");
        desc.backgroundColor = getColor(node, "backgroundColor");
        desc.useBackgroundImage = getBoolean(node, "useBackgroundImage");
        desc.cardTemplates = readCardTemplates(node);

        // readLinks skips arrays, so the "cardTemplates" link array is read here instead; a
        // missing "_links" passes through getArray as null.
        JsonNode templateLinks = getArray(getObject(node, "_links"), "cardTemplates");
        List<CardTemplateDescriptor> templates = null;
        if (templateLinks != null) {
            templates = new ArrayList<CardTemplateDescriptor>();
            // Each entry is read as a link named "cardTemplate" and matched to an embedded
            // template by exact self href. An entry with no href or no match becomes a shell from
            // linkToCardTemplateDescriptor. For example, links [A, B] with only A embedded give
            // [embedded A, shell B], in link order.
            for (JsonNode linkNode : templateLinks) {
                LinkDescriptor link = readLink("cardTemplate", linkNode);
                CardTemplateDescriptor template = findBySelfHref(desc.cardTemplates, link.href);
                templates.add(template != null ? template : linkToCardTemplateDescriptor(link));
            }
        } else if (desc.cardTemplates != null) {
            templates = desc.cardTemplates;
        }
        // This link has no href and replaces any "cardTemplates" object link that readLinks
        // stored; when neither source exists, the layout gets no such link.
        if (templates != null) {
            LinkDescriptor link = new LinkDescriptor();
            link.name = "cardTemplates";
            link.otherData = new HashMap<String, Object>();
            link.otherData.put("cardTemplates", templates);
            desc.links.put("cardTemplates", link);
        }
        return desc;
    }

    private CardTemplateDescriptor readCardTemplate(JsonNode node, boolean nested) throws EntityDeliveryServiceParserException {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        // Card templates always need a self link, whether fetched on their own or embedded.
        readEntity(node, desc, nested, true);
        // CardTemplate.CardBlueprint.parse runs only when the field is present, so an absent field
        // leaves the descriptor's own value.
        String blueprint = getString(node, "blueprint");
        if (blueprint != null) {
            desc.blueprint = CardTemplate.CardBlueprint.parse(blueprint);
        }
        desc.width = getInteger(node, "width");
        desc.height = getInteger(node, "height");
        // An absent color keeps the descriptor's value rather than writing null into it.
        Integer backgroundColor = getColor(node, "backgroundColor");
        if (backgroundColor != null) {
            desc.backgroundColor = backgroundColor;
        }
        JsonNode borders = getObject(node, "borders");
        if (borders != null) {
            // Each side is looked up by its lower-cased enum name via sideName; sides missing from
            // "borders" leave their entry in desc.borders untouched.
            for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
                JsonNode border = getObject(borders, sideName(side));
                if (border != null) {
                    CardTemplateDescriptor.Border value = desc.borders.get(side);
                    // Stroke and color fall back to the values already in the border entry, so a
                    // partial border object changes only the fields it names.
                    value.stroke = getString(border, "stroke", value.stroke);
                    Integer color = getColor(border, "color");
                    if (color != null) {
                        value.color = color;
                    }
                }
            }
        }
        // readSides overwrites only the sides the JSON gives and leaves the rest of these maps as
        // they were.
        readSides(getObject(node, "margins"), desc.margins);
        readSides(getObject(node, "padding"), desc.padding);

        // A new TemplateImage is created only when "image" is present; otherwise desc.image is not
        // touched.
        JsonNode image = getObject(node, "image");
        if (image != null) {
            desc.image = new CardTemplateDescriptor.TemplateImage();
            readSides(getObject(image, "margins"), desc.image.margins);
            Double aspectRatio = getDouble(image, "aspectRatio");
            if (aspectRatio != null) {
                desc.image.aspectRatio = aspectRatio;
            }
            // Each color passes the TemplateImage's current value as the default, so absent colors
            // keep it; "source" has no default and becomes null when absent.
            desc.image.backgroundColor = getColor(image, "backgroundColor", desc.image.backgroundColor);
            desc.image.overlayColor = getColor(image, "overlayColor", desc.image.overlayColor);
            desc.image.source = getString(image, "source");
        }

        JsonNode group = getObject(node, "metadataGroup");
        if (group != null) {
            // The metadata group is updated in place on the descriptor's existing object rather
            // than replaced, unlike image.
            CardTemplateDescriptor.MetadataGroup metadataGroup = desc.metadataGroup;
            readSides(getObject(group, "margins"), metadataGroup.margins);
            readSides(getObject(group, "padding"), metadataGroup.padding);
            String align = getString(group, "align");
            if (align != null) {
                metadataGroup.align = CardTemplate.GroupAlignment.parse(align);
            }
            metadataGroup.backgroundColor = getColor(group, "backgroundColor", metadataGroup.backgroundColor);
            // A field slot becomes null when its object is absent, because readTextField returns
            // null for a null node.
            metadataGroup.field1 = readTextField(getObject(group, "field1"));
            metadataGroup.field2 = readTextField(getObject(group, "field2"));
            metadataGroup.field3 = readTextField(getObject(group, "field3"));
        }
        return desc;
    }

    private CardTemplateDescriptor.TextField readTextField(JsonNode node) throws EntityDeliveryServiceParserException {
        // getObject returns null for an absent or JSON-null field, so a missing text field yields
        // null here.
        if (node == null) {
            return null;
        }
        CardTemplateDescriptor.TextField field = new CardTemplateDescriptor.TextField();
        readSides(getObject(node, "margins"), field.margins);
        readSides(getObject(node, "padding"), field.padding);
        String align = getString(node, "align");
        if (align != null) {
            field.align = CardTemplate.TextAlignment.parse(align);
        }
        field.fontFace = getString(node, "fontFace");
        // Except for fontFace, each value defaults to what the new TextField already holds, so
        // only the given fields change.
        field.fontSize = getString(node, "fontSize", field.fontSize);
        field.fontColor = getColor(node, "fontColor", field.fontColor);
        field.backgroundColor = getColor(node, "backgroundColor", field.backgroundColor);
        field.leading = getString(node, "leading", field.leading);
        field.letterSpacing = getString(node, "letterSpacing", field.letterSpacing);
        field.text = getString(node, "text", field.text);
        return field;
    }

    private ElementsDescriptor readElements(JsonNode node) throws EntityDeliveryServiceParserException {
        ElementsDescriptor desc = new ElementsDescriptor();
        // Element pages need no self link and are not shells unless the document says so.
        readEntity(node, desc, false, false);
        desc.totalNumberOfItems = getInteger(node, "totalNumberOfItems");
        // This is the one required array in the parser: a page without it fails rather than
        // yielding an empty list.
        JsonNode elements = getArray(node, "elements");
        if (elements == null) {
            throw new EntityDeliveryServiceParserException("Elements document has no elements array");
        }
        desc.elements = new ArrayList<ContentDescriptor>();
        for (JsonNode element : elements) {
            // Each element must be an object so that its "entityType" can be read.
            if (!element.isObject()) {
                throw new EntityDeliveryServiceParserException("Element is not an object: " + element);
            }
            // A VIEW element is read as a collection; all three kinds are read as nested, so they
            // default to shells.
            EntityType type = EntityType.parse(getString(element, "entityType"));
            if (type == EntityType.ARTICLE) {
                desc.elements.add(readArticle(element, true));
            } else if (type == EntityType.VIEW) {
                desc.elements.add(readCollection(element, true));
            } else if (type == EntityType.BANNER) {
                desc.elements.add(readBanner(element, true));
            } else {
                // Unknown types are logged and dropped, so desc.elements can be shorter than the
                // array, while totalNumberOfItems keeps the document's value.
                DpsLog.w(DpsLogCategory.PARSING, "Skipping element of unknown type %s", getString(element, "entityType"));
            }
        }
        return desc;
    }

    private List<CardTemplateDescriptor> readCardTemplates(JsonNode node) throws EntityDeliveryServiceParserException {
        JsonNode array = getArray(node, "cardTemplates");
        if (array == null) {
            return null;
        }
        List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
        for (JsonNode template : array) {
            // Each template is read as not nested, so it is not a shell by default and must carry
            // a self link.
            templates.add(readCardTemplate(template, false));
        }
        return templates;
    }

    private void readContent(JsonNode node, ContentDescriptor desc, boolean nested) throws EntityDeliveryServiceParserException {
        // A self link is always required for content, whatever the caller passes as nested.
        readEntity(node, desc, nested, true);
        desc.title = getString(node, "title");
        desc.shortTitle = getString(node, "shortTitle");
        desc.longAbstract = getString(node, "abstract");
        desc.shortAbstract = getString(node, "shortAbstract");
        List<String> keywords = getStringList(node, "keywords");
        desc.keywords = keywords == null ? null : new ArrayList<String>(keywords);
        desc.productIds = getStringList(node, "productIds");
        desc.department = getString(node, "department");
        desc.category = getString(node, "category");
        desc.author = getString(node, "author");
        desc.authorUrl = getString(node, "authorUrl");
        desc.isAd = getBoolean(node, "isAd");
        desc.adType = getString(node, "adType");
        desc.adCategory = getString(node, "adCategory");
        desc.advertiser = getString(node, "advertiser");
        desc.importance = getString(node, "importance");
        desc.socialShareUrl = getString(node, "socialShareUrl");
        desc.availabilityDate = getDate(node, "availabilityDate");
        // ContentDescriptor hides EntityDescriptor's sortValue; both are read by the model.
        desc.sortValue = ((EntityDescriptor) desc).sortValue;
    }

    private void readEntity(JsonNode node, EntityDescriptor desc, boolean nested, boolean requireSelf)
            throws EntityDeliveryServiceParserException {
        // A missing "_links" gives an empty map, so desc.links is never null and get("self") is
        // always callable.
        desc.links = readLinks(getObject(node, "_links"));
        LinkDescriptor self = desc.links.get("self");
        desc.selfHref = self == null ? null : self.href;
        if (requireSelf && desc.selfHref == null) {
            // The entity name goes into the message; it is null when "entityName" is absent.
            throw new EntityDeliveryServiceParserException("Entity has no self link: " + getString(node, "entityName"));
        }
        desc.entityId = getString(node, "entityId");
        desc.name = getString(node, "entityName");
        desc.version = getString(node, "version");
        // An explicit "publicationId" wins. Otherwise it is derived from entityId, and it stays
        // null when entityId is absent or not a urn.
        desc.publicationId = getString(node, "publicationId", publicationIdFromEntityId(desc.entityId));
        desc.url = getString(node, "url");
        desc.sortValue = getString(node, "sortValue");
        desc.published = getDate(node, "published");
        desc.created = getDate(node, "created");
        desc.modified = getDate(node, "modified");
        // An explicit "isShell" wins; otherwise nested decides, so the same JSON read at top level
        // or inside another entity differs only in this flag.
        Boolean isShell = getBoolean(node, "isShell");
        desc.isShell = isShell != null ? isShell : nested;
    }

    /** "urn:{publication}:{type}:{name}" gives "urn:{publication}". */
    private static String publicationIdFromEntityId(String entityId) {
        if (entityId == null || !entityId.startsWith("urn:")) {
            return null;
        }
        // For example, "urn:pub1:article:a" splits into four tokens and gives "urn:pub1". "urn:"
        // splits into just ["urn"], because trailing empty strings are dropped, so it gives null.
        String[] tokens = entityId.split(":");
        return tokens.length > 1 ? "urn:" + tokens[1] : null;
    }

    private Map<String, LinkDescriptor> readLinks(JsonNode node) throws EntityDeliveryServiceParserException {
        Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
        if (node != null) {
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> entry = it.next();
                // Object values become links keyed by their name; arrays such as a "cardTemplates"
                // list and JSON nulls are skipped, and any other scalar throws.
                if (entry.getValue().isObject()) {
                    links.put(entry.getKey(), readLink(entry.getKey(), entry.getValue()));
                } else if (!entry.getValue().isArray() && !entry.getValue().isNull()) {
                    throw new EntityDeliveryServiceParserException("Link " + entry.getKey() + " is not an object");
                }
            }
        }
        return links;
    }

    private LinkDescriptor readLink(String name, JsonNode node) throws EntityDeliveryServiceParserException {
        // This check is repeated here because readLayout passes array entries straight in.
        if (!node.isObject()) {
            throw new EntityDeliveryServiceParserException("Link " + name + " is not an object");
        }
        LinkDescriptor link = new LinkDescriptor();
        link.name = name;
        link.otherData = new HashMap<String, Object>();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> entry = it.next();
            String key = entry.getKey();
            if ("href".equals(key)) {
                // href goes through getString, so a numeric href becomes its text and an object
                // href throws.
                link.href = getString(node, key);
            } else if ("downSamples".equals(key)) {
                JsonNode downSamples = getObject(node, key);
                if (downSamples != null) {
                    link.downSamplesDescriptor = new DownSamplesLinkDescriptor();
                    link.downSamplesDescriptor.downSamples = new HashMap<Integer, String>();
                    // Keys must be integer text: {"320": "img_320.jpg"} maps 320 to "img_320.jpg",
                    // while a key such as "large" throws. A JSON-null "downSamples" leaves
                    // downSamplesDescriptor null.
                    for (Iterator<String> sizes = downSamples.fieldNames(); sizes.hasNext(); ) {
                        String size = sizes.next();
                        try {
                            link.downSamplesDescriptor.downSamples.put(Integer.valueOf(size), getString(downSamples, size));
                        } catch (NumberFormatException e) {
                            throw new EntityDeliveryServiceParserException("Bad down sample size " + size + " in link " + name);
                        }
                    }
                }
            } else if (!entry.getValue().isNull()) {
                // Other fields are kept as plain Java values; JSON nulls are dropped, so otherData
                // never holds null values from the document.
                link.otherData.put(key, _objectMapper.convertValue(entry.getValue(), Object.class));
            }
        }
        return link;
    }

    /**
     * otherData is empty but non-null, matching what readLink produces, so callers can use get on
     * it without a check.
     */
    private static LinkDescriptor createLink(String name, String href) {
        LinkDescriptor link = new LinkDescriptor();
        link.name = name;
        link.href = href;
        link.otherData = new HashMap<String, Object>();
        return link;
    }

    /**
     * link.otherData is never null here, because the link comes from readLink.
     */
    private static CardTemplateDescriptor linkToCardTemplateDescriptor(LinkDescriptor link) {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        desc.isShell = true;
        desc.selfHref = link.href;
        desc.name = stringOrNull(link.otherData.get("entityName"));
        desc.entityId = stringOrNull(link.otherData.get("entityId"));
        desc.links = new HashMap<String, LinkDescriptor>();
        desc.links.put("self", createLink("self", link.href));
        return desc;
    }

    /**
     * Returns the first template whose self href equals href exactly; a null href or a null list
     * matches nothing.
     */
    private static CardTemplateDescriptor findBySelfHref(List<CardTemplateDescriptor> templates, String href) {
        if (templates != null && href != null) {
            for (CardTemplateDescriptor template : templates) {
                if (href.equals(template.selfHref)) {
                    return template;
                }
            }
        }
        return null;
    }

    private static String sideName(CardTemplate.Layout side) {
        // Locale.US keeps the lower-casing independent of the device locale, so an "I" never
        // becomes a dotless "ı" under a Turkish default locale.
        return side.name().toLowerCase(Locale.US);
    }

    private void readSides(JsonNode node, Map<CardTemplate.Layout, String> sides) throws EntityDeliveryServiceParserException {
        // node is null when the object is absent, and then sides is left unchanged.
        if (node != null) {
            for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
                String value = getString(node, sideName(side));
                if (value != null) {
                    sides.put(side, value);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON values
    // ---------------------------------------------------------------------------------------------

    private JsonNode readDocument(InputStream in) throws EntityDeliveryServiceParserException {
        JsonNode node;
        try {
            // Stream errors and malformed JSON both arrive as IOException and are wrapped.
            node = _objectMapper.readTree(in);
        } catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
        // Anything but an object root is rejected, including an array, a scalar and input with no
        // content.
        if (node == null || !node.isObject()) {
            throw new EntityDeliveryServiceParserException("Delivery service document is not a JSON object");
        }
        return node;
    }

    /** The value, or null when the field is missing or JSON null. */
    private static JsonNode getValue(JsonNode node, String field) {
        // Accepting a null node lets getters be chained on optional objects, as in
        // getArray(getObject(node, "_links"), ...).
        JsonNode value = node == null ? null : node.get(field);
        return (value == null || value.isNull()) ? null : value;
    }

    private static JsonNode getObject(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        JsonNode value = getValue(node, field);
        // An absent value stays null, but a present value of another type throws instead of being
        // ignored.
        if (value != null && !value.isObject()) {
            throw new EntityDeliveryServiceParserException("Field " + field + " is not an object");
        }
        return value;
    }

    private static JsonNode getArray(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        JsonNode value = getValue(node, field);
        if (value != null && !value.isArray()) {
            throw new EntityDeliveryServiceParserException("Field " + field + " is not an array");
        }
        return value;
    }

    private static String getString(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        return getString(node, field, null);
    }

    private static String getString(JsonNode node, String field, String defaultValue) throws EntityDeliveryServiceParserException {
        JsonNode value = getValue(node, field);
        if (value == null) {
            return defaultValue;
        }
        // Value nodes include numbers and booleans, which come back as text (42 gives "42", true
        // gives "true"); objects and arrays throw.
        if (!value.isValueNode()) {
            throw new EntityDeliveryServiceParserException("Field " + field + " is not a value");
        }
        return value.asText();
    }

    private static List<String> getStringList(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        JsonNode array = getArray(node, field);
        if (array == null) {
            return null;
        }
        List<String> values = new ArrayList<String>();
        for (JsonNode value : array) {
            // This is stricter than getString: a number inside the array throws rather than being
            // converted.
            if (!value.isTextual()) {
                throw new EntityDeliveryServiceParserException("Field " + field + " holds a non-string value");
            }
            values.add(value.asText());
        }
        return values;
    }

    private static Boolean getBoolean(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        JsonNode value = getValue(node, field);
        if (value == null) {
            return null;
        }
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        // "true" or "false" text in any case is accepted, so "TRUE" gives true; numbers such as 1
        // and any other text throw.
        if (value.isTextual() && ("true".equalsIgnoreCase(value.asText()) || "false".equalsIgnoreCase(value.asText()))) {
            return Boolean.valueOf(value.asText());
        }
        throw new EntityDeliveryServiceParserException("Field " + field + " is not a boolean: " + value);
    }

    private static Integer getInteger(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        Double value = getDouble(node, field);
        if (value == null) {
            return null;
        }
        // The value comes through getDouble, so numeric text counts too. Whole values pass (3.0 or
        // "3" give 3), while 3.5 throws.
        if (value != Math.rint(value)) {
            throw new EntityDeliveryServiceParserException("Field " + field + " is not an integer: " + value);
        }
        return value.intValue();
    }

    private static Double getDouble(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        JsonNode value = getValue(node, field);
        if (value == null) {
            return null;
        }
        if (value.isNumber()) {
            return value.doubleValue();
        }
        try {
            if (value.isTextual()) {
                // Surrounding whitespace is trimmed, so " 1.5 " gives 1.5; text that is not a
                // number falls through to the exception.
                return Double.valueOf(value.asText().trim());
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new EntityDeliveryServiceParserException("Field " + field + " is not a number: " + value);
    }

    private static Integer getColor(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        JsonNode value = getValue(node, field);
        if (value == null) {
            return null;
        }
        // Integral numbers are taken as a ready ARGB value, keeping the low 32 bits, so 4281558681
        // (0xFF336699) gives the same int as "#FF336699".
        if (value.isIntegralNumber()) {
            return (int) value.longValue();
        }
        String text = value.asText().trim();
        // Seven characters mean #RRGGBB and nine mean #AARRGGBB; any other length, or a non-text
        // value such as 1.5 or an object, throws.
        if (text.startsWith("#") && (text.length() == 7 || text.length() == 9)) {
            try {
                long color = Long.parseLong(text.substring(1), 16);
                // A six-digit color gets full alpha: "#336699" parses to 0x336699 and becomes
                // 0xFF336699. A nine-character value keeps its own alpha, and the cast makes any
                // alpha above 0x7F a negative int.
                return (int) (text.length() == 7 ? (color | 0xFF000000L) : color);
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new EntityDeliveryServiceParserException("Field " + field + " is not a color: " + value);
    }

    /**
     * This is the unboxed form for primitive fields: an absent color returns defaultValue.
     */
    private static int getColor(JsonNode node, String field, int defaultValue) throws EntityDeliveryServiceParserException {
        Integer color = getColor(node, field);
        return color == null ? defaultValue : color;
    }

    private static Date getDate(JsonNode node, String field) throws EntityDeliveryServiceParserException {
        String text = getString(node, field);
        if (text == null) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            // A new formatter is built for each attempt because SimpleDateFormat is not
            // thread-safe and one instance of this class is shared. Non-lenient parsing rejects
            // parts such as month 13. UTC matters only for "yyyy-MM-dd", which has no offset, so
            // "2016-05-01" becomes midnight UTC.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateFormat.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(text, position);
            // The whole text must be consumed. For example, "2016-05-01T10:00:00Z" fails the first
            // format for lack of milliseconds and matches the second, while "2016-05-01xyz"
            // matches none and throws.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new EntityDeliveryServiceParserException("Field " + field + " is not an ISO-8601 date: " + text);
    }

    private static String stringOrNull(Object value) {
        // Converts otherData values to text, so a numeric entityId becomes its decimal string.
        return value == null ? null : value.toString();
    }
}
