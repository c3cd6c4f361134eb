/*
 * Extends the entitlement response with integrators keyed by property name and the recommended
 * integrator's name. The parser fills either the version 2 URL fields or baseUrl on each
 * Integrator.
 */
package com.quaroria.jones.entitlement;

import java.util.HashMap;
import java.util.Map;

public class IntegratorsResponse extends EntitlementResponse {
    public Map<String, Integrator> integrators = new HashMap<String, Integrator>();
    public String recommendedIntegrator = null;

    public static class Integrator {
        public String id = null;
        public String serviceAuthUrl = null;
        public String bundleId = null;
        public String createAccountUrl = null;
        public String forgotPasswordUrl = null;
        public String baseUrl = null;
        public String version = null;
    }
}
