/*
 * Entitlement response that adds a list of offers, which starts empty.
 */
package com.quaroria.jones.entitlement;

import java.util.ArrayList;
import java.util.List;

public class OffersResponse extends EntitlementResponse {
    public List<Offer> offers = new ArrayList<Offer>();
}
