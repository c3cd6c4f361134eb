/*
 * Stores a card layout template with ORMLite and keeps its computed layouts in memory. A template
 * is either built from a CardTemplateDescriptor, which gives it a fresh sequential index, or
 * created empty by the injector or ORM, in which case it counts as already persisted;
 * postConstruct then registers it in the DAO's ModelObjectCache. updateWith merges a later
 * descriptor under the entity write lock, records each changed property and marks the object
 * unpersisted. The static DAO depends on _persistenceManager, so static injection must run before
 * any DAO access.
 */
package com.quaroria.jones.model;

import android.util.DisplayMetrics;

import com.quaroria.jones.browseview.utils.CardTemplateDistiller;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.enums.Orientation;
import com.quaroria.jones.model.vo.CardTemplateDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.persistence.Persistent;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent {
    /**
     * Next index to hand out; -1 means it has not yet been seeded from the table's row count.
     */
    private static int _count = -1;
    /**
     * Shared by every instance and created on the first getDao call.
     */
    static Dao<CardTemplate, String> _dao = null;
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Guards database work for this type: getDatabaseLock hands it to the base entity, and
     * getNextIndex holds it while counting rows.
     */
    public static final Object DATABASE_LOCK = new Object();
    @Inject
    EntityDeliveryServiceParser _entityParser;
    private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);

    /**
     * Unique per row; getNextIndex supplies it for templates built from descriptors.
     */
    @DatabaseField(columnName = "index", unique = true)
    private int _index;

    @DatabaseField(columnName = "width")
    private int _width;

    @DatabaseField(columnName = "height")
    private int _height;

    @DatabaseField(columnName = "cardBlueprint")
    private CardBlueprint _blueprint;

    @DatabaseField(columnName = "backgroundColor")
    private int _backgroundColor;

    @DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, CardTemplateDescriptor.Border> _borders;

    @DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _margins;

    @DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _padding;

    @DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.TemplateImage _image;

    @DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.MetadataGroup _metadataGroup;

    /**
     * Keyed by matrix hashCode plus orientation; it is not a database field, so it starts empty
     * for every object loaded or created.
     */
    private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();

    public enum Layout {
        LEFT, RIGHT, TOP, BOTTOM
    }

    public enum TextAlignment {
        LEFT, CENTER, RIGHT;

        /**
         * Maps the words left, center and right; any other string is logged and yields null, and a
         * null argument throws NullPointerException.
         */
        public static TextAlignment parse(String align) {
            TextAlignment textAlign = null;
            if (align.equals("left")) {
                textAlign = LEFT;
            } else if (align.equals("center")) {
                textAlign = CENTER;
            } else if (align.equals("right")) {
                textAlign = RIGHT;
            } else {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + align);
            }
            return textAlign;
        }
    }

    public enum GroupAlignment {
        TOP, CENTER, BOTTOM;

        /**
         * The word middle maps to CENTER; unknown values are logged and give null.
         */
        public static GroupAlignment parse(String align) {
            GroupAlignment alignment = null;
            if (align.equals("top")) {
                alignment = TOP;
            } else if (align.equals("middle")) {
                alignment = CENTER;
            } else if (align.equals("bottom")) {
                alignment = BOTTOM;
            } else {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + align);
            }
            return alignment;
        }
    }

    public enum CardBlueprint {
        IMAGE_ON_TOP,
        IMAGE_ON_LEFT,
        IMAGE_ON_RIGHT,
        FULL_IMAGE,
        METADATA_ONLY;

        /**
         * Translates the layout keyword, so image-left gives IMAGE_ON_LEFT and no-image gives
         * METADATA_ONLY; an unrecognized keyword is logged and returns null.
         */
        public static CardBlueprint parse(String layout) {
            CardBlueprint blueprint = null;
            if (layout.equals("no-image")) {
                blueprint = METADATA_ONLY;
            } else if (layout.equals("full-image")) {
                blueprint = FULL_IMAGE;
            } else if (layout.equals("image-top")) {
                blueprint = IMAGE_ON_TOP;
            } else if (layout.equals("image-left")) {
                blueprint = IMAGE_ON_LEFT;
            } else if (layout.equals("image-right")) {
                blueprint = IMAGE_ON_RIGHT;
            } else {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + layout);
            }
            return blueprint;
        }
    }

    /**
     * Builds the DAO on first use and then reuses it; if static injection has not set
     * _persistenceManager, the first call throws NullPointerException.
     */
    public static Dao<CardTemplate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
        }
        return _dao;
    }

    /**
     * Synchronized on the class, so concurrent constructors never receive the same value. The
     * first call seeds the counter from the row count: with 5 stored templates it returns 5, then
     * 6, 7 and so on.
     */
    public static synchronized int getNextIndex() throws SQLException {
        if (_count == -1) {
            synchronized (DATABASE_LOCK) {
                _count = (int) getDao().countOf();
            }
        }
        return _count++;
    }


    /**
     * Used by the injector's get and by ORMLite when it builds loaded rows, so the object starts
     * out as matching the database.
     */
    public CardTemplate() {
        _persisted.set(true);
    }

    public CardTemplate(CardTemplateDescriptor desc) {
        super(desc);

        try {
            // If counting fails, the error is only logged and _index stays 0, so construction
            // still completes.
            _index = getNextIndex();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to generate new unique CardTemplate index");
        }

        _width = PrimitiveUtils.safeAssign(desc.width);
        _height = PrimitiveUtils.safeAssign(desc.height);
        _blueprint = desc.blueprint;
        _backgroundColor = PrimitiveUtils.safeAssign(desc.backgroundColor);
        _borders = desc.borders;
        _margins = desc.margins;
        _padding = desc.padding;
        _image = desc.image;
        _metadataGroup = desc.metadataGroup;

        _hasLoadedPublication.set(true);
    }

    /**
     * Runs the base setup, then places this instance in the DAO's object cache under its id
     * without signalling, so later lookups by id return this same object. A failure is logged and
     * otherwise ignored.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();

        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(CardTemplate.class, getId(), this);
        } catch (final SQLException ex) {
            DpsLog.e(DpsLogCategory.DATABASE, ex, "Failed to add a CardTemplate to the ModelObjectCache");
        }
    }

    @Override
    public String getType() {
        return "CardTemplate";
    }

    /**
     * Delegates to the injected parser, so member injection must have set _entityParser before
     * this is called.
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json)
            throws EntityDeliveryServiceParserException {

        return _entityParser.parseCardTemplate(json);
    }

    /**
     * Returns the base class's changes plus one entry per changed template field. A value field
     * counts as changed only when the new value is non-null and differs: width 100 with a
     * descriptor width of 120 records width 100 to 120, while 100 to 100 records nothing. A map or
     * object field counts as changed whenever the descriptor supplies it, even if equal.
     */
    @Override
    public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc,
                                                         boolean suppressChangeSignal) {
        if (!(desc instanceof CardTemplateDescriptor)) {
            throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
        }

        CardTemplateDescriptor ctd = (CardTemplateDescriptor) desc;

        // get the write lock
        _writeLock.lock();

        // suppress super's change signal; the combined list is dispatched below
        final List<PropertyChange<CardTemplate>> changeList;
        try {
            // Passing true stops the base from dispatching its own signal, so listeners get one
            // combined list. If the base throws, the lock is released in the catch below, because
            // the finally does not yet cover this call.
            changeList = super.updateWith(key, caller, desc, true);
        } catch (RuntimeException | Error e) {
            _writeLock.unlock();
            throw e;
        }

        try {
            if (null != ctd.width && !ctd.width.equals(_width)) {
                changeList.add(new PropertyChange<CardTemplate>(
                        this, "width", _width, ctd.width, caller));
                _width = ctd.width;
            }
            if (null != ctd.height && !ctd.height.equals(_height)) {
                changeList.add(new PropertyChange<CardTemplate>(
                        this, "height", _height, ctd.height, caller));
                _height = ctd.height;
            }
            if (null != ctd.blueprint && !ctd.blueprint.equals(_blueprint)) {
                changeList.add(new PropertyChange<CardTemplate>(
                        this, "cardBlueprint", _blueprint, ctd.blueprint, caller));
                _blueprint = ctd.blueprint;
            }
            if (null != ctd.backgroundColor && !ctd.backgroundColor.equals(_backgroundColor)) {
                changeList.add(new PropertyChange<CardTemplate>(
                        this, "backgroundColor", _backgroundColor, ctd.backgroundColor, caller));
                _backgroundColor = ctd.backgroundColor;
            }
            // There is no equality check here: any non-null value replaces the old one and is
            // reported.
            if (null != ctd.borders) {
                changeList.add(new PropertyChange<CardTemplate>(
                        this, "borders", _borders, ctd.borders, caller));
                _borders = ctd.borders;
            }
            if (null != ctd.margins) {
                changeList.add(new PropertyChange<CardTemplate>(
                        this, "margins", _margins, ctd.margins, caller));
                _margins = ctd.margins;
            }
            if (null != ctd.padding) {
                changeList.add(new PropertyChange<CardTemplate>(
                        this, "padding", _padding, ctd.padding, caller));
                _padding = ctd.padding;
            }
            if (null != ctd.image) {
                changeList.add(new PropertyChange<CardTemplate>(
                        this, "image", _image, ctd.image, caller));
                _image = ctd.image;
            }
            if (null != ctd.metadataGroup) {
                changeList.add(new PropertyChange<CardTemplate>(
                        this, "metadataGroup", _metadataGroup, ctd.metadataGroup, caller));
                _metadataGroup = ctd.metadataGroup;
            }

            // Any change, including ones from the base class, marks the object as needing to be
            // saved.
            if (!changeList.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            // The lock is released before dispatch, so listeners run without holding it; the
            // signal fires only when something changed and the caller did not suppress it.
            _writeLock.unlock();
            if (!changeList.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changeList);
            }
        }

        return changeList;
    }

    public int getIndex() {
        return _index;
    }

    public int getWidth() {
        return _width;
    }

    public int getHeight() {
        return _height;
    }

    /**
     * Margin, padding and border lookups return null when that side has no entry.
     */
    public String getMargin(Layout margin) {
        return _margins.get(margin);
    }

    public String getPadding(Layout padding) {
        return _padding.get(padding);
    }

    public CardBlueprint getBlueprint() {
        return _blueprint;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public CardTemplateDescriptor.Border getBorder(Layout boarder) {
        return _borders.get(boarder);
    }

    public CardTemplateDescriptor.TemplateImage getImage() {
        return _image;
    }

    public CardTemplateDescriptor.MetadataGroup getMetadataGroup() {
        return _metadataGroup;
    }

    @Override
    protected Dao<CardTemplate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /**
     * Keys join the matrix's hashCode with the orientation's string form, so a matrix hashing to
     * 42 gives a key beginning 42_; matrices are told apart only by hashCode.
     */
    public boolean hasDistilled(CardMatrix matrix, Orientation orientation) {
        String key = matrix.hashCode() + "_" + orientation;
        return _distilledCache.containsKey(key);
    }

    public DistilledCardTemplate getDistilled(CardMatrix matrix, Orientation orientation) {
        String key = matrix.hashCode() + "_" + orientation;
        return _distilledCache.get(key);
    }

    /**
     * Fills the caller-supplied distilled object through CardTemplateDistiller and caches it under
     * the same key that hasDistilled and getDistilled build, replacing any earlier entry.
     */
    public void distill(
            DistilledCardTemplate distilled, int cellWidth, int cellHeight,
            int margin, int gutter, int numColumns, DisplayMetrics displayMetrics,
            CardMatrix matrix, Orientation orientation) {

        // A shell template is refused: the error is logged, and neither distilled nor the cache is
        // touched.
        if (isShell()) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, getName() + " [" + getId() + "]" +
                    " Attempting to distill shell template!");
            return;
        }

        CardTemplateDistiller.distill(distilled,
                this, cellWidth, cellHeight, margin, gutter, numColumns, displayMetrics);
        _distilledCache.put(matrix.hashCode() + "_" + orientation, distilled);
    }
}
