/*
 * Fills in what a collection descriptor needs before use. If the descriptor already embeds
 * elements and a layout, the layout is built and persisted in place; otherwise elements are
 * fetched over HTTP and the layout is resolved, persisted and refreshed on the background
 * executor. A content visibility query can run alongside. A CountDownLatch sized to the number of
 * submitted tasks blocks the caller until all finish, and results and failures come back through
 * AtomicReferences. For top-level collections the first viewable element is then refreshed if it
 * is still a shell.
 */
package com.quaroria.jones.operation.helpers;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.entitlement.ContentVisibilityResponse;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.Layout;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.vo.ArticleDescriptor;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.ContentDescriptor;
import com.quaroria.jones.model.vo.ElementsDescriptor;
import com.quaroria.jones.model.vo.LayoutDescriptor;
import com.quaroria.jones.model.vo.LinkDescriptor;
import com.quaroria.jones.operation.OperationState;
import com.quaroria.jones.operation.VersionedEntityMimeTypes;
import com.quaroria.jones.operation.exceptions.OperationException;
import com.quaroria.jones.operation.refresh.EntityRefreshOperation;
import com.quaroria.jones.utils.EntityDeliveryServiceParser;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance per injector graph; the fields are package-private so the generated adapter
 * can set them, and all must be set before use.
 */
@Singleton
public class CollectionDependencyHelper {
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    SettingsService _settingsService;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    EntitlementService _entitlementService;

    @Inject
    public CollectionDependencyHelper() {
    }

    /**
     * Blocks the calling thread until every background task ends and changes desc in place: its
     * shell flag, layout links, elements and content visibility response. Any failure a task
     * records is thrown here.
     */
    public void updateDependencies(final CollectionDescriptor desc, boolean isTLC, boolean checkContentVisibility) throws Throwable {

        // Use the layout if it is contained in the collection
        boolean runElementsAndLayoutUpdate = true;

        // When both parts are embedded, nothing is fetched. The embedded layout takes the
        // collection's "layout" link href as its "self" link and selfHref.
        if(desc.elements != null && desc.layout != null) {
            desc.isShell = false;
            runElementsAndLayoutUpdate = false;

            desc.layout.links = new HashMap<String, LinkDescriptor>();
            LinkDescriptor linkDesc = new LinkDescriptor();
            linkDesc.name = "self";
            linkDesc.href = desc.links.get("layout").href;

            desc.layout.links.put("self", linkDesc);
            desc.layout.selfHref = linkDesc.href;

            // The layout is marked as no longer a shell only when card templates come with the
            // collection.
            if(desc.cardTemplates != null) {
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell = false;
            }

            // This layout is persisted on the caller's thread before any task starts, so a failure
            // here propagates directly.
            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            layout.persist();
        }

        // One count per background task: elements and layout, plus content visibility
        final CountDownLatch latch = new CountDownLatch((runElementsAndLayoutUpdate ? 2 : 0) + (checkContentVisibility ? 1 : 0) );
        // Tasks run on other threads, so their results and failures cross back through these
        // references and are read only after the latch is released.
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
        final AtomicReference<ContentVisibilityResponse> contentVisResponse = new AtomicReference<ContentVisibilityResponse>();
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();

        if(runElementsAndLayoutUpdate) {

            //Pull elements and layout link information needed for refreshing
            // the data for this descriptor.
            if(desc.links == null) {
                // Thrown before any task is submitted, so no task is left running against the
                // latch.
                throw new Exception("No links in Collection descriptor.");
            }
            // If either link is missing, its task does nothing but count down, and the matching
            // part of desc keeps its current value.
            final LinkDescriptor elementsLink = desc.links.get("elements");
            final LinkDescriptor layoutLink = desc.links.get("layout");

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);
                    try {
                        if (elementsLink != null) {
                            String elementsUrl = _settingsService.createDeliveryUrl(elementsLink.href);
                            // The Accept header requests the versioned elements type; the reply is
                            // parsed only if it is successful and its content type matches.
                            Request request = _httpUtils.createRequestBuilder().url(elementsUrl).addHeader("Accept", VersionedEntityMimeTypes.VIEW_ELEMENTS).build();

                            Response response = _httpUtils.getHttpClient().newCall(request).execute();
                            ResponseBody body = response.body();

                            try {
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
                                if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW_ELEMENTS)) {
                                    elementsDesc.set(_entityParser.parseElements(body.byteStream()));
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                } else {
                                    // For example, a 404 reply is recorded as "Elements update
                                    // failed", caused by "Invalid Server Response: 404".
                                    exception.set(new Exception("Elements update failed", new Exception
                                            ("Invalid Server Response: " + response.code())));
                                }
                            } finally {
                                // The body is closed whether or not parsing succeeds, and any
                                // error from closing is ignored.
                                if (body != null) {
                                    try {
                                        body.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }
                    } catch(IOException e) {
                        exception.set(new Exception("Elements update failed", e));
                    } catch (EntityDeliveryServiceParserException e) {
                        exception.set(new Exception("Elements update failed", e));
                    } finally {
                        // Counting down in finally lets await return even when this task records a
                        // failure.
                        latch.countDown();
                    }
                }
            });

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (layoutLink != null) {
                            LayoutDescriptor layoutDesc = _entityParser.linkToLayoutDescriptor(layoutLink);
                            Layout layout = _entityFactory.getOrCreateLayout(layoutDesc);

                            try {
                                layout.persist();
                            } catch (SQLException sqlException) {
                                // A persist failure is recorded, but the shell check below still
                                // runs.
                                exception.set(sqlException);
                            }
                            // A layout that is still a shell is refreshed on this background
                            // thread, which waits for the refresh; any final state other than
                            // COMPLETED counts as a failure.
                            if (layout.isShell()) {
                                try {
                                    EntityRefreshOperation op = layout.refresh();
                                    op.waitForCompletion();
                                    if (!op.getState().equals(OperationState.COMPLETED)) {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }
                                } catch (InterruptedException e) {
                                    exception.set(new Exception("Layout update was interrupted", e));
                                } catch (OperationException e) {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }
                    }
                    finally
                    {
                        latch.countDown();
                    }
                }
            });
        }

        if(checkContentVisibility)
        {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);
                    try {
                        // This can store null when desc has no restricted collection map; desc's
                        // visibility response is then left unchanged.
                        contentVisResponse.set(checkRestrictedContentVisibility(desc));
                    } catch (IOException e) {
                        exception.set(new Exception("Check content visibility failed", e));
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        // The count is 2 for the elements and layout tasks plus 1 for the visibility check, so 3,
        // 2, 1 or 0; with 0 this returns at once.
        latch.await();

        // desc is left untouched by task results when any task failed. All tasks write to one
        // reference, so if several fail, the one stored last is thrown.
        if(exception.get() != null) {
            throw exception.get();
        }

        // Elements are replaced only when a fetch produced them, so embedded elements stay as they
        // are.
        if(elementsDesc.get() != null) {
            desc.elements = elementsDesc.get();
        }

        if(contentVisResponse.get() != null) {
            desc.contentVisibilityResponse = contentVisResponse.get();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
        }

        // Runs after the fetched elements are merged, because it reads desc.elements.
        if (isTLC) {
            updateTLCDependencies(desc);
        }
    }

    /**
     * Returns null when there is no restricted collection map; an IOException from the entitlement
     * service reaches the caller.
     */
    public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException {
        final ContentVisibilityResponse response;
        if(desc.restrictedCollectionMap != null)
        {
            response = _entitlementService.getContentVisibility(desc.restrictedCollectionMap);
        }
        else
        {
            response = null;
        }

        return response;
    }

    // Refreshes the first viewable entity of a top level collection if it is still a shell
    private void updateTLCDependencies(CollectionDescriptor desc) throws Throwable {
        // desc.elements holds either the embedded elements or the ones just fetched; if it has no
        // collection or article entry, the whole update fails with the collection's title.
        ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);

        if(cd == null) {
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
        }

        Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);

        // A null entity is skipped. A shell entity is refreshed and waited on, and any final state
        // other than COMPLETED throws.
        if(firstViewableEntity != null)
        {
            if(firstViewableEntity.isShell()) {
                try {
                    EntityRefreshOperation op = firstViewableEntity.refresh();
                    op.waitForCompletion();
                    if(!op.getState().equals(OperationState.COMPLETED)) {
                        throw new Exception("Failed to update first top level entity");
                    }
                } catch (InterruptedException e) {
                    throw new Exception("Entity update was interrupted", e);
                } catch (OperationException e) {
                    throw new Exception("Entity update didn't start correctly", e);
                }
            }
        }
    }

    /**
     * Scans in list order and returns the first CollectionDescriptor or ArticleDescriptor. For
     * example, for another descriptor type, then an article, then a collection, the article is
     * returned. A null elements descriptor gives null.
     */
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor) {
        if(elementsDescriptor != null) {
            for (ContentDescriptor descriptor : elementsDescriptor.elements) {
                if (
                        (descriptor instanceof CollectionDescriptor) ||
                        (descriptor instanceof ArticleDescriptor)
                    ) {
                    return descriptor;
                }
            }
        }
        return null;
    }
}
