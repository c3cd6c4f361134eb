/*
 * Builds the three-stage prefetch plan for one card's content. Stage 1 refreshes the card's
 * Collection when it is a shell. Stage 2 refreshes offers for shell Collections and for
 * Collections that open to content. Stage 3 either updates and downloads the manifests of the
 * first visible Article or refreshes that element when it is a shell. getItems returns the stages
 * as OperationListItem objects, each answering needsToPerformOperation before submitting an
 * Operation. The items share state through fields: stage 2's check reads the shell flag that stage
 * 1's check writes, and stage 3's submit reads the element its own check chose, so each check must
 * run before the code that reads its result.
 */
package com.quaroria.jones.operation.prefetch;

import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Card;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.ContentElement;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.joins.ArticleSharedResource;
import com.quaroria.jones.model.joins.CollectionElement;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationFactory;
import com.quaroria.jones.operation.OperationList;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.signal.collection.ISignalingPagedChunk;

import java.io.FileNotFoundException;

/**
 * Manages the prefetch of a card's elements so that the first level of content Articles or assets are
 * downloaded and parsed.
 */
public class PrefetchCardOperationList extends OperationList {

	/**
	 * The content element is fetched from the card again in every check and submit, rather than
	 * captured once here.
	 */
	private final Card _card;
	/**
	 * Written by stage 1's check and read by stage 2's. It stays false when the element is not a
	 * Collection, so stage 2 then falls back to its opens-to-content test.
	 */
	private boolean _isShellCollection = false;
	/**
	 * Chosen by stage 3's check and used by its submit. It is null when a content-view Collection
	 * has no leading chunk or an empty one, and in that case the check returns false.
	 */
	private CollectionElement _visibleChildCollectionElement = null;
	/**
	 * Name used as the second log prefix. It is set by stage 1's check, so log lines from stages 2
	 * and 3 depend on that check having run first.
	 */
	private String _cardElementName = null;
	private final OperationFactory _operationFactory;
	/**
	 * Hash of this instance, taken once in the constructor and printed first in every log line to
	 * tell the prefetches of different cards apart.
	 */
	private final int _hashCode;

	public PrefetchCardOperationList(final Card card, final OperationFactory operationFactory) {
		_card = card;
		_operationFactory = operationFactory;
		_hashCode = this.hashCode();
	}

	@Override
	protected OperationListItem[] getItems() {

		final OperationListItem refreshShellCollection = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				boolean needsToPerformOperation = false;

				final ContentElement contentElement = _card.getContentElement();

				_cardElementName = contentElement.getName();

				// Only a Collection can be shell-refreshed here; any other element type is logged
				// and the result stays false.
				if (contentElement instanceof Collection) {
					_isShellCollection = contentElement.isShell();

					if (!_isShellCollection) {
						DpsLog.v(DpsLogCategory.PREFETCH,
						         "%d(%s) Stage 1: Element is not a shell. Not refreshing.",
						         _hashCode,
						         _cardElementName);
					}

					needsToPerformOperation = _isShellCollection;
				} else {

					DpsLog.v(DpsLogCategory.PREFETCH,
					         "%d(%s) Stage 1: Element is not a Collection. Element is a %s. Not refreshing.",
					         _hashCode,
					         _cardElementName,
					         contentElement.getClass().getSimpleName());
				}

				return needsToPerformOperation;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
					FileNotFoundException {

				DpsLog.v(DpsLogCategory.PREFETCH,
				         "%d(%s) Stage 1: Refreshing shell Collection \"%s\"",
				         _hashCode,
				         _cardElementName,
				         _cardElementName);

				// Returns the element's refresh operation without calling resume on it, whereas
				// stage 3 resumes the operation it returns.
				return _card.getContentElement().refresh();
			}
		};

		final OperationListItem refreshCollectionOffers = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				// Starts true so a shell Collection always has its offers refreshed. For example:
				// shell → true, non-shell Collection opening to CONTENT_VIEW → true, non-shell
				// Collection opening elsewhere or an Article → false.
				boolean needsToPerformOperation = true;

				// If the Collection is a shell, we already kicked off a refresh above. (Stage 1)
				if (!_isShellCollection) {
					final ContentElement contentElement = _card.getContentElement();
					// The instanceof test guards the cast, so an Article or other type counts as
					// not opening to content instead of throwing.
					final boolean isOpensToContent = contentElement instanceof Collection &&
							((Collection) contentElement).getOpenTo() ==
									Collection.OpenTo.CONTENT_VIEW;

					if (!isOpensToContent) {

						DpsLog.v(DpsLogCategory.PREFETCH,
						         "%d(%s) Stage 2: Not refreshing offers. We only refresh offers on shell Collections or Collections that open to content.",
						         _hashCode,
						         _cardElementName);

						needsToPerformOperation = false;
					}
				}

				return needsToPerformOperation;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
					FileNotFoundException {
				final ContentElement contentElement = _card.getContentElement();

				DpsLog.v(DpsLogCategory.PREFETCH,
				         "%d(%s) Stage 2: Refreshing shell Collection offers \"%s\"",
				         _hashCode,
				         _cardElementName,
				         contentElement.getName());

				return contentElement.refreshOffers();
			}
		};

		final OperationListItem prefetchVisibleChildElement = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				boolean needsToPerformOperation = false;

				final ContentElement contentElement = _card.getContentElement();

				if (contentElement instanceof Collection) {
					final Collection collection = (Collection) contentElement;

					// For a Collection opening to CONTENT_VIEW, the candidate is viewable element
					// 0 of its leading chunk. For other Collections and for non-Collections, the
					// candidate is the card's own collection element.
					if (collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW) {
						final ISignalingPagedChunk collectionChunk = collection
								.getLeadingChunk();

						// NOTE that this may be a shell element.
						_visibleChildCollectionElement = collectionChunk == null ||
								collectionChunk.isEmpty() ? null : collectionChunk
								.getViewableElement(0);
					} else {
							_visibleChildCollectionElement = _card.getCollectionElement();
					}
				} else {
					// NOTE that this element may be a shell.
					_visibleChildCollectionElement = _card.getCollectionElement();
				}

				// NOTE that this element may be a shell.
				if (_visibleChildCollectionElement != null) {
					final ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();

					if (visibleChildContentElement instanceof Article) {
						final Article article = (Article)visibleChildContentElement;

						// Any one of these is enough to run the update: a shell article, a
						// manifest XML not yet downloaded, or no parsed manifest.
						needsToPerformOperation = article.isShell() ||
								!article.isDownloaded(Article.DownloadPart.MANIFEST_XML) ||
								article.getManifest() == null;

						// If the article is updated, and we have downloaded all the manifests, then there is nothing
						// else for us to do
						if (!needsToPerformOperation) {
							// Reached only when the article and its manifest are current. The
							// first shared resource lacking parsed manifest JSON or a downloaded
							// JSON part turns the result true and ends the scan.
							for (final ArticleSharedResource asr : article.getArticleSharedResources()) {
								final SharedResource sharedResource = asr.getSharedResource();

								if (sharedResource.getManifestJson() == null ||
										!sharedResource.isDownloaded(SharedResource.DownloadPart.JSON)) {
									needsToPerformOperation = true;
									break;
								}
							}

							if (!needsToPerformOperation) {
								DpsLog.v(DpsLogCategory.PREFETCH,
								         "%d(%s) Stage 3: Article is updated and the manifest(s) are downloaded and parsed. Doing nothing. \"%s\"",
								         _hashCode,
								         _cardElementName,
								         article.getName());
							}
						}
					}
					else if (visibleChildContentElement.isShell()) {
						// A shell that is not an Article is refreshed by submit's else branch.
						// Non-shell elements that are not Articles are skipped.
						needsToPerformOperation = true;
					} else {

						DpsLog.v(DpsLogCategory.PREFETCH,
						         "%d(%s) Stage 3: Not downloading anything for initial visible %s \"%s\". We only process Articles or shell Collections in this stage.",
						         _hashCode,
						         _cardElementName,
						         visibleChildContentElement.getClass().getSimpleName(),
						         visibleChildContentElement.getName());
					}
				} else {

					DpsLog.v(DpsLogCategory.PREFETCH,
					         "%d(%s) Stage 3: We do not have a visible collection element. Doing nothing.",
					         _hashCode,
					         _cardElementName);
				}

				return needsToPerformOperation;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException,
					FileNotFoundException {
				Operation<OperationProgress> op;
				// Dereferences the field without a null check. This relies on the check above
				// having returned true, which happens only when the field is non-null.
				final ContentElement visibleChildContentElement = _visibleChildCollectionElement.getContentElement();

				if (visibleChildContentElement instanceof Article) {
					final Article article = (Article) _visibleChildCollectionElement.getContentElement();
					final boolean refreshedAtLeastOnce = true;

					DpsLog.v(DpsLogCategory.PREFETCH,
					         "%d(%s) Stage 3: Updating, downloading manifest(s), and/or parsing manifest(s) for article \"%s\"",
					         _hashCode,
					         _cardElementName,
					         article.getName());

					// The update list is built against the Collection that owns the visible join
					// element, and is passed that element and its article.
					op = _operationFactory
							.createArticleUpdateAndDownloadOperationList(_visibleChildCollectionElement.getCollection(),
							                                             _visibleChildCollectionElement,
							                                             article,
							                                             refreshedAtLeastOnce);
				} else {

					DpsLog.v(DpsLogCategory.PREFETCH,
					         "%d(%s) Stage 3: Refreshing first item in the Collection. It is a shell \"%s\".",
					         _hashCode,
					         _cardElementName,
					         visibleChildContentElement.getName());

					op = visibleChildContentElement.refresh();
				}

				// Resume the operation, regardless of its type.
				op.resume();

				// The returned operation has already been resumed, whether it is the article
				// update list or a plain refresh.
				return op;
			}
		};

		// Array order matters: stage 1's check sets the shell flag that stage 2's check reads.
		return new OperationListItem[] { refreshShellCollection,
				refreshCollectionOffers,
				prefetchVisibleChildElement };

	}
}
