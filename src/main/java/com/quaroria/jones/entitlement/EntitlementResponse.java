/*
 * Device ticket and associated devices shared by entitlement-style responses; the list starts
 * empty.
 */
package com.quaroria.jones.entitlement;

import java.util.ArrayList;
import java.util.List;

public class EntitlementResponse {
    public String deviceTicket = null;
    public List<AssociatedDevice> associatedDevices = new ArrayList<AssociatedDevice>();

    public static class AssociatedDevice {
        public String id = null;
        public String authToken = null;
    }
}
