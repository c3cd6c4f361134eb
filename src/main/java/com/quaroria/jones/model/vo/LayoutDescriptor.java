/*
 * Layout settings that a collection refers to: layout type, cells per line, cell aspect ratio,
 * lateral and top margins, gutter, background color, background image flag, islands and card
 * templates. All of them start null.
 */
package com.quaroria.jones.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor
{
	public String						layoutType		= null;
	public Integer						cellsPerLine	= null;
	public Float						cellAspectRatio	= null;
	public String						lateralMargin	= null;
	public String						topMargin		= null;
	public String						gutter			= null;
	public Integer						backgroundColor	= null;
	public Boolean						useBackgroundImage				= null;
	public List<IslandDescriptor>		islands			= null;
	public List<CardTemplateDescriptor>	cardTemplates	= null;
}
