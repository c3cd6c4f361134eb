package com.quaroria.jones.model.vo;

/**
 * A descriptor for resources that are listed in {@link ManifestJsonDescriptor}.
 */
public class Resource implements Comparable<Resource>
{
    /**
     * Immutable, because every field is final and set once in the constructor.
     */
    public final String href;
    public final String type;
    public final int    length;
    public final String md5;

    public Resource( final String _href, final String _type, final int _length, final String _md5 )
    {
        href = _href;
        type = _type;
        length = _length;
        md5 = _md5;
    }

    /**
     * Compares this object with the specified object by the resource length. A resource with greater size (bytes) will
     * be <i>less</i> than this one, such method applied to the resources' list returns resources ordered by size in
     * descending order. Positive return value is for null object.
     */
    @Override
    public int compareTo( Resource another )
    {
        // For example, lengths 10 and 5 give -1, lengths 5 and 5 give 0, and lengths 5 and 10 give
        // 1. A null argument also gives 1.
        if ( another != null && length >= another.length )
        {
            return ( length > another.length ) ? -1 : 0;
        }
        return 1;
    }

}
