/*
 * Describes a publication: title, product ids, sharing and search flags, and its top-level
 * collections keyed by string.
 */
package com.quaroria.jones.model.vo;

import java.util.HashMap;
import java.util.List;

public class PublicationDescriptor extends EntityDescriptor
{
	public String								title			= null;
	public List<String>							productIds		= null;
	/**
	 * Starts as an empty map, unlike the other fields, so entries can be added without a null
	 * check.
	 */
	public HashMap<String, CollectionDescriptor>	topLevelContent	= new HashMap<String, CollectionDescriptor>();
	public Boolean								socialSharingEnabled = null;
	public Boolean								searchEnabled		= null;
	public Boolean								searchPreflightEnabled = null;
	public Boolean								searchProductionEnabled = null;
}
