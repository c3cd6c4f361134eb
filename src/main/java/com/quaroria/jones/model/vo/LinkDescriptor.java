package com.quaroria.jones.model.vo;

import java.util.Map;

/**
 * One link entry.
 */
public class LinkDescriptor
{
	public String					href					= null;
	public String					name					= null;
	public DownSamplesLinkDescriptor downSamplesDescriptor	= null;
	// other optional parameters are saved by name in this object
	public Map< String, Object >	otherData				= null;
}
