/*
 * Parses the shared resource's downloaded manifest.json from its root folder into a
 * ManifestJsonDescriptor and stores it on the SharedResource. The work is skipped when a manifest
 * is already set, so running it again after a success does nothing. It can be neither cancelled
 * nor paused, and its thread is labelled with the resource id.
 */
package com.quaroria.jones.operation.article;

import com.quaroria.jones.articlemodel.parser.ManifestJsonReader;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.quaroria.jones.model.SharedResource;
import com.quaroria.jones.model.vo.ManifestJsonDescriptor;
import com.quaroria.jones.operation.Operation;
import com.quaroria.jones.operation.OperationProgress;
import com.quaroria.jones.utils.FileUtils;
import com.quaroria.jones.utils.factories.StreamFactory;

import java.io.File;
import java.io.InputStream;

public class SharedResourceJsonParseOperation extends Operation<OperationProgress> {

    private final SharedResource _sharedResource;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public SharedResourceJsonParseOperation(SharedResource sharedResource, FileUtils fileUtils, StreamFactory streamFactory, ManifestJsonReader manifestJsonReader){
        super(true);

        _isCancelable = false;
        _isPausable = false;

        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable {
        // This is the same null check the download list uses to decide whether this step is
        // needed.
        if(_sharedResource.getManifestJson() == null) {

            String basePath = _sharedResource.getRoot().getAbsolutePath();

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);

            // The path is the root plus the file name, which matches where the JSON download
            // operation places manifest.json.
            File manifestJsonFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.json");
            InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            ManifestJsonDescriptor manifestJsonDescriptor = _manifestJsonReader.readManifestJson(isManifestJson);
            // The setter receives the operation key and this operation, along with the descriptor.
            _sharedResource.setManifestJson(_key, this, manifestJsonDescriptor);

            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed manifest json parse for shared resource %s at path %s", _sharedResource.getId(), basePath);

        }

    }

    @Override
    public String getThreadDescription() {
        return _sharedResource.getId();
    }
}
