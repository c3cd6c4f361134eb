/*
 * Serializes a shared resource by its selfHref alone, after a long marker; every other inherited
 * field is left out of the stream.
 */
package com.quaroria.jones.model.vo;

import java.io.IOException;
import java.io.Serializable;

public class SharedResourceDescriptor extends EntityDescriptor implements Serializable
{
	private static final long serialVersionUID = 1L;

    public SharedResourceDescriptor()
    {
        super();
    }

    private void writeObject( java.io.ObjectOutputStream out ) throws IOException
    {
        out.writeLong( serialVersionUID );
        out.writeObject( selfHref );
    }

    /**
     * The marker is dropped unchecked and only selfHref is restored. EntityDescriptor is not
     * Serializable, so its no-arg constructor and initializers run on deserialization, leaving the
     * other fields null and isSideloaded false.
     */
    private void readObject( java.io.ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        in.readLong();
        selfHref = (String) in.readObject();
    }
}
