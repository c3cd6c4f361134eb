/*
 * Holds a link's down-samples as a map from Integer to String, null until filled.
 */
package com.quaroria.jones.model.vo;

import java.util.Map;

public class DownSamplesLinkDescriptor
{
    public Map<Integer, String> downSamples = null;
}
