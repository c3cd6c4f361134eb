/*
 * Describes a card template: blueprint, size, a background color, per-side borders, margins and
 * padding, an optional image, and a metadata group of up to three text fields. The nested Border,
 * TextField, TemplateImage and MetadataGroup classes serialize through custom
 * writeObject/readObject pairs. Each writes a leading long marker and then its fields in a fixed
 * order. Each readObject discards the marker unchecked and must read the same sequence back.
 * Constructors prefill LEFT, RIGHT, TOP and BOTTOM so a lookup by side finds a value before real
 * data is set.
 */
package com.quaroria.jones.model.vo;

import com.quaroria.jones.model.CardTemplate.CardBlueprint;
import com.quaroria.jones.model.CardTemplate.GroupAlignment;
import com.quaroria.jones.model.CardTemplate.Layout;
import com.quaroria.jones.model.CardTemplate.TextAlignment;

import java.io.IOException;
import java.util.HashMap;

public class CardTemplateDescriptor extends EntityDescriptor
{
    /**
     * No initializer, so this stays null until assigned.
     */
    public CardBlueprint						blueprint;
    public Integer								width			= null;
    public Integer								height			= null;
    public Integer								backgroundColor = 16777215;
    public HashMap<Layout, Border>				borders			= new HashMap<Layout, Border>();
    public HashMap<Layout, String>				margins			= new HashMap<Layout, String>();
    public HashMap<Layout, String>				padding			= new HashMap<Layout, String>();
    public CardTemplateDescriptor.TemplateImage	image			= null;
    public MetadataGroup						metadataGroup	= new MetadataGroup();

    /**
     * Every side gets its own new Border instance, so changing one side's stroke or color leaves
     * the other three alone; margins and padding start at "0dip" per side.
     */
    public CardTemplateDescriptor()
    {
        borders.put( Layout.LEFT, new Border() );
        borders.put( Layout.RIGHT, new Border() );
        borders.put( Layout.TOP, new Border() );
        borders.put( Layout.BOTTOM, new Border() );

        margins.put( Layout.LEFT, "0dip" );
        margins.put( Layout.RIGHT, "0dip" );
        margins.put( Layout.TOP, "0dip" );
        margins.put( Layout.BOTTOM, "0dip" );

        padding.put( Layout.LEFT, "0dip" );
        padding.put( Layout.RIGHT, "0dip" );
        padding.put( Layout.TOP, "0dip" );
        padding.put( Layout.BOTTOM, "0dip" );
    }

    /**
     * Border for one side: a stroke width string starting at "0dip" and an int color starting at
     * -1.
     */
    public static class Border implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        public String				stroke	= "0dip";
        public int					color	= -1;

        /**
         * The long goes out first; readObject has to consume it before the fields or every later
         * read is shifted by one value.
         */
        private void writeObject( java.io.ObjectOutputStream out ) throws IOException
        {
            out.writeLong( serialVersionUID );
            out.writeObject( stroke );
            out.writeInt( color );
        }

        /**
         * The marker is read and dropped without comparing it, then stroke and color are read in
         * the order they were written.
         */
        private void readObject( java.io.ObjectInputStream in ) throws IOException, ClassNotFoundException
        {
            in.readLong();
            stroke	= (String) in.readObject();
            color	= in.readInt();
        }
    }

    /**
     * One text slot of a metadata group: per-side margins and padding, alignment, font face, size
     * and color, background color, leading, letter spacing and text.
     */
    public static class TextField implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        public HashMap<Layout, String>	margins			= new HashMap<Layout, String>();
        public HashMap<Layout, String>	padding			= new HashMap<Layout, String>();
        public TextAlignment	align			= TextAlignment.LEFT;
        public String			fontFace		= null;
        public String			fontSize		= "12dip";
        public int				fontColor		= -16777216;
        public int				backgroundColor	= 16777215;
        public String			leading			= "auto";
        public String			letterSpacing	= "auto";
        public String			text			= "";

        public TextField()
        {
            margins.put( Layout.LEFT, "0dip" );
            margins.put( Layout.RIGHT, "0dip" );
            margins.put( Layout.TOP, "0dip" );
            margins.put( Layout.BOTTOM, "0dip" );

            padding.put( Layout.LEFT, "0dip" );
            padding.put( Layout.RIGHT, "0dip" );
            padding.put( Layout.TOP, "0dip" );
            padding.put( Layout.BOTTOM, "0dip" );
        }

        /**
         * The write order here is the format. backgroundColor is not written, so readObject
         * restores its default value.
         */
        private void writeObject( java.io.ObjectOutputStream out ) throws IOException
        {
            out.writeLong( serialVersionUID );
            out.writeObject( margins );
            out.writeObject( padding );
            out.writeObject( align );
            out.writeObject( fontFace );
            out.writeObject( fontSize );
            out.writeInt( fontColor );
            out.writeObject( leading );
            out.writeObject( letterSpacing );
            out.writeObject( text );
        }

        /**
         * Reads mirror the write order exactly, casting each object read; a mismatch in order or
         * type surfaces as an exception during deserialization.
         */
        private void readObject( java.io.ObjectInputStream in ) throws IOException, ClassNotFoundException
        {
            in.readLong();
            // The maps come wholly from the stream, since no constructor runs here; a null written
            // for them stays null instead of getting the "0dip" defaults.
            margins			= (HashMap<Layout, String>) in.readObject();
            padding			= (HashMap<Layout, String>) in.readObject();
            align			= (TextAlignment) in.readObject();
            fontFace		= (String) in.readObject();
            fontSize		= (String) in.readObject();
            fontColor		= in.readInt();
            leading			= (String) in.readObject();
            letterSpacing	= (String) in.readObject();
            text			= (String) in.readObject();
            // Deserializing a Serializable class runs neither its constructor nor its field
            // initializers, so without this assignment backgroundColor would be 0 rather than
            // 16777215.
            backgroundColor	= 16777215;
        }
    }

    /**
     * Image area of a card: margins, an aspect ratio starting at 0.0, background and overlay
     * colors, and a source string. Only margins get per-side defaults.
     */
    public static class TemplateImage implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        public HashMap<Layout, String>	margins			= new HashMap<Layout, String>();
        public double			aspectRatio		= 0.0;
        public int				backgroundColor	= 16777215;
        public int				overlayColor	= 16777215;
        public String			source			= null;

        public TemplateImage()
        {
            margins.put( Layout.LEFT, "0dip" );
            margins.put( Layout.RIGHT, "0dip" );
            margins.put( Layout.TOP, "0dip" );
            margins.put( Layout.BOTTOM, "0dip" );
        }

        /**
         * backgroundColor is not written, so readObject restores its default value.
         * Reads mirror this order.
         */
        private void writeObject( java.io.ObjectOutputStream out ) throws IOException
        {
            out.writeLong( serialVersionUID );
            out.writeObject( margins );
            out.writeDouble( aspectRatio );
            out.writeInt( overlayColor );
            out.writeObject( source );
        }

        /**
         * Restores margins, aspectRatio, overlayColor and source in the order writeObject stored
         * them, after dropping the marker.
         */
        private void readObject( java.io.ObjectInputStream in ) throws IOException, ClassNotFoundException
        {
            in.readLong();
            margins			= (HashMap<Layout, String>) in.readObject();
            aspectRatio		= in.readDouble();
            overlayColor	= in.readInt();
            source			= (String) in.readObject();
            // Set explicitly for the same reason as in TextField: field initializers do not run
            // during deserialization, so it would otherwise read back as 0.
            backgroundColor	= 16777215;
        }
    }

    /**
     * Groups up to three TextFields, each null until set, with per-side margins and padding, a
     * group alignment starting at TOP, and a background color.
     */
    public static class MetadataGroup implements java.io.Serializable
    {
        private static final long serialVersionUID = 1L;

        public HashMap<Layout, String>	margins				= new HashMap<Layout, String>();
        public HashMap<Layout, String>	padding				= new HashMap<Layout, String>();
        public TextField		field1				= null;
        public TextField		field2				= null;
        public TextField		field3				= null;
        public GroupAlignment	align				= GroupAlignment.TOP;
        public int				backgroundColor		= 16777215;

        public MetadataGroup()
        {
            margins.put( Layout.LEFT, "0dip" );
            margins.put( Layout.RIGHT, "0dip" );
            margins.put( Layout.TOP, "0dip" );
            margins.put( Layout.BOTTOM, "0dip" );

            padding.put( Layout.LEFT, "0dip" );
            padding.put( Layout.RIGHT, "0dip" );
            padding.put( Layout.TOP, "0dip" );
            padding.put( Layout.BOTTOM, "0dip" );
        }

        /**
         * Unlike TextField and TemplateImage, backgroundColor is written here, so a stored value
         * survives a round trip. Each non-null TextField is written through its own writeObject;
         * null fields are written as null references.
         */
        private void writeObject( java.io.ObjectOutputStream out ) throws IOException
        {
            out.writeLong( serialVersionUID );
            out.writeObject( margins );
            out.writeObject( padding );
            out.writeObject( field1 );
            out.writeObject( field2 );
            out.writeObject( field3 );
            out.writeObject( align );
            out.writeInt( backgroundColor );
        }

        /**
         * Reads in write order; field1 to field3 come back null if they were null when written,
         * and backgroundColor takes the stored value.
         */
        private void readObject( java.io.ObjectInputStream in ) throws IOException, ClassNotFoundException
        {
            in.readLong();
            margins			= (HashMap<Layout, String>) in.readObject();
            padding			= (HashMap<Layout, String>) in.readObject();
            field1			= (TextField) in.readObject();
            field2			= (TextField) in.readObject();
            field3			= (TextField) in.readObject();
            align			= (GroupAlignment) in.readObject();
            backgroundColor	= in.readInt();
        }
    }
}
