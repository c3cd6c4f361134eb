/*
 * Error details read from an error body; httpStatus starts at -1 until the parser sets it.
 */
package com.quaroria.jones.entitlement;

public class ErrorResponse {
    public static String INVALID_PURCHASE = "INVALID_PURCHASE";
    public static String PROJECT_CONFIGURATION = "PROJECT_CONFIGURATION";

    public int httpStatus = -1;
    public String errorCode = null;
    public String errorMessage = null;
}
