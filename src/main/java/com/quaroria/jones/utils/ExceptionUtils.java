/*
 * Maps I/O failures to DistributionException codes and maps those codes back to coarse
 * download-failure categories. The singleton holds network and file helpers, which it uses to read
 * device state when the exception type alone does not decide the code.
 */
package com.quaroria.jones.utils;

import com.quaroria.jones.ViewerExceptionCode;
import com.quaroria.jones.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

@Singleton
public class ExceptionUtils {

    public enum DownloadFailureType {
        NETWORK, FULL_DISK, OTHER
    }

    private final NetworkUtils _networkUtils;

    private final FileUtils _fileUtils;

    @Inject
    public ExceptionUtils(NetworkUtils networkUtils, FileUtils fileUtils) {
        _networkUtils = networkUtils;
        _fileUtils = fileUtils;
    }

    public DistributionException convertIOException(IOException e) {
        DistributionException de;
        // Checks run in order, so a socket, DNS, interruption (including timeouts) or TLS failure
        // is a network error even when the disk is also low.
        if (e instanceof SocketException || e instanceof UnknownHostException || e instanceof InterruptedIOException || e instanceof SSLException) {
            de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
        } else if (!_networkUtils.isOnline()) {
            de = new DistributionException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", e, null, -1);
        } else if (_fileUtils.getAvailableSpaceOnSdCard() < 30000000) {
            de = new DistributionException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "Out of disk space error", e, null, -1);
        } else {
            de = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR, "Unknown Error", e, null, -1);
        }
        return de;
    }

    /**
     * A null throwable, any other throwable type, and any other error code all give OTHER.
     */
    public DownloadFailureType getDownloadFailureType(Throwable throwable) {
        if (throwable instanceof DistributionException) {
            DistributionException de = (DistributionException) throwable;
            ViewerExceptionCode errorCode = de.getErrorCode();
            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                return DownloadFailureType.NETWORK;
            }

            if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD) {
                return DownloadFailureType.FULL_DISK;
            }
        }

        return DownloadFailureType.OTHER;
    }

}
