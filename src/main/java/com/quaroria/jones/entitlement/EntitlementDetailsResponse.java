/*
 * Entitlement response listing descriptors; the list starts empty rather than null.
 */
package com.quaroria.jones.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementDetailsResponse extends EntitlementResponse {
    public List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();
}
