/*
 * Publication entity stored through ORMLite, built either empty for loading by the ORM or from a
 * PublicationDescriptor whose links and top level content fill the title, hrefs and search and
 * sharing flags. postConstruct puts the instance in the shared ModelObjectCache and persists a
 * collection element for its top level content. updateWith later merges a newer descriptor under
 * the write lock and returns one PropertyChange per changed field, marking the entity unpersisted.
 * Getters read under the read lock, and the DAO is made lazily from the statically injected
 * PersistenceManager, so static injection must happen before getDao.
 */
package com.quaroria.jones.model;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.ContentDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.model.vo.PublicationDescriptor;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.PrimitiveUtils;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * 
 * A publication entity, persisted through ORMLite.
 * 
 * 
 */
@DatabaseTable
public class Publication extends Entity<Publication> {

	/**
	 * DAO shared by every Publication, created on the first getDao call and reused afterwards.
	 */
	static Dao<Publication, String> _dao = null;

	/**
	 * One monitor for all Publication instances, handed out by getDatabaseLock.
	 */
	public static final Object DATABASE_LOCK = new Object();

	public static Dao<Publication, String> getDao() throws SQLException {
		// Needs the static _persistenceManager to have been injected before this first call.
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Publication.class, "Publication");
		}
		return _dao;
	}

	/**
	 * Empty Constructor for ORMlite
	 */
	Publication() {
		// _hasLoadedTopLevelContent stays false here, so the first getTopLevelContent call reloads
		// the foreign element from its DAO.
		super();
	}

	/**
	 * Regular Constructor
	 */

	public Publication(PublicationDescriptor desc) {
		super(desc);

		_title = desc.title;
		_isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);

		// The top level content of a descriptor-built publication is made in memory by
		// postConstruct, so no reload from the database is wanted.
		_hasLoadedTopLevelContent.set(true);

		// Any missing link key leaves the matching href null.
		if (desc.links != null) {
			Map<String, LinkDescriptor> links = desc.links;
			if (links.containsKey("getEntity")) {
				_getEntityHref = links.get("getEntity").href;
			}
			if (links.containsKey("logo")) {
				_logoHref = desc.links.get("logo").href;
			}
			if (links.containsKey("search")) {
				_searchHref = desc.links.get("search").href;
			}

		}

		// Worked out after the links because search also requires a search href to be present.
		_isSearchEnabled = getIsSearchEnabledFromDesc(desc);

		_topLevelContentDescriptor = getTopLevelContentDescriptor(desc);
		if (_topLevelContentDescriptor == null) {
			// Shell descriptors may lack top level content, so only a full descriptor logs this.
			if (!desc.isShell) {
				DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
			}
		} else {
			// Ties the descriptor to this publication's id before postConstruct turns it into a
			// collection.
			_topLevelContentDescriptor.publicationId = getId();
		}
	}

	/**
	 * Puts this publication into the ModelObjectCache and creates and persists
	 * the top level content element, if there is one.
	 */
	@Override
	public void postConstruct() {
		super.postConstruct();

		try {
			// The cast requires the DAO's object cache to be a ModelObjectCache; a failure is
			// logged and construction goes on.
			ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
			cache.silentPut(Publication.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
		}

		// Only descriptor-built instances have a descriptor here, so instances loaded by the ORM
		// skip this.
		if (_topLevelContentDescriptor != null) {
			Collection collection = _entityFactory
					.getOrCreateFilteredCollection((CollectionDescriptor) _topLevelContentDescriptor);
			_topLevelContent = _entityFactory.createCollectionElement(null, collection, -1, 0, null, null);
			// The collection is persisted before the element that points to it; a failure is only
			// logged and the in-memory element is kept.
			try {
				collection.persist();
				_topLevelContent.persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
			}
		}
	}

	@Override
	public String getType() {
		return "Publication";
	}

	@Override
	public List<PropertyChange<Publication>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc,
			boolean suppressChangeSignal) {

		// Any other descriptor type, null included, is rejected before a lock is taken.
		if (!(desc instanceof PublicationDescriptor)) {
			throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
		}

		PublicationDescriptor pDesc = (PublicationDescriptor) desc;

		_writeLock.lock();

		final List<PropertyChange<Publication>> changes;
		// The superclass merge runs with its signal suppressed while the write lock is held; if it
		// throws, the lock is released here because the finally below does not cover this block.
		try {
			changes = super.updateWith(key, caller, desc, true);
		} catch (RuntimeException | Error e) {
			_writeLock.unlock();
			throw e;
		}

		CollectionElement oldTopLevel;
		try {

			// A null title or sharing flag in the descriptor counts as no change, so a partial
			// descriptor does not clear these values.
			if (pDesc.title != null && !pDesc.title.equals(_title)) {
				changes.add(new PropertyChange<Publication>(this, "title", _title, pDesc.title, caller));
				_title = pDesc.title;
			}

			// equals boxes the stored primitive; for example, false in the descriptor against a
			// stored true records a change from true to false.
			if (pDesc.socialSharingEnabled != null && !pDesc.socialSharingEnabled.equals(_isSocialSharingEnabled)) {
				changes.add(new PropertyChange<Publication>(this, "isSocialSharingEnabled",
						_isSocialSharingEnabled, pDesc.socialSharingEnabled, caller));
				_isSocialSharingEnabled = pDesc.socialSharingEnabled;
			}

			// The search href is checked only inside the getEntity branch, so a descriptor without
			// a getEntity link leaves _searchHref unchanged.
			if (pDesc.links != null) {
				Map<String, LinkDescriptor> links = pDesc.links;
				if (links.containsKey("getEntity")) {
					String getEntityHref = pDesc.links.get("getEntity").href;
					if (!getEntityHref.equals(_getEntityHref)) {
						changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref,
								getEntityHref, caller));
						_getEntityHref = getEntityHref;
					}

					if (links.containsKey("search")) {
						String searchHref = pDesc.links.get("search").href;
						if (!searchHref.equals(_searchHref)) {
							changes.add(new PropertyChange<Publication>(this, "searchHref", _searchHref, searchHref,
									caller));
							_searchHref = searchHref;
						}
					}
				}
			}

			// Worked out again from the whole descriptor, so a descriptor without a search link
			// turns search off.
			boolean isSearchEnabled = getIsSearchEnabledFromDesc(pDesc);
			if (isSearchEnabled != _isSearchEnabled) {
				changes.add(new PropertyChange<Publication>(this, "isSearchEnabled",
						_isSearchEnabled, isSearchEnabled, caller));
				_isSearchEnabled = isSearchEnabled;
			}

			ContentDescriptor topLevelContentDescriptor = getTopLevelContentDescriptor(pDesc);

			// Unlike the constructor, this logs for shell descriptors too.
			if (topLevelContentDescriptor == null) {
				DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
			}

			// Replace the top level content when its entity id differs from the descriptor's.
			if (topLevelContentDescriptor != null && (getTopLevelContent() == null
					|| !topLevelContentDescriptor.entityId.equals(getTopLevelContent().getContentElement()
							.getEntityId()))) {
				// getTopLevelContent may first reload the element from the database, so the old
				// value in the change event is the loaded one.
				oldTopLevel = getTopLevelContent();
				Collection collection = _entityFactory
						.getOrCreateFilteredCollection((CollectionDescriptor) topLevelContentDescriptor);
				_topLevelContent = _entityFactory.createCollectionElement(null, collection, 0, 0, null, null);
				try {
					collection.persist();
					_topLevelContent.persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
				}

				changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevel,
						_topLevelContent, caller));
			}

			// A descriptor without a logo link keeps the current logo instead of clearing it.
			String logoHrefFromDesc = getLogoHrefFromDesc((PublicationDescriptor) desc);
			if (logoHrefFromDesc != null) {
				if (!logoHrefFromDesc.equals(_logoHref)) {
					changes.add(new PropertyChange<Publication>(this, "logo", _logoHref, logoHrefFromDesc,
							caller));
					_logoHref = logoHrefFromDesc;
				}
			}

			// Changes from the superclass count as well; any of them marks the entity as needing
			// to be persisted.
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}

		} finally {
			_writeLock.unlock();
		}

		return changes;
	}

	/**
	 * Search needs the general flag, the flag for the current mode and a search link; for example,
	 * in production with searchEnabled and searchProductionEnabled both true but no search link,
	 * the result is false.
	 */
	private boolean getIsSearchEnabledFromDesc(PublicationDescriptor pDesc) {
		boolean isSearchEnabled;
		String searchHref = getSeachHrefFromDesc(pDesc);

		if (MainApplication.isPreflight()) {
			isSearchEnabled = PrimitiveUtils.safeAssign(pDesc.searchEnabled)
					&& PrimitiveUtils.safeAssign(pDesc.searchPreflightEnabled) && searchHref != null;
		} else {
			isSearchEnabled = PrimitiveUtils.safeAssign(pDesc.searchEnabled)
					&& PrimitiveUtils.safeAssign(pDesc.searchProductionEnabled) && searchHref != null;
		}

		return isSearchEnabled;
	}

	/**
	 * Returns null when the descriptor has no links or no search key.
	 */
	private String getSeachHrefFromDesc(PublicationDescriptor pDesc) {
		String searchHref = null;
		if (pDesc.links != null && pDesc.links.containsKey("search")) {
			searchHref = pDesc.links.get("search").href;
		}
		return searchHref;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
		return _entityParser.parsePublication(json);
	}

	public String getGetEntityHref() {
		_readLock.lock();
		try {
			return _getEntityHref;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns whether search is enabled for this publication.
	 */
	public boolean isSearchEnabled() {
		_readLock.lock();
		try {
			return _isSearchEnabled;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSocialSharingEnabled() {
		_readLock.lock();
		try {
			return _isSocialSharingEnabled;
		} finally {
			_readLock.unlock();
		}
	}

	public CollectionElement getTopLevelContent() {
		// getAndSet lets only the first caller reload the element, and it does so outside the read
		// lock; it replaces the object ORMLite built for the foreign column with the full row, and
		// if the query fails the old object is kept.
		if (!_hasLoadedTopLevelContent.getAndSet(true) && _topLevelContent != null) {
			try {
				_topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
			}
		}
		_readLock.lock();
		try {
			return _topLevelContent;
		} finally {
			_readLock.unlock();
		}
	}

	public String getLogoHref() {
		_readLock.lock();
		try {
			return _logoHref;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Returns the href of the publication's search link, or null if it has none.
	 */
	public String getSearchHref() {
		_readLock.lock();
		try {
			return _searchHref;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Dao<Publication, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public boolean isSimilar(EntityDescriptor desc) {
		// The publication fields are compared only when the superclass reports a difference, and
		// then the result is true only if the logo href, top level content self href, search flag
		// and search href all match; a descriptor of another type throws ClassCastException here.
		if (!super.isSimilar(desc)) {
			PublicationDescriptor pubDesc = (PublicationDescriptor) desc;
			return Objects.equal(getLogoHref(), getLogoHrefFromDesc(pubDesc))
					&& Objects.equal(_topLevelContentDescriptor == null ? null : _topLevelContentDescriptor.selfHref,
							getTopLevelContentDescriptor(pubDesc) == null ? null
									: getTopLevelContentDescriptor(pubDesc).selfHref)
					&& Objects.equal(isSearchEnabled(), getIsSearchEnabledFromDesc(pubDesc))
					&& Objects.equal(getSearchHref(), getSeachHrefFromDesc(pubDesc));
		} else {
			return true;
		}
	}

	/**
	 * Order of precedence: browse-page links first, then embedded top level content. In each group
	 * the generic key wins, then the tablet key (on tablets only), then the phone key. Without
	 * links only the embedded content is looked at.
	 */
	public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor pDesc) {

		// For example, on a phone whose links hold only topLevelTabletContentBrowsePage, no link
		// branch matches and the embedded content is checked next.
		if (pDesc.links != null) {
			if (pDesc.links.containsKey("topLevelContentBrowsePage")) {
				return linkToCollectionDesc(pDesc.links.get("topLevelContentBrowsePage"));
			} else if (MainApplication.isTablet()
					&& pDesc.links.containsKey("topLevelTabletContentBrowsePage")) {
				return linkToCollectionDesc(pDesc.links.get("topLevelTabletContentBrowsePage"));
			} else if (pDesc.links.containsKey("topLevelPhoneContentBrowsePage")) {
				return linkToCollectionDesc(pDesc.links.get("topLevelPhoneContentBrowsePage"));
			}
		}

		// Reached when links is null or holds none of the three keys; topLevelContent must then be
		// non-null.
		if (pDesc.topLevelContent.containsKey("topLevelContent")) {
			return pDesc.topLevelContent.get("topLevelContent");
		} else if (MainApplication.isTablet()
				&& pDesc.topLevelContent.containsKey("topLevelTabletContent")) {
			return pDesc.topLevelContent.get("topLevelTabletContent");
		} else if (pDesc.topLevelContent.containsKey("topLevelPhoneContent")) {
			return pDesc.topLevelContent.get("topLevelPhoneContent");
		}
		return null;
	}

	private static CollectionDescriptor linkToCollectionDesc(LinkDescriptor tlcLink) {

		// The link's href becomes selfHref and both the self and latestVersion links, and entityId
		// and entityName come from the link's otherData, where a non-String value throws
		// ClassCastException.
		CollectionDescriptor cDesc = new CollectionDescriptor();
		cDesc.selfHref = tlcLink.href;

		cDesc.entityId = (String) tlcLink.otherData.get("entityId");
		cDesc.name = (String) tlcLink.otherData.get("entityName");

		Map<String, LinkDescriptor> links = new HashMap<String, LinkDescriptor>();
		LinkDescriptor linkDesc = new LinkDescriptor();
		linkDesc.name = "self";
		linkDesc.href = tlcLink.href;

		links.put("self", linkDesc);
		// Both keys point to the same LinkDescriptor instance.
		links.put("latestVersion", linkDesc);
		cDesc.links = links;

		// Marked as a shell because only the link, not the collection's contents, is known.
		cDesc.isShell = true;

		return cDesc;
	}

	private String getLogoHrefFromDesc(PublicationDescriptor desc) {
		String result = null;
		if (desc.links != null && desc.links.containsKey("logo")) {
			LinkDescriptor logoLink = desc.links.get("logo");
			result = logoLink.href;
		}
		return result;
	}

	/**
	 * Static, and set by the static injection class; getDao depends on it.
	 */
	@Inject
	static PersistenceManager _persistenceManager;

	/**
	 * Set only after construction by the inject adapter, so the descriptor constructor does not
	 * use it, while postConstruct and updateWith do.
	 */
	@Inject
	EntityFactory _entityFactory;

	@Inject
	EntityDeliveryServiceParser _entityParser;

	@DatabaseField(columnName = "getEntityHref")
	private String _getEntityHref = null;

	@DatabaseField(columnName = "searchHref")
	private String _searchHref = null;

	/**
	 * Foreign column: after an ORM load it holds an object that is replaced by the full row on the
	 * first getTopLevelContent call.
	 */
	@DatabaseField(columnName = "topLevelContent", foreign = true)
	private CollectionElement _topLevelContent;

	/**
	 * Not persisted: false after an ORM load, and true once built from a descriptor or after the
	 * first getTopLevelContent call.
	 */
	private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);

	@DatabaseField(columnName = "logo")
	private String _logoHref;

	@DatabaseField(columnName = "isSearchEnabled")
	private boolean _isSearchEnabled;

	@DatabaseField(columnName = "isSocialSharingEnabled")
	private boolean _isSocialSharingEnabled;

	@DatabaseField(columnName = "title")
	private String _title;

	/**
	 * Kept in memory only: set by the descriptor constructor and read by postConstruct and
	 * isSimilar.
	 */
	private ContentDescriptor _topLevelContentDescriptor = null;

}
