/*
 * Plain holder for one offer. toString, equals and hashCode all cover id, label, description,
 * isAvailable, isFree and price, but not type.
 */
package com.quaroria.jones.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Offer {

    public String id = null;
    public String type = null;
    public String label = null;
    public String description = null;
    public String price = null;
    public boolean isAvailable = false;
    public boolean isFree = false;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("label", label)
                .add("description", description)
                .add("isAvailable", isAvailable)
                .add("isFree", isFree)
                .add("price", price)
                .toString();
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj instanceof Offer) {
            Offer other = (Offer) obj;
            // type is left out, so two offers that differ only in type compare equal and hash
            // alike. Objects.equal handles null fields, and the boolean fields are compared after
            // autoboxing.
            equal = Objects.equal(id, other.id)
                    && Objects.equal(label, other.label)
                    && Objects.equal(description, other.description)
                    && Objects.equal(isAvailable, other.isAvailable)
                    && Objects.equal(isFree, other.isFree)
                    && Objects.equal(price, other.price);
        }
        return equal;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id, label, description, isAvailable, isFree, price);
    }

}
