/*
 * Adds the editorial and advertising metadata shared by content items to EntityDescriptor. It
 * covers titles, abstracts, keywords, product ids, department, category, author, ad details,
 * importance, share URL, sort value and availability date, all starting null.
 */
package com.quaroria.jones.model.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ContentDescriptor extends EntityDescriptor
{
	public String				title			= null;
	public String				shortTitle		= null;
	public String				longAbstract	= null;
	public String				shortAbstract	= null;
	public ArrayList<String>	keywords		= null;
	public List<String>			productIds		= null;
	public String				department		= null;
	public String				category		= null;
	public String				author			= null;
	public String				authorUrl		= null;
	public Boolean				isAd			= null;
	public String				adType			= null;
	public String				adCategory		= null;
	public String				advertiser		= null;
	public String    			importance		= null;
	public String    			socialShareUrl	= null;
	/**
	 * This sortValue hides the EntityDescriptor field of the same name. Code that reads through an
	 * EntityDescriptor reference sees the other, separate field.
	 */
	public String               sortValue       = null;
    public Date    	            availabilityDate= null;
}
