/*
 * Two orientations whose toString returns the capitalized label given to each constant, such as
 * "Landscape".
 */
package com.quaroria.jones.model.enums;

public enum Orientation {
    PORTRAIT("Portrait"), LANDSCAPE("Landscape");

    String _orientation;

    private Orientation(String val){
        _orientation = val;
    }

    // String representation of the enum
    @Override
    public String toString() {
        return _orientation;
    }
}
