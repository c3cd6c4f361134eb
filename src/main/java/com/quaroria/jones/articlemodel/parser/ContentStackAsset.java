/*
 * Plain holder of three asset renditions: thumbnail, scrubber and content.
 */
package com.quaroria.jones.articlemodel.parser;

public class ContentStackAsset {
    
    public AssetRendition thumbnail;
    public AssetRendition scrubber;
    public AssetRendition content;
}
