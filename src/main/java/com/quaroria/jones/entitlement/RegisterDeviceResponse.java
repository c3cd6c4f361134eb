/*
 * Device id and ticket from device registration; both start null.
 */
package com.quaroria.jones.entitlement;

public class RegisterDeviceResponse {
    public String deviceId = null;
    public String deviceTicket = null;
}
