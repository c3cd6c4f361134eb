/*
 * Result of a direct sign-in; the defaults (-1, null) remain when nothing set them.
 */
package com.quaroria.jones.entitlement;

public class DirectEntitlementResponse {
    public int httpResponseCode = -1;
    public String token = null;
    public String errorCode = null;
}
