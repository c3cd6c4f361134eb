/*
 * Content descriptor for a banner, adding only a tap action string.
 */
package com.quaroria.jones.model.vo;

public class BannerDescriptor extends ContentDescriptor
{
    public String tapAction  = null;

}
