/*
 * Downloads the manifest.json of one shared resource, adding entitlement headers when the owning
 * article is protected. doWork fills the header list and the delivery URL first and only then
 * hands off to the base doWork, because startDownloads reads both fields. The file is fetched into
 * the resource's temp root with its root as the destination. On success the JSON part is flagged
 * as downloaded and persisted, and no progress is reported along the way.
 */
package com.quaroria.jones.operation.article;

import android.util.Base64;

import com.quaroria.jones.configuration.SettingsService;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.downloadmanager.DpsDownloadManager;
import com.quaroria.jones.downloadmanager.DpsDownloadTask;
import com.quaroria.jones.entitlement.Entitlement;
import com.quaroria.jones.entitlement.EntitlementService;
import com.quaroria.jones.model.Article;
import com.quaroria.jones.model.Collection;
import com.quaroria.jones.model.Purgeable;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.enums.AccessState;
import com.quaroria.jones.operation.FileListDownloadOperation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.utils.NameValuePair;
import com.quaroria.jones.utils.concurrent.BackgroundExecutor;
import com.quaroria.jones.utils.concurrent.ThreadUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {

    @Inject EntitlementService _entitlementService;

    private List<NameValuePair> _headers = null;
	private String _sharedResourceJsonUrl = null;	 
	private final String _sharedResourceId;
    private final Collection _collection;
    private final Article _article;
    private final SharedResource _sharedResource;

    public SharedResourceJsonDownloadOperation(Collection collection, Article article, SharedResource sharedResource, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor, SettingsService settingsService) throws IOException{
        super(true, sharedResource.getTempRoot(), sharedResource.getRoot(), null, downloadManager, threadUtils, backgroundExecutor, settingsService);

        // This operation can be neither cancelled nor paused.
        _isCancelable = false;
        _isPausable = false;

        _collection = collection;
        _article = article;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable(){
        return _sharedResource;
    }

	@Override
	public void doWork() throws Throwable{
        // The headers are rebuilt on each run. For an unprotected article, or when no valid
        // entitlement is found, the list stays empty and the request is made without them.
        _headers = new ArrayList<>();
        if(_article.getAccessState() == AccessState.PROTECTED){
            // The lookup uses a single list: the collection's product ids followed by the
            // article's.
            Entitlement entitlement = _entitlementService.getExistingEntitlement(Lists.newArrayList(Iterables.concat(_collection.getProductIds(), _article.getProductIds())));
            if(entitlement != null && entitlement.isEntitlement()){
                _headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
                _headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // The access ticket is turned into UTF-8 bytes and then into Base64 with NO_WRAP,
                // so the header value has no line breaks.
                _headers.add(new NameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));

            }
        }
		// The settings service turns the manifest href into a full delivery URL.
		_sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());
		
		super.doWork();
	}

	@Override
	protected OperationProgress getOperationProgress(
			HashMap<File, DpsDownloadTask> pendingDownloads) {		
		
		// Returning null here, and leaving updateProgress empty, means this operation reports no
		// progress.
		return null;
	}

	@Override
	protected void updateProgress(OperationProgress progress) {
		//intentionally empty
	}
	
	@Override
	protected boolean shouldDownload(String source){		
		// No source is filtered out, so the single manifest request always goes ahead.
		return true;		
	}
		
	@Override
	protected void startDownloads() throws Exception{
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);        
		// The file is named manifest.json under the resource root, which is the path the parse
		// operation reads.
		prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), "manifest.json", null, _headers, true);		
	}
	
	@Override
	protected void onOperationSuccess() {
        // A persist failure is only logged and not rethrown, so the in-memory flag stays set and
        // the success log still follows.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
        }
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
	}
	
	@Override
	protected void onOperationFailure() {        
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);        
	}
}
