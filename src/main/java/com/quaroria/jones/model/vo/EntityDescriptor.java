/*
 * Base fields shared by the entity descriptors: shell flag, self href, id, name, version string,
 * published, created and modified dates, publication id, URL, sort value and named links. All
 * reference fields start null; isSideloaded is a primitive and starts false.
 */
package com.quaroria.jones.model.vo;

import java.util.Date;
import java.util.Map;

public abstract class EntityDescriptor
{
	public Boolean					isShell			= null;
	public String					selfHref		= null;
	public String					entityId		= null;
	public String					name			= null;
	public String					version			= null;
	public Date						published		= null;
	public Date						created			= null;
	public Date						modified		= null;
	public String					publicationId	= null;
	public String					url				= null;
	public String					sortValue		= null;

	public Map<String, LinkDescriptor>	links			= null;

	// special field for sideloaded articles
	public boolean					isSideloaded	= false;
}
