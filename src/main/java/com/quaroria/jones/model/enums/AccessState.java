/*
 * Maps the three access states to and from their lowercase names; parse lowercases its input
 * first, so "Metered" gives METERED, while null or an unknown name gives null.
 */
package com.quaroria.jones.model.enums;

public enum AccessState {
    FREE, METERED, PROTECTED;

    // Parsing
    public static AccessState parse(String state) {
        if (state != null) {
            state = state.toLowerCase();

            if (state.equals("free")) {
                return FREE;
            } else if (state.equals("metered")) {
                return METERED;
            } else if (state.equals("protected")) {
                return PROTECTED;
            }
        }

        return null;
    }

    // String representation of the enum
    @Override public String toString() {
        return   this == FREE ? "free" : 
                 this == METERED ? "metered" : 
                 this == PROTECTED ? "protected" : null;
    }
}
