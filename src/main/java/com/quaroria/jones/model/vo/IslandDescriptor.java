/*
 * Placement of one island: top and left integers and a card type string, each null until set.
 */
package com.quaroria.jones.model.vo;

public class IslandDescriptor
{
	public Integer	top			= null;
	public Integer	left		= null;
	public String	cardType	= null;
}
