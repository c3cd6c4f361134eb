/*
 * Article is a persisted content entity: ORMLite maps its annotated fields to a table, Dagger
 * fills its parser, signal factory and file helpers, and a static PersistenceManager supplies the
 * DAO. State comes in from an ArticleDescriptor, first through the constructor and later through
 * updateWith, which records each changed property as a PropertyChange and dispatches the list
 * after the write lock is released. Download progress is a bitmask of DownloadPart values in
 * _downloadFlags, read by isDownloaded and isInstalled and changed by setDownloaded. Keyed
 * mutators reject a bad ModificationKey before locking, and persisted changes clear _persisted.
 * postConstruct and persist round-trip the viewed-pages BitSet through the Base64 collectionData
 * column.
 */
package com.quaroria.jones.model;

import android.content.Context;
import android.util.Base64;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.LayoutType;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.enums.AccessState;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.model.vo.ArticleManifestDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.model.vo.ManifestJsonDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.article.RefreshProductIdsOperation;
import com.quaroria.jones.persistence.ModelObjectCache;
import com.quaroria.jones.persistence.PersistenceManager;
import com.quaroria.jones.signal.ChangeSignalMessage;
import com.quaroria.jones.signal.PropertyChange;
import com.quaroria.jones.signal.Signal;
import com.quaroria.jones.signal.SignalFactory;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.ModificationKey;
import com.quaroria.jones.utils.PrimitiveUtils;
import com.quaroria.jones.utils.Version;
import com.quaroria.jones.utils.StorageUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Reads take the inherited _readLock and writes take _writeLock; the Purgeable contract is met
 * through the last-accessed time getter and setter at the end of the class.
 */
@SuppressWarnings("UnusedDeclaration")
@DatabaseTable
public class Article extends ContentElement<Article> implements Purgeable {
	/**
	 * Static, so it is filled by the static-injection class rather than per instance; getDao reads
	 * it, so static injection must have run before the first getDao call.
	 */
	@Inject static PersistenceManager _persistenceManager;
	/**
	 * Cached DAO, created on the first getDao call and reused after that.
	 */
	@SuppressWarnings("StaticVariableMayNotBeInitialized") static Dao<Article, String> _dao = null;
	/**
	 * Monitor shared by every Article and returned by getDatabaseLock.
	 */
	public static final Object DATABASE_LOCK = new Object();
	
	@Inject EntityDeliveryServiceParser _entityParser;
	@Inject FileUtils _fileUtils;

	/**
	 * Written only through setLastAccessedTime; nothing in this class updates it when the article
	 * is read.
	 */
	@DatabaseField(columnName = "lastAccessedTime") protected long _lastAccessedTime;

	/**
	 * Each mask is a distinct power of two, so several parts fit in the single int _downloadFlags;
	 * for example MANIFEST_XML plus PRE_DOWNLOADED_ASSETS is 2 | 8 = 10. NOTHING is 0, the value
	 * of an empty set.
	 */
	public enum DownloadPart {
		NOTHING(0),
		DOWNLOAD_INITIATED(1),
		MANIFEST_XML(2),
		ARTICLE_AND_OVERLAYS_XML(4),
		PRE_DOWNLOADED_ASSETS(8),
		PURGE_IN_PROGRESS(16),
		SHARED_RESOURCE_OBJECTS(32);

		public final int mask;

		private DownloadPart(int mask) {
			this.mask = mask;
		}
	}
	@DatabaseField(columnName = "downloadSize") protected long _downloadSize = -1;
	@DatabaseField(columnName = "hideFromBrowsePage") private boolean _hideFromBrowsePage = false;
	/**
	 * -1 until the constructor or updateWith sets it from a descriptor; a row loaded by ORMLite
	 * takes the stored column value.
	 */
	@DatabaseField(columnName = "pages") private int _pages = -1;
	@DatabaseField(columnName = "smoothScrolling") private boolean _isSmoothscrolling = false;
	/**
	 * ORMLite's SERIALIZABLE type stores these Dimension, Version and File values as
	 * Java-serialized blobs.
	 */
	@DatabaseField(columnName = "dimensions", dataType = DataType.SERIALIZABLE) private Dimension _dimensions = null;
	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE) private Version _formatVersion = null;
	@DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE) protected File _tempRoot = null;
	@DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE) protected File _root = null;
	/**
	 * Base64 text of the serialized _pagesViewed BitSet; persist fills it and postConstruct
	 * decodes it. The empty default makes postConstruct start with an empty BitSet.
	 */
	@DatabaseField(columnName = "collectionData", dataType = DataType.LONG_STRING) private String _collectionData = "";
	@DatabaseField(columnName = "contentHref") protected String _contentHref = null;
	@DatabaseField(columnName = "manifestHref") protected String _manifestHref = null;
	@DatabaseField(columnName = "productIdsHref") protected String _productIdsHref = null;
	/**
	 * Bitmask of DownloadPart masks, starting at 0 (NOTHING).
	 */
	@DatabaseField(columnName = "downloadFlags") protected int _downloadFlags = DownloadPart.NOTHING.mask;
	@DatabaseField(columnName = "isTrustedContent") protected boolean _isTrustedContent = false;
	@DatabaseField(columnName = "isFitToScreen") protected boolean _isFitToScreen = true;
	/**
	 * The fields from here down have no DatabaseField annotation, so they live only in memory: an
	 * instance rebuilt from the database starts with these initializers until a descriptor or
	 * setter fills them.
	 */
	protected boolean _isLegacyFolioFormat = false;
	private final List<Tile> _tiles = new ArrayList<>();
	private final List<ArticleSharedResource> _sharedResources = new ArrayList<>();
	private boolean _isParsed = false;
	private ArticleManifestDescriptor _manifest = null;
	private ManifestJsonDescriptor _manifestJson = null;
	private LayoutType _layoutPolicy = null;
	/**
	 * Viewed-pages set saved through _collectionData; it is null until postConstruct assigns it,
	 * and stays null if the stored bytes cannot be opened.
	 */
	private BitSet _pagesViewed = null;
	/**
	 * Holds a pending anchor; setNamedAnchor swaps a value in and getAndResetNamedAnchor takes it
	 * out.
	 */
	private final AtomicReference<String> _namedAnchor = new AtomicReference<>(null);

	/**
	 * Guards for one-time lazy work: getAndSet(true) lets only the first caller run the loader,
	 * and the same objects serve as monitors, so later callers wait until that load finishes.
	 */
	private final AtomicBoolean _haveLoadedRoot = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedTempRoot = new AtomicBoolean(false);
	private final AtomicBoolean _haveLoadedSharedResources = new AtomicBoolean(false);
	private final AtomicBoolean _isServedFromPhoneGap = new AtomicBoolean(false);

	/**
	 * Random UUID assigned by the descriptor constructor; it names the per-article folder under
	 * both the files root and the cache root.
	 */
	@DatabaseField(columnName = "localStorageId") protected String _localStorageId;
	@DatabaseField(columnName = "accessState") protected AccessState _accessState;
	@DatabaseField(columnName = "migrated") protected boolean _isMigrated;
	@DatabaseField(columnName = "articleText") protected String _articleText;
	@DatabaseField(columnName = "adType") protected String _adType;
	@DatabaseField(columnName = "adCategory") protected String _adCategory;

	@SuppressWarnings("ConstantConditions")
	public static Dao<Article, String> getDao()
	throws SQLException {
		// The DAO is built once through the statically injected PersistenceManager, and the same
		// instance is returned after that.
		if (_dao == null) {
			//noinspection UnusedAssignment
			_dao = _persistenceManager.createDao(Article.class, "Article");
		}
		return _dao;
	}

	/**
	 * No-argument constructor used by ORMLite when it loads rows and by the injection adapter's
	 * get; every field keeps its initializer.
	 */
	Article() {
		super();
	}

	/**
	 * Builds a new article from a descriptor and gives it a fresh local storage id, so two
	 * articles built from the same descriptor get different folders.
	 */
	public Article(final ArticleDescriptor articleDescriptor) {
		super(articleDescriptor);
		_localStorageId = UUID.randomUUID().toString();
		_pages = PrimitiveUtils.safeAssign(articleDescriptor.pages);
		// For a sideloaded article every mask is ORed in, 1|2|4|8|16|32 = 63, so isDownloaded
		// finds every non-NOTHING part present.
		if (isSideloaded()) {
			for (DownloadPart part : DownloadPart.values()) {
				_downloadFlags |= part.mask;
			}
			_accessState = AccessState.FREE;
		}
		if (articleDescriptor.tiles != null) {
			_tiles.clear();
			_tiles.addAll(articleDescriptor.tiles);
		}
		_layoutPolicy = articleDescriptor.layoutPolicy;
		_isSmoothscrolling = PrimitiveUtils.safeAssign(articleDescriptor.isSmoothscrolling);
		_hideFromBrowsePage = PrimitiveUtils.safeAssign(articleDescriptor.hideFromBrowsePage);
		_dimensions = articleDescriptor.dimensions;
		_formatVersion = articleDescriptor.formatVersion;
		_isLegacyFolioFormat = PrimitiveUtils.safeAssign(articleDescriptor.isLegacyFolioFormat);
		_root = articleDescriptor.root;
		_accessState = AccessState.parse(articleDescriptor.accessState);
		_isMigrated = PrimitiveUtils.safeAssign(articleDescriptor.isMigrated);
		_articleText = articleDescriptor.articleText;
		_adType = articleDescriptor.adType;
		_adCategory = articleDescriptor.adCategory;
		_isParsed = articleDescriptor.isParsed;
		_isTrustedContent = PrimitiveUtils.safeAssign(articleDescriptor.isTrustedContent);
		_isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen, true);
		if (articleDescriptor.isServedFromPhoneGap != null) {
			_isServedFromPhoneGap.set(articleDescriptor.isServedFromPhoneGap);
		}
		// Only the three known link keys are read; each entry present must be non-null, since its
		// href is read directly.
		if (articleDescriptor.links != null) {
			final Map<String, LinkDescriptor> links = articleDescriptor.links;
			//noinspection ConstantConditions
			if (links.containsKey("contentUrl")) {
				_contentHref = links.get("contentUrl").href;
			}
			if (links.containsKey("articleFolio")) {
				_manifestHref = links.get("articleFolio").href;
			}
			if (links.containsKey("productIds")) {
				_productIdsHref = links.get("productIds").href;
			}
		}
	}

	@Override public void postConstruct() {
		super.postConstruct();
		// Must run before setNamedAnchor, which dispatches on the signal created here.
		_namedAnchorChangedSignal = _signalFactory.createSignal();

		// Puts this instance into the DAO's object cache under its id; an SQLException is only
		// logged and setup continues.
		try {
			((ModelObjectCache)getInternalDao().getObjectCache()).silentPut(Article.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Article to the ModelObjectCache");
		}

		if (_collectionData.length() > 0) {
			ObjectInputStream ois = null;
			// Decoding path: Base64 text to bytes to ObjectInputStream to BitSet. A readObject
			// failure falls back to an empty BitSet, while a bad stream header or other
			// IOException skips the assignment and leaves _pagesViewed null.
			try {
				final byte[] input = Base64.decode(_collectionData, Base64.DEFAULT);
				ois = new ObjectInputStream(new ByteArrayInputStream(input));
				try {
					_pagesViewed = (BitSet)ois.readObject();
				} catch (Exception e) {
					_pagesViewed = new BitSet();
				}
			} catch (StreamCorruptedException e) {
				DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
			} catch (IOException e) {
				DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
			} finally {
				// Closed in finally so the stream is released whether or not decoding succeeded.
				if (ois != null) {
					try {
						ois.close();
					} catch (IOException e) {
						DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData ObjectInputStream could not be closed");
					}
				}
			}
		} else {
			// No saved data yet, so the article starts with no pages viewed.
			_pagesViewed = new BitSet();
		}
	}

	@Override public String getType() {
		return "Article";
	}

	@Override public EntityDescriptor jsonToDescriptor(final InputStream json)
	throws EntityDeliveryServiceParserException {
		// Parsing is delegated to the injected parser, and its exception passes straight to the
		// caller.
		return _entityParser.parseArticle(json);
	}

	/**
	 * Returns whether or not this article contains all of the requested parts.
	 *
	 * @param parts One or more DownloadParts to check for. At least one is required.
	 * @return true if all of the requested parts are present, false if not.
	 */
	public boolean isDownloaded(final DownloadPart... parts) {
		_readLock.lock();
		try {
			// Checked inside the try so the finally still releases the read lock.
			if (parts.length == 0) {
				throw new IllegalArgumentException("Must specify at least one part");
			}
			// Every listed part must be set for a true result. NOTHING returns true at once when
			// the flags are 0; otherwise it decides nothing and the loop moves on. Example: flags
			// 6 (MANIFEST_XML|ARTICLE_AND_OVERLAYS_XML) with parts MANIFEST_XML and
			// PRE_DOWNLOADED_ASSETS gives 6&2=2, then 6&8=0, so the result is false.
			for (DownloadPart part : parts) {
				switch (part) {
					case NOTHING:
						if (_downloadFlags == 0) {
							return true;
						}
						break;
					case DOWNLOAD_INITIATED:
					case MANIFEST_XML:
					case SHARED_RESOURCE_OBJECTS:
					case ARTICLE_AND_OVERLAYS_XML:
					case PRE_DOWNLOADED_ASSETS:
					case PURGE_IN_PROGRESS:
						if ((_downloadFlags & part.mask) == 0) {
							return false;
						}
						break;
					default:
						// Reached only if an enum constant has no case above.
						throw new IllegalArgumentException("Unhandled download part: " + part);
				}
			}
			return true;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Use this method to set the state of this article as downloaded.
	 *
	 * @param key A ModificationKey for this Article.
	 * @param caller The object that requested the state change.
	 * @param parts One or more download parts to apply to the Article.  Note that setting NOTHING will reset the flags.
	 * @see DownloadPart
	 */
	public void setDownloaded(final ModificationKey key, final Object caller, final DownloadPart... parts) {
		// The key is checked before the lock is taken, so a bad key throws without touching any
		// state.
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		try {
			// Snapshot so _persisted is cleared only when the mask really changed.
			final int preUpdate = _downloadFlags;
			// Parts are applied in the order given, so a later reset wins: (MANIFEST_XML,
			// DOWNLOAD_INITIATED) ends at 1, while (DOWNLOAD_INITIATED, MANIFEST_XML) ends at 1|2
			// = 3.
			for (final DownloadPart part : parts) {
				switch (part) {
					case NOTHING:
					case DOWNLOAD_INITIATED:
					case PURGE_IN_PROGRESS:
						// These three replace the whole mask rather than add to it, so setting
						// PURGE_IN_PROGRESS drops every other flag (flags 15 become 16).
						_downloadFlags = part.mask;
						break;
					case MANIFEST_XML:
					case SHARED_RESOURCE_OBJECTS:
					case ARTICLE_AND_OVERLAYS_XML:
					case PRE_DOWNLOADED_ASSETS:
						// A content part that arrives while a purge is marked clears the mask
						// first: flags 16 plus MANIFEST_XML give 0 | 2 = 2, not 18.
						if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
							_downloadFlags = DownloadPart.NOTHING.mask;
						}
						_downloadFlags |= part.mask;
						break;
					default:
						throw new IllegalArgumentException("Unhandled install part: " + part);
				}
			}
			if (preUpdate != _downloadFlags) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Use this to determine if an Article is installed and fully ready to render.
	 *
	 * @param includeSharedResources If this is set to true, the Article will not be considered installed unless all of it's SharedResources are also installed.  If false, only the Article's data is checked.
	 * @return True if the Article is installed, false if it is not fully installed.
	 */
	public boolean isInstalled(final boolean includeSharedResources) {
		_readLock.lock();
		try {
			// PRE_DOWNLOADED_ASSETS alone decides the article-only case; the other bits are not
			// consulted.
			if ((_downloadFlags & DownloadPart.PRE_DOWNLOADED_ASSETS.mask) == 0) {
				return false;
			}
			if (includeSharedResources) {
				if ((_downloadFlags & DownloadPart.SHARED_RESOURCE_OBJECTS.mask) == 0) {
					return false;
				}
				// Loads the shared-resource rows on first use. An empty list passes, so an article
				// with no shared resources counts as installed once its bit is set.
				for (final ArticleSharedResource resource : getArticleSharedResources()) {
					if (!resource.getSharedResource().isInstalled()) {
						return false;
					}
				}
			}
			return true;
		} finally {
			_readLock.unlock();
		}
	}

	public File getTempRoot() {
		_readLock.lock();
		try {
			//noinspection ConstantConditions
			synchronized (_haveLoadedTempRoot) {
				// Resolved once per instance: the first call fills a null _tempRoot as
				// cacheDir/localStorageId and marks the object unpersisted so the path is stored;
				// later calls return the field. A value read from the database is kept as is.
				if (!_haveLoadedTempRoot.getAndSet(true)) {
					if (_tempRoot == null) {
						File rootDir = MainApplication.getAppContext().getExternalCacheDir();

						// In the case of external storage not being available, just fallback to internal.
						//noinspection ConstantConditions
						if (rootDir == null) {
							DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
							rootDir = MainApplication.getAppContext().getCacheDir();
						}
						_tempRoot = new File(rootDir, getLocalStorageId());
						_persisted.set(false);
					}
				}
			}
			return _tempRoot;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Note that this is the root filesystem location for an installed Article.
	 * This value is valid even if the Article is not yet installed.
	 *
	 * @return The directory holding the installed Article's files.
	 */
	public File getRoot() {
		_readLock.lock();
		try {
			//noinspection ConstantConditions
			synchronized (_haveLoadedRoot) {
				// Same one-time scheme as getTempRoot, with StorageUtils.getFilesRoot as the
				// parent; a root given by the descriptor or loaded from the table is never
				// replaced.
				if (!_haveLoadedRoot.getAndSet(true)) {
					if (_root == null) {
						final Context context = MainApplication.getAppContext();
						final File rootDir = StorageUtils.getFilesRoot(context);
						_root = new File(rootDir, getLocalStorageId());
						_persisted.set(false);
					}
				}
			}
			return _root;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The plain getters here take the read lock only to read the field; they return the live
	 * references.
	 */
	public String getContentHref() {
		_readLock.lock();
		try {
			return _contentHref;
		} finally {
			_readLock.unlock();
		}
	}

	public String getManifestHref() {
		_readLock.lock();
		try {
			return _manifestHref;
		} finally {
			_readLock.unlock();
		}
	}

	public String getProductIdsHref() {
		_readLock.lock();
		try {
			return _productIdsHref;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLegacyFolioFormat() {
		_readLock.lock();
		try {
			return _isLegacyFolioFormat;
		} finally {
			_readLock.unlock();
		}
	}

	@Override public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getArticleText() {
		_readLock.lock();
		try {
			return _articleText;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAdType() {
		_readLock.lock();
		try {
			return _adType;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAdCategory() {
		_readLock.lock();
		try {
			return _adCategory;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The superclass runs with its signal suppressed and this method dispatches once for the
	 * combined list. The write lock is taken before super.updateWith and released in the finally,
	 * so the superclass runs under it; if super.updateWith throws, the lock is released too. Null
	 * descriptor fields mean "unchanged".
	 */
	@Override public List<PropertyChange<Article>> updateWith(final ModificationKey key, final Object caller, final EntityDescriptor desc, final boolean suppressChangeSignal) {
		// Checked before locking, so a wrong descriptor type throws with no lock held.
		if (!(desc instanceof ArticleDescriptor)) {
			throw new IllegalArgumentException("You must provide an ArticleDescriptor to update an Article");
		}
		final ArticleDescriptor articleDescriptor = (ArticleDescriptor)desc;

		_writeLock.lock();
		final List<PropertyChange<Article>> changeList;
		try {
			changeList = super.updateWith(key, caller, desc, true);
		} catch (RuntimeException | Error e) {
			_writeLock.unlock();
			throw e;
		}
		try {
			// Snapshot taken after the superclass update but before this class's fields change, so
			// getCalculatedChanges can compare old and new derived values.
			final Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();
			// Parsed before the null check; the result is used only when the descriptor carries an
			// access state.
			final AccessState newState = AccessState.parse(articleDescriptor.accessState);
			
			if (articleDescriptor.accessState != null && _accessState != newState) {
				changeList.add(new PropertyChange<>(this, "accessState", _accessState, newState, caller));
				_accessState = newState;
			}
			if (articleDescriptor.hideFromBrowsePage != null && _hideFromBrowsePage != articleDescriptor.hideFromBrowsePage) {
				changeList.add(new PropertyChange<>(this, "hideFromBrowsePage", _hideFromBrowsePage, articleDescriptor.hideFromBrowsePage, caller));
				_hideFromBrowsePage = articleDescriptor.hideFromBrowsePage;
			}
			if (articleDescriptor.pages != null && _pages != articleDescriptor.pages) {
				changeList.add(new PropertyChange<>(this, "pages", _pages, articleDescriptor.pages, caller));
				_pages = articleDescriptor.pages;
			}
			// Tiles are replaced and reported whenever the descriptor has a list, without
			// comparing contents.
			if (articleDescriptor.tiles != null) {
				changeList.add(new PropertyChange<>(this, "tiles", getTiles(), articleDescriptor.tiles, caller));
				_tiles.clear();
				_tiles.addAll(articleDescriptor.tiles);
			}
			if (articleDescriptor.layoutPolicy != null) {
				// A null current value counts as a change, which also avoids calling equals on
				// null.
				if (_layoutPolicy == null || !_layoutPolicy.equals(articleDescriptor.layoutPolicy)) {
					changeList.add(new PropertyChange<>(this, "layoutPolicy", _layoutPolicy, articleDescriptor.layoutPolicy, caller));
					_layoutPolicy = articleDescriptor.layoutPolicy;
				}
			}
			if (articleDescriptor.isSmoothscrolling != null && _isSmoothscrolling != articleDescriptor.isSmoothscrolling) {
				changeList.add(new PropertyChange<>(this, "smoothScrolling", _isSmoothscrolling, articleDescriptor.isSmoothscrolling, caller));
				_isSmoothscrolling = articleDescriptor.isSmoothscrolling;
			}
			if (articleDescriptor.dimensions != null) {
				if (_dimensions == null || !_dimensions.equals(articleDescriptor.dimensions)) {
					changeList.add(new PropertyChange<>(this, "dimensions", _dimensions, articleDescriptor.dimensions, caller));
					_dimensions = articleDescriptor.dimensions;
				}
			}
			if (articleDescriptor.formatVersion != null) {
				if (_formatVersion == null || !_formatVersion.equals(articleDescriptor.formatVersion)) {
					changeList.add(new PropertyChange<>(this, "formatVersion", _formatVersion, articleDescriptor.formatVersion, caller));
					_formatVersion = articleDescriptor.formatVersion;
				}
			}
			if (articleDescriptor.isParsed != null && _isParsed != articleDescriptor.isParsed) {
				changeList.add(new PropertyChange<>(this, "isParsed", _isParsed, articleDescriptor.isParsed, caller));
				_isParsed = articleDescriptor.isParsed;
			}
			// Each link present must carry a non-null href, because equals is called on it; a null
			// current href simply compares as different.
			if (articleDescriptor.links != null) {
				final Map<String, LinkDescriptor> links = articleDescriptor.links;
				//noinspection ConstantConditions
				if (links.containsKey("contentUrl")) {
					final String href = articleDescriptor.links.get("contentUrl").href;
					if (!href.equals(_contentHref)) {
						changeList.add(new PropertyChange<>(this, "contentHref", _contentHref, href, caller));
						_contentHref = href;
					}
				}
				if (links.containsKey("articleFolio")) {
					final String href = articleDescriptor.links.get("articleFolio").href;
					if (!href.equals(_manifestHref)) {
						changeList.add(new PropertyChange<>(this, "manifestHref", _manifestHref, href, caller));
						_manifestHref = href;
					}
				}
				if (links.containsKey("productIds")) {
					final String href = articleDescriptor.links.get("productIds").href;
					if (!href.equals(_productIdsHref)) {
						changeList.add(new PropertyChange<>(this, "productIdsHref", _productIdsHref, href, caller));
						_productIdsHref = href;
					}
				}
			}
			if (articleDescriptor.isMigrated != null && _isMigrated != articleDescriptor.isMigrated) {
				changeList.add(new PropertyChange<>(this, "migrated", _isMigrated, articleDescriptor.isMigrated, caller));
				_isMigrated = articleDescriptor.isMigrated;
			}
			if (articleDescriptor.isTrustedContent != null && _isTrustedContent != articleDescriptor.isTrustedContent) {
				changeList.add(new PropertyChange<>(this, "isTrustedContent", _isTrustedContent, articleDescriptor.isTrustedContent, caller));
				_isTrustedContent = PrimitiveUtils.safeAssign(articleDescriptor.isTrustedContent);
			}
			if (articleDescriptor.isFitToScreen != null && _isFitToScreen != articleDescriptor.isFitToScreen) {
				changeList.add(new PropertyChange<>(this, "isFitToScreen", _isFitToScreen, articleDescriptor.isFitToScreen, caller));
				_isFitToScreen = PrimitiveUtils.safeAssign(articleDescriptor.isFitToScreen);
			}

			// Appends changes to derived values, computed against the snapshot taken before the
			// updates.
			changeList.addAll(getCalculatedChanges(calculatedPropertyValues, caller));

			// Any change, including a derived one, marks the object unpersisted.
			if (!changeList.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			// The unlock comes before dispatch, so listeners run without the write lock held.
			_writeLock.unlock();
			if (!changeList.isEmpty()) {
				if (!suppressChangeSignal) {
					_changedSignal.dispatch(changeList);
				}
			}
		}
		return changeList;
	}

	/**
	 * The queue order is a contract with getCalculatedChanges: values are removed in the order
	 * they were added, so both methods must list the properties in the same order.
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		final Queue<Object> queue = new LinkedList<>();
		queue.add(isParsed());
		return queue;
	}

	protected List<PropertyChange<Article>> getCalculatedChanges(final Queue<Object> oldValues, final Object caller) {
		final List<PropertyChange<Article>> changes = new ArrayList<>();
		
		// An empty queue or a null head is rejected, since the head is unboxed to boolean below.
		if (oldValues.peek() == null) {
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		}
		
		Object item = oldValues.remove();
		// Example: the snapshot holds false and isParsed is now true, so a change from false to
		// true is added.
		if ((boolean)item != isParsed()) {
			changes.add(new PropertyChange<>(this, "isParsed", item, isParsed(), caller));
		}
		
		return changes;
	}

	public boolean hideFromBrowsePage() {
		_readLock.lock();
		try {
			return _hideFromBrowsePage;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getTiles() {
		_readLock.lock();
		try {
			// Returns the internal list itself; the read lock covers only this field read, not the
			// caller's later use.
			return _tiles;
		} finally {
			_readLock.unlock();
		}
	}

	public void setManifest(final ModificationKey key, final Object caller, final ArticleManifestDescriptor manifest) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		final List<PropertyChange<Article>> changes = new ArrayList<>();
		_writeLock.lock();
		try {
			// Compared by reference, so an equal but distinct descriptor still counts as a change.
			if (manifest != _manifest) {
				//noinspection ObjectEquality
				changes.add(new PropertyChange<>(this, "manifest", _manifest, manifest, caller));
				_manifest = manifest;
			}
		} finally {
			_writeLock.unlock();
		}
		// Dispatched after unlocking; the object is not marked unpersisted because the manifest
		// has no column.
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}

	public ArticleManifestDescriptor getManifest() {
		_readLock.lock();
		try {
			return _manifest;
		} finally {
			_readLock.unlock();
		}
	}

	public void setManifestJson(final ManifestJsonDescriptor manifestJson) {
		_writeLock.lock();
		try {
			// Unlike setManifest, this takes no key, fires no signal and does not mark the object
			// unpersisted.
			_manifestJson = manifestJson;
		} finally {
			_writeLock.unlock();
		}
	}

	public ManifestJsonDescriptor getManifestJson() {
		_readLock.lock();
		try {
			return _manifestJson;
		} finally {
			_readLock.unlock();
		}
	}

	public void setArticleSharedResources(final ModificationKey key, final List<ArticleSharedResource> sharedResources) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		try {
			// Replaces the list and sets the loaded flag, so getArticleSharedResources will not
			// query the database afterwards.
			_sharedResources.clear();
			_sharedResources.addAll(sharedResources);
			_haveLoadedSharedResources.set(true);
		} finally {
			_writeLock.unlock();
		}
	}

	public List<ArticleSharedResource> getArticleSharedResources() {
		//noinspection ConstantConditions
		synchronized (_haveLoadedSharedResources) {
			// The first call queries the rows whose article column is this article and appends
			// them. The flag is set before the query, so after an SQLException the list stays as
			// it is and no retry happens. The monitor on the flag makes concurrent first callers
			// wait for the load.
			if (!_haveLoadedSharedResources.getAndSet(true)) {
				try {
					synchronized (ArticleSharedResource.DATABASE_LOCK) {
						_sharedResources.addAll(ArticleSharedResource.getDao().queryBuilder().where().eq("article", this).query());
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load SharedResources from Database");
				}
			}
		}
		_readLock.lock();
		try {
			// The live internal list is returned, not a copy.
			return _sharedResources;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLayoutPolicy() {
		_readLock.lock();
		try {
			return _layoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isSmoothscrolling() {
		_readLock.lock();
		try {
			return _isSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isFitToScreen() {
		_readLock.lock();
		try {
			return _isFitToScreen;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isMigrated() {
		_readLock.lock();
		try {
			return _isMigrated;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isTrusted() {
		_readLock.lock();
		try {
			return _isTrustedContent;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isServedFromPhoneGap() {
		_readLock.lock();
		try {
			return _isServedFromPhoneGap.get();
		} finally {
			_readLock.unlock();
		}
	}

	public Dimension getDimensions() {
		_readLock.lock();
		try {
			return _dimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isParsed() {
		_readLock.lock();
		try {
			return _isParsed;
		} finally {
			_readLock.unlock();
		}
	}

	public void setParsed(final ModificationKey key, final Object caller, final boolean value) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		final List<PropertyChange<Article>> changes = new ArrayList<>();
		_writeLock.lock();
		try {
			if (_isParsed != value) {
				changes.add(new PropertyChange<>(this, "isParsed", _isParsed, value, caller));
				_isParsed = value;
			}
			// Whenever the article ends up unparsed, a held manifest is dropped and reported, even
			// if isParsed was already false. Example: _isParsed is true with a manifest and value
			// is false, which gives two changes, isParsed and manifest.
			if (!_isParsed) {
				if (_manifest != null) {
					//noinspection ObjectEquality
					changes.add(new PropertyChange<>(this, "manifest", _manifest, null, caller));
					_manifest = null;
				}
			}
		} finally {
			_writeLock.unlock();
		}
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}

	/**
	 * Created in postConstruct and null before that.
	 */
	private SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

	public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
		return _namedAnchorChangedSignal;
	}

	public AccessState getAccessState() {
		_readLock.lock();
		try {
			return _accessState;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean canPreview() {
		return _entitlementService.canPreview(this);
	}

	@Override public void persist()
	throws SQLException {

		_readLock.lock();
		try {
			// get the collections data to be saved and base64 encode it
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(_pagesViewed);
				oos.close();
				_collectionData = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
				baos.close();
			} catch (IOException e) {
				DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
			}

			super.persist();
		} finally {
			_readLock.unlock();
		}
	}

	@Override public String toString() {
		// The hash code tells apart distinct instances that share an id.
		return "[Article " + getId() + " -- " + this.hashCode() + "]";
	}

	public void setNamedAnchor(final String namedAnchor) {
		// Dispatches the old and new values on every call, even when they are equal; requires
		// postConstruct to have created the signal.
		final String oldNamedAnchor = _namedAnchor.getAndSet(namedAnchor);
		_namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<>(oldNamedAnchor, namedAnchor, this));
	}

	public String getAndResetNamedAnchor() {
		// Reads the pending anchor and clears it in one atomic step, so only one caller receives a
		// given anchor.
		return _namedAnchor.getAndSet(null);
	}

	/**
	 * Serializes refreshProductIds so concurrent callers share one running operation instead of
	 * each starting their own.
	 */
	private final Object _refreshProductIdsLock = new Object();

	public RefreshProductIdsOperation refreshProductIds() {
		synchronized (_refreshProductIdsLock) {
			RefreshProductIdsOperation operation;
			// Reuses the current state-changing operation when it is already a product-id refresh;
			// any other current operation does not prevent a new refresh from being started.
			final Operation op = getCurrentStateChangingOperation();
			if (op instanceof RefreshProductIdsOperation) {
				operation = (RefreshProductIdsOperation)op;
			} else {
				operation = (RefreshProductIdsOperation)_operationFactory.createRefreshProductIdsOperation(this);
				try {
					// A DoubleStartException is only logged, and the operation is still returned.
					operation.start(_executor);
				} catch (Operation.DoubleStartException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
				}
			}
			return operation;
		}
	}

	/**
	 * Setter for _lastAccessedTime.
	 * Note that the operation will do nothing if the time passed is the same
	 * as the value currently stored for the object.
	 *
	 * @param key      A modification Key for this object.
	 * @param accessedTime The time that the object was last accessed.
	 */
	@Override public void setLastAccessedTime(final ModificationKey key, final long accessedTime) {
		if (!validateKey(key)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		_writeLock.lock();
		try {
			// Only a different value marks the object unpersisted, so the column is rewritten only
			// when the time actually changes.
			if (_lastAccessedTime != accessedTime) {
				_lastAccessedTime = accessedTime;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Retrieves the time when this Article was last accessed by the user.
	 * This value is not updated automatically, it must be set using setLastAccessedTime.
	 *
	 * @return the last access time.
	 */
	@Override public long getLastAccessedTime() {
		_readLock.lock();
		try {
			return _lastAccessedTime;
		} finally {
			_readLock.unlock();
		}
	}

	@Override protected Dao<Article, String> getInternalDao()
	throws SQLException {
		// Points this override at the shared static DAO, created on demand.
		return getDao();
	}

	@Override protected Object getDatabaseLock() {
		// Returns the class-wide monitor, so every Article instance hands out the same lock
		// object.
		return DATABASE_LOCK;
	}
}
