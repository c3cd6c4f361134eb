/*
 * An immutable pair of plain strings; nothing checks or escapes either part, and both may be null.
 */
package com.quaroria.jones.utils;

/**
 * A name and a value, used for URL query parameters and request headers. Names may repeat in a
 * list (e.g. v=2&v=3).
 */
public class NameValuePair {

    private final String _name;
    private final String _value;

    public NameValuePair(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    /**
     * Raw and unescaped: a null value prints as name=null.
     */
    @Override
    public String toString() {
        return _name + "=" + _value;
    }
}
