package com.quaroria.jones;

/**
 * Viewer error codes, grouped by range:
 * 
 * <ul>
 * <li>1000 codes for network error</li>
 * <li>1200-1600 codes for server error</li>
 * <li>1800 codes for server internal error</li>
 * <li>2000 codes for response error</li>
 * <li>2200 codes for folio manifest and download error</li>
 * <li>2400 codes for storage error</li>
 * <li>2600 codes for filesystem error</li>
 * <li>2800 codes for purchase error</li>
 * </ul>
 */
public enum ViewerExceptionCode {

    // Network errors
    NETWORK_UNAVAILABLE(1000),

    // Server error
    UNKNOWN_ERROR(1200),
    /**
     * Codes in each group go up in steps of 10 from the group's base, such as 1200 and then 1210.
     */
    INVALID_TICKET(1210),
    INVALID_ARGUMENTS(1400),
    NOT_FOUND(1410),
    SERVICE_UNAVAILABLE(1420),
    UNAUTHORIZED(1430),
    INVALID_PURCHASE(1440),
    INVALID_BROKER(1450),
    STORE_DOWN(1460),
    PROJECT_CONFIGURATION(1470),
    VERIFICATION_FAILED(1480),
    INVALID_CREDENTIALS(1490),
    /**
     * 1600 begins the bad-response subgroup, which still lies in the server error range of 1200 to
     * 1600.
     */
    BAD_RESPONSE(1600),
    UNEXPECTED_CONTENT_TYPE(1610),

    // Server internal error
    INTERNAL_SERVER_ERROR(1800),
    PARSE_ERROR(1810),

    // Response error
    DOUBLE_COMPLETION(2000),
    INVALID_OPERATION_STATE(2010),

    // Folio manifest and download error
    APP_VERSION_NOT_SUPPORTED(2200),
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),
    DOWNLOAD_VERIFICATION_FAILED(2220),
    ENTITLEMENT_VERIFICATION_FAILED(2230),
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),
    SD_FILESYSTEM_ERROR(2250),
    EXTERNAL_STORAGE_ERROR(2260),
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    // Storage error
    NO_FREE_DISK_SPACE(2400),
    FULFILLMENT_ERROR(2410),
    ENTITLEMENT_ERROR(2420),

    // Filesystem error
    INTERNAL_FILESYSTEM_EXCEPTION(2600),
    EXTRACTION_EXCEPTION(2610),
    INVALID_MD5(2620),

    // Purchase error
    PURCHASING_EXCEPTION(2800),

    /**
     * 3000 falls outside every range listed above and stands in a group of its own.
     */
    SEARCH_COLLECTION_NO_RESULTS(3000);

    /**
     * The numeric code is stored but has no accessor, so toString and the exception messages show
     * the name, not the number.
     */
    private final int _code;

    ViewerExceptionCode(final int code) {
        _code = code;
    }

}
