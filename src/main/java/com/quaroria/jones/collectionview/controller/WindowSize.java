/*
 * Tracks which window locations around a focus are enabled, as one boolean flag per WindowLocation
 * constant indexed by ordinal, plus a single center location. Callers seed the flags, either all
 * disabled or each constant's isEnabled default, or copy them from another instance whole or by
 * side, and then narrow them. The consume methods clear flags outside the center's slice. The
 * unconsume methods also drop flags whose computed index falls outside a min/max range, and report
 * the index span still covered through a two-element array. Methods that switch on the center need
 * it set first, because a null center makes those switches throw a NullPointerException.
 */
package com.quaroria.jones.collectionview.controller;

/**
 * state representation data structure for handling window location and consumption.
 */
public class WindowSize {
    /**
     * One slot per WindowLocation constant, indexed by ordinal(), so its length always equals
     * WindowLocation.values().length; Java starts every slot false.
     */
    private final boolean _locations[] = new boolean[WindowLocation.values().length];
    /**
     * Null until set directly or by a side copy; the switch-based methods below cannot run while
     * it is null.
     */
    private WindowLocation _centerLocation;

    /**
     * Leaves every flag false and the center null.
     */
    public WindowSize() {
        setLocationsToDisabled();
    }

    public void setCenterLocation(WindowLocation windowLocation) {
        _centerLocation = windowLocation;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public void setLocationsToDisabled() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    /**
     * Takes each flag from the constant's own isEnabled() default; the center location is not
     * touched.
     */
    public void setLocationsToInitialValues() {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    /**
     * True as soon as any one flag is set; false when every slot is clear.
     */
    public boolean containsEnabledWindowLocation() {
        for (boolean location : _locations) {
            if (location) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only NEAR_RIGHT and FAR_RIGHT are checked; IN_VIEW does not count as a side here or in the
     * left-side check.
     */
    public boolean containsEnabledRightSideWindowLocation() {
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    /**
     * Copies every flag from source but keeps this instance's center, which may then name a
     * location whose flag is off.
     */
    public void copyEnabledWindowLocations(WindowSize source) {
        for (WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = source.get(location);
        }
    }

    /**
     * Keeps only NEAR_RIGHT and FAR_RIGHT from source and clears everything else. The center
     * becomes whichever of the two is enabled and comes first in values() order, so with both
     * enabled the earlier constant wins. With neither enabled the center stays null and later
     * switch-based calls throw.
     */
    public void copyEnabledRightWindowLocations(WindowSize source) {
        _centerLocation = null;

        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_RIGHT:
                case FAR_RIGHT:
                    boolean enabled = source.get(location);
                    // The null check keeps the first enabled match rather than letting a later one
                    // overwrite it.
                    if (enabled && _centerLocation == null) {
                        _centerLocation = location;
                    }

                    _locations[location.ordinal()] = enabled;
                    break;

                default:
                    _locations[location.ordinal()] = false;
                    break;
            }
        }
    }

    /**
     * Mirror of copyEnabledRightWindowLocations for NEAR_LEFT and FAR_LEFT, with the same
     * first-enabled-wins rule for the center.
     */
    public void copyEnabledLeftWindowLocations(WindowSize source) {
        _centerLocation = null;

        for (WindowLocation location : WindowLocation.values()) {
            switch (location) {
                case NEAR_LEFT:
                case FAR_LEFT:
                    boolean enabled = source.get(location);
                    if (enabled && _centerLocation == null) {
                        _centerLocation = location;
                    }

                    _locations[location.ordinal()] = enabled;
                    break;

                default:
                    _locations[location.ordinal()] = false;
                    break;
            }
        }
    }

    /**
     * Narrows the enabled set to the slice that holds the center. A side center keeps only its own
     * flag. An IN_VIEW center keeps the vertical column as it was and clears the rest. A null
     * center fails at the switch with a NullPointerException, and any other center throws.
     */
    public void consumeVerticalSlice() {
        WindowLocation centerLocation;

        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                centerLocation = _centerLocation;
                int ordinal = centerLocation.ordinal();
                for (int i = 0; i < _locations.length; i++) {
                    if (i != ordinal) {
                        _locations[i] = false;
                    }
                }
                break;

            case IN_VIEW:
                for (int i = 0; i < _locations.length; i++) {
                    // The loop walks the array by index, so values()[i] is the constant owning
                    // slot i; reusing this local leaves _centerLocation unchanged.
                    centerLocation = WindowLocation.values()[i];

                    switch (centerLocation) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            break;

                        default:
                            _locations[i] = false;
                            break;
                    }
                }
                break;

            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Leaves at most the center's own slot set, and sets it true even if it was off before; with a
     * null center no constant matches and every flag ends false.
     */
    public void consumeCenterLocation() {
        // Valid on all types of windows/layouts
        for (int i = 0; i < _locations.length; i++) {
            _locations[i] = WindowLocation.values()[i] == _centerLocation;
        }
    }

    /**
     * Like consumeVerticalSlice, but consumedRange, which needs at least two slots, receives the
     * inclusive low..high span of indices that the surviving flags cover. For a side center only
     * its own flag survives, and the range is focusIndex..focusIndex if that flag is on, else
     * -1..-1. minIndex and maxIndex are not checked in that branch.
     */
    public void unconsumeAroundVerticalSlice(int[] consumedRange, int focusIndex, int minIndex, int maxIndex) {
        WindowLocation centerLocation;

        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                centerLocation = _centerLocation;
                int ordinal = centerLocation.ordinal();
                for (int i = 0; i < _locations.length; i++) {
                    if (i == ordinal) {
                        if (_locations[i]) {
                            consumedRange[0] = focusIndex;
                            consumedRange[1] = focusIndex;
                        } else {
                            consumedRange[0] = -1;
                            consumedRange[1] = -1;
                        }
                    } else {
                        _locations[i] = false;
                    }
                }
                break;

            case IN_VIEW:
                // The range starts as the single focus index and only widens as vertical locations
                // survive, so it stays focusIndex..focusIndex even if none survives the bounds
                // check.
                consumedRange[0] = focusIndex;
                consumedRange[1] = focusIndex;
                for (int i = 0; i < _locations.length; i++) {
                    if (_locations[i]) {
                        WindowLocation location = WindowLocation.values()[i];
                        switch (location) {
                            case IN_VIEW:
                            case NEAR_DOWN:
                            case NEAR_UP:
                            case FAR_DOWN:
                            case FAR_UP:
                                // Vertical entries are offset from the focus by their distance.
                                // For a distance of 1 and focusIndex 5 the index is 6, which stays
                                // enabled only if 6 lies within minIndex..maxIndex, and then
                                // raises consumedRange[1] to 6.
                                int index = focusIndex + location.getDistanceFromInView();
                                _locations[i] = _locations[i] && index >= minIndex && index <= maxIndex;
                                if (_locations[i]) {
                                    // The else-if is enough because the range always contains
                                    // focusIndex, so one index can't be both below the low end and
                                    // above the high end.
                                    if (index < consumedRange[0]) {
                                        consumedRange[0] = index;
                                    } else if (index > consumedRange[1]) {
                                        consumedRange[1] = index;
                                    }
                                }
                                break;

                            default:
                                _locations[i] = false;
                                break;
                        }
                    }
                }
                break;

            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Horizontal counterpart: keeps IN_VIEW and the four side constants, clears the vertical ones,
     * and measures each index relative to the center rather than to IN_VIEW, so focusIndex is the
     * index of the center itself. Any non-null center other than the five listed throws.
     */
    public void unconsumeAroundHorizontalSlice(int[] consumedRange, int focusIndex, int minIndex, int maxIndex) {
        switch (_centerLocation) {
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
            case IN_VIEW:
                consumedRange[0] = focusIndex;
                consumedRange[1] = focusIndex;
                for (int i = 0; i < _locations.length; i++) {
                    if (_locations[i]) {
                        WindowLocation location = WindowLocation.values()[i];
                        switch (location) {
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                            case IN_VIEW:
                                // With a center distance of 2, a location distance of 1 and
                                // focusIndex 10, the index is 1 + 10 - 2 = 9; the center itself
                                // always maps to focusIndex.
                                int index = location.getDistanceFromInView() + focusIndex
                                        - _centerLocation.getDistanceFromInView();
                                _locations[i] = _locations[i] && index >= minIndex && index <= maxIndex;
                                if (_locations[i]) {
                                    if (index < consumedRange[0]) {
                                        consumedRange[0] = index;
                                    } else if (index > consumedRange[1]) {
                                        consumedRange[1] = index;
                                    }
                                }
                                break;

                            default:
                                _locations[i] = false;
                                break;
                        }
                    }
                }
                break;

            default:
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }
    }

    /**
     * Turns off every flag that source has on and leaves the other flags and the center as they
     * were.
     */
    public void disableFrom(WindowSize source) {
        for (WindowLocation location : WindowLocation.values()) {
            if (source.get(location)) {
                _locations[location.ordinal()] = false;
            }
        }
    }

    /**
     * Reads one flag; a null location throws from ordinal().
     */
    public boolean get(WindowLocation location) {
        return _locations[location.ordinal()];
    }


    /**
     * Lists each constant as NAME:flag, comma-separated, followed by center: and the center or
     * null.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < _locations.length; i++) {
            builder.append(WindowLocation.values()[i]).append(":").append(_locations[i]).append(", ");
        }
        builder.append("center:").append(_centerLocation);
        return builder.toString();
    }
}
