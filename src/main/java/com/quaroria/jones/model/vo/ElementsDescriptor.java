/*
 * Holds a list of content descriptors with a separate total item count; both start null.
 */
package com.quaroria.jones.model.vo;

import java.util.List;

public class ElementsDescriptor extends EntityDescriptor
{
    public Integer                     totalNumberOfItems = null;
    public List<ContentDescriptor> elements           = null;
}
