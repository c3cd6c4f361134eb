/*
 * Holds an article's metadata as public fields. It adds layout, format version, tiles, assets,
 * overlays, orientation, source folder and source flags to the content metadata inherited from
 * ContentDescriptor. It has no behavior; other code fills and reads the fields directly.
 */
package com.quaroria.jones.model.vo;

import com.quaroria.jones.articlemodel.Dimension;
import com.quaroria.jones.articlemodel.LayoutType;
import com.quaroria.jones.articlemodel.Overlay;
import com.quaroria.jones.articlemodel.parser.ContentStackAsset;
import com.quaroria.jones.model.Tile;
import com.quaroria.jones.model.enums.Orientation;
import com.quaroria.jones.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class ArticleDescriptor extends ContentDescriptor implements Serializable
{
    /**
     * The boxed Boolean and Integer fields start as null, so "not set" stays distinct from an
     * explicit false or zero.
     */
    public Boolean  hideFromBrowsePage	= null;
    public String 	accessState			= null;
    public Boolean	includeInHome		= null;
    public Boolean	isFitToScreen		= null;
    public Integer	pages				= null;
    public List<Tile>	tiles				= null;
    public LayoutType layoutPolicy		= null;
    public Boolean	isSmoothscrolling	= null;
    public Version	formatVersion		= null;
    public List<ContentStackAsset>	assets				= null;
    public List<Overlay>	overlays			= null;
    public Dimension dimensions		= null;
    /**
     * Unlike its neighbours, this starts as false, so an unfilled descriptor reads as not parsed.
     */
    public Boolean	isParsed			= false;
    public String	articleText			= null;
    public Orientation	orientation			= null;
    public Boolean	isLegacyFolioFormat = null;
    public File		root				= null;
    public Boolean	isMigrated			= null;
    public Boolean	isTrustedContent	= null;
    public Boolean	isServedFromPhoneGap= null;
}
