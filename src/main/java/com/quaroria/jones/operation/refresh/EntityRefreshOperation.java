/*
 * Performs one refresh of a model entity as an Operation. doWork builds a delivery URL from the
 * entity's href and requests it with the entity's versioned MIME type. It then validates the
 * response and parses it into a descriptor. Finally it either updates the entity in place or
 * creates and persists a newer entity and links it as latest. Subclasses hook in by overriding
 * processDependencies, which sees each parsed descriptor before that decision. The injected
 * services must be set by member injection before doWork runs, and the response body is closed in
 * a finally block once validation begins.
 */
package com.quaroria.jones.operation.refresh;

import com.quaroria.jones.MainApplication;
import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.logging.LoggingService;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.Publication;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.vo.CollectionDescriptor;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.VersionedEntityMimeTypes;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.utils.HttpUtils;
import com.quaroria.jones.utils.PerformanceLogger;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import javax.inject.Inject;

/*
    Fetches the current descriptor of an entity from the delivery service and either updates the
 local entity with it or creates the newer version and links it as the latest.
 */
public class EntityRefreshOperation extends Operation<OperationProgress> {

    // --------------------------------------------------------------------------------------------
    // Member Variables
    // --------------------------------------------------------------------------------------------
    @Inject HttpUtils _httpUtils;
    /**
     * The entity being refreshed: it supplies the hrefs, parses the response, and is the update
     * and persist target; its toString also names the worker thread.
     */
    private final Entity<?> _entity;
    @Inject LoggingService _loggingService;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;

    // --------------------------------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------------------------------

    public EntityRefreshOperation(Entity<?> entity) {
        super(true);

        _entity = entity;
    }

    // --------------------------------------------------------------------------------------------
    // Methods
    // --------------------------------------------------------------------------------------------

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));

        // Timing is recorded only in performance mode. Publications and other entities go under
        // separate categories, keyed by the entity id concatenated with the id. The same key
        // strings are built again below to end the timestamp once the response arrives.
        if(MainApplication.isPerformance()) {
            if(_entity instanceof Publication) {
                PerformanceLogger.startTimeStamp("PUBLICATION",
                        "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId()  + _entity.getId());
            } else {
                PerformanceLogger.startTimeStamp("ENTITY_REQUEST",
                        "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId()  + _entity.getId());
            }
        }

        // Either href may be null; only latestHref is checked, and only for collections.
        String selfHref = _entity.getSelfHref();
        String latestHref = _entity.getLatestVersionHref();

        // Collections refresh from their latest version href when they have one.
        if (_entity instanceof Collection && latestHref != null) {
            selfHref = latestHref;
        }

        // The MIME type is chosen per entity and used twice: it is added to the request and later
        // checked against the response's content type.
        String mimeType = _versionedMimeTypes.getMimeType(_entity);
        Request doRefreshRequest = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(selfHref)).build();
        doRefreshRequest = _httpUtils.addMimeType(doRefreshRequest, mimeType);

        // execute() is OkHttp's synchronous call, so doWork blocks on the network here. An
        // IOException from it propagates before the try block, when there is no body yet to close.
        Response doRefreshResponse = _httpUtils.getHttpClient().newCall(doRefreshRequest).execute();
        ResponseBody doRefreshBody = doRefreshResponse.body();
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));

        if(MainApplication.isPerformance()) {
            if(_entity instanceof Publication) {
                PerformanceLogger.endTimeStamp("PUBLICATION",
                        "Publication Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId()  + _entity.getId());
            } else {
                PerformanceLogger.endTimeStamp("ENTITY_REQUEST",
                        "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId()  + _entity.getId());
            }
        }

        try {
            // A response counts as valid only if it has a success status and a content type
            // matching the requested MIME type. For example, a 200 with the wrong content type
            // still takes this branch and logs status code 200.
            if (!(doRefreshResponse.isSuccessful() && _httpUtils.isContentTypeValid(doRefreshResponse, mimeType))) {
                String message = "Invalid EDS response: " + doRefreshResponse.toString();

                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.httpStatusCode = Integer.toString(doRefreshResponse.code());
                payload.message = message;

                // The failure is reported as an update error of type unexpected response before
                // the exception is thrown, so the report goes out even though doWork ends
                // abnormally.
                _loggingService.createLogBuilder()
                        .setEntityId(_entity.getId())
                        .setClientEvent(LoggingService.ClientEvent.UpdateError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(payload)
                        .send();

                throw new DistributionException(
                        ViewerExceptionCode.BAD_RESPONSE,
                        message,
                        null,
                        doRefreshRequest.url(),
                        doRefreshResponse.code());
            }

            // Parsing is delegated to the entity, which knows its own descriptor type; a null
            // result skips all updates without error.
            EntityDescriptor newDesc = _entity.jsonToDescriptor(doRefreshBody.byteStream());
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));

            if (newDesc != null) {
                // Dependencies are processed before this entity changes, so an exception from a
                // subclass override aborts the refresh before the entity is updated or a new
                // version is created.
                processDependencies(newDesc);

                // When isSame accepts the descriptor, the entity is updated in place, passing the
                // operation's key and the operation itself, and then persisted.
                if (_entity.isSame(newDesc)) {
                    _entity.updateWith(_key, this, newDesc, false);
                    _entity.persist();
                    // There is no existing version of this entity, so make one and set it as the latest.
                } else if ((newDesc instanceof CollectionDescriptor && ! _entityFactory.hasFilteredCollection((CollectionDescriptor) newDesc)) || !_entityFactory.hasEntity(newDesc)) {
                    // A new entity is created when the factory has no entity for the descriptor
                    // or, for a collection descriptor, no filtered collection for it; if one
                    // already exists, nothing is done.
                    Entity<?> newEntity = _entityFactory.getOrCreateEntity(newDesc);
                    newEntity.persist();

                    UnversionedReference<Entity> unVersionedReference = null;
                    // The unversioned reference is looked up by entity id under the shared
                    // database lock; setLatest is then called outside the lock.
                    synchronized (UnversionedReference.DATABASE_LOCK) {
                        unVersionedReference = (UnversionedReference<Entity>) UnversionedReference.getDao().queryForId(_entity.getEntityId());
                    }

                    // If there is no unversioned reference for this entity id, the new entity
                    // stays persisted but is not linked as latest.
                    if (unVersionedReference != null) {
                        unVersionedReference.setLatest(newEntity);
                    }
                }
            }
        } finally {
            // Closing in finally releases the body whether parsing and updating succeed or throw;
            // a close failure is swallowed so it cannot replace an earlier exception.
            if (doRefreshBody != null) {
                try {
                    doRefreshBody.close();
                } catch (IOException e) {
                    // Ignored
                }
            }
        }

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
    }

    /**
     * Hook for subclasses, called with each non-null parsed descriptor before the entity is
     * updated; the base version does nothing, and throwing from an override aborts the refresh.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {

    }

    @Override
    public String getThreadDescription() {
        // The worker thread is described by the entity being refreshed.
        return _entity.toString();
    }

}
