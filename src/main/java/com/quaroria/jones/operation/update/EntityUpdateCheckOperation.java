/*
 * Fetches the newest descriptor of the entity behind an UnversionedReference from the delivery
 * service. If that descriptor is new, it creates and persists the entity and makes it the
 * reference's latest. doWork calls getLatestVersion, which sends the HTTP request and parses the
 * reply, then calls processDependencies before creating the entity. Subclasses override doWork or
 * processDependencies and reuse getLatestVersion.
 */
package com.quaroria.jones.operation.update;

import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.Entity;
import com.quaroria.jones.model.enums.EntityType;
import com.quaroria.jones.model.factory.EntityFactory;
import com.quaroria.jones.model.joins.UnversionedReference;
import com.quaroria.jones.model.vo.EntityDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.operation.VersionedEntityMimeTypes;
import com.quaroria.jones.operation.exceptions.DistributionException;
import com.quaroria.jones.utils.EntityDeliveryServiceParserException;
import com.quaroria.jones.utils.HttpUtils;
import com.google.common.base.Strings;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Operation base class to update the latest version of an EDS entity.
 * 
 */
public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress>
{
    @Inject HttpUtils _httpUtils;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject VersionedEntityMimeTypes _versionedMimeTypes;
    
    private UnversionedReference<T> _reference;
    
    public EntityUpdateCheckOperation(UnversionedReference<T> entity)
    {
        super(true);
        _reference = entity;
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_reference.getCurrent()));

        //Get latest version and descriptor for the specific entity, processing dependencies if it is new
        EntityDescriptor desc = getLatestVersion();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_reference.getCurrent()));

        // A new entity is made only when a descriptor came back, the current entity is neither the
        // same as nor similar to it, and the factory does not already hold it; otherwise the
        // reference keeps its latest entity.
        if (desc != null && !_reference.getCurrent().isSame(desc) && !_entityFactory.hasEntity(desc) && !_reference.getCurrent().isSimilar(desc))
        {
            //Only process dependencies if we don't already have exactly the same version
            processDependencies(desc);
            T latestEntity = (T)_entityFactory.getOrCreateEntity(desc);
            latestEntity.persist();
            _reference.setLatest(latestEntity);
        }

        // Reached even when nothing new was found, so every check that returns without throwing
        // marks the reference complete; a failed request throws before this.
        _reference.setUpdateCompleted();
        _reference.persist();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_reference.getCurrent()));
    }

    protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException
    {
        String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());

        String latestVersionHref = _reference.getCurrent().getLatestVersionHref();
        // With no stored latest-version href, the href is built from the entity type, the entity's
        // name and the configured segment name.
        if (Strings.isNullOrEmpty(latestVersionHref))
        {
            latestVersionHref = _httpUtils.createGetEntityHref(EntityType.parse(_reference.getCurrent()), _reference.getCurrent().getName(), _settingsService.getSegmentName());
        }
        Request request = _httpUtils.createRequestBuilder().url(_settingsService.createDeliveryUrl(latestVersionHref)).build();
        request = _httpUtils.addMimeType(request, mimeType);
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        ResponseBody body = response.body();

        try
        {
            // A non-success status, or a content type that does not match the mime type sent with
            // the request, throws a BAD_RESPONSE DistributionException with the URL and status
            // code.
            if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, mimeType))
            {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, request.url(), response.code());
            }

            return _reference.getCurrent().jsonToDescriptor(body.byteStream());
        }
        finally
        {
            // Runs on both the success and the exception path, so the body is released even when
            // the response is rejected or parsing fails.
            if (body != null)
            {
                try
                {
                    body.close();
                }
                catch (IOException e)
                {
                    //Intentional
                }
            }
        }
    }

    /**
     * An empty hook run by doWork before the new entity is created; subclasses override it to
     * handle what the new descriptor refers to.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable
    {
    }

    @Override
    public String getThreadDescription()
    {
        return _reference.toString();
    }
}
