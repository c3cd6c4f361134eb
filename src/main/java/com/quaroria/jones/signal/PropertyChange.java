/*
 * Holds one property change, fixed when built, and builds the one-element lists that list signals
 * carry. T is used only to type those lists; nothing of type T is stored.
 */
package com.quaroria.jones.signal;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells of a change to one property of a target object; T names the kind of object whose signal
 * carries the change. The origin is whatever the changer passes along to say where the change came
 * from (a caller, a scroll descriptor...), or null.
 */
public class PropertyChange<T> {

    private final Object _target;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;
    /**
     * Null when the changer gave no origin, as with the four-argument createList.
     */
    private final Object _origin;

    public PropertyChange(Object target, String propertyName, Object oldValue, Object newValue, Object origin) {
        _target = target;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
        _origin = origin;
    }

    /** A list holding the single change, as the list signals dispatch it. */
    public static <T> List<PropertyChange<T>> createList(Object target, String propertyName, Object oldValue, Object newValue) {
        // Leaves the origin null.
        return createList(target, propertyName, oldValue, newValue, null);
    }

    /**
     * Returns a fresh ArrayList on each call, so a handler that changes its list leaves every
     * other dispatch untouched.
     */
    public static <T> List<PropertyChange<T>> createList(Object target, String propertyName, Object oldValue, Object newValue, Object origin) {
        // A capacity of 1 matches the single element added.
        final List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>(1);
        list.add(new PropertyChange<T>(target, propertyName, oldValue, newValue, origin));
        return list;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    public Object getOrigin() {
        return _origin;
    }
}
