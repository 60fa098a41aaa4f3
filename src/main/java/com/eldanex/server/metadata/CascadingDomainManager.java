/*
 * Declares a pluggable lookup that takes a string key-value configuration and, for a given
 * cascading group, maps field values to their cascading domain values.
 */
package com.eldanex.server.metadata;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.server.common.plugin.ServerPluginResources;

import java.util.Map;

/**
 * An interface for understanding cascading domains.
 * 
 */
public interface CascadingDomainManager
{
    void initialize(Map<String, String> configuration)
        throws BaseTeamsException;
    
    /**
     * Map keys are plain Objects, so lookups must use the field value's own type and equality.
     */
    Map<Object, CascadingDomainValue> retrieveFieldValueToCascadingDomainValueMap(CascadingGroup cascadingGroup, ServerPluginResources context)
        throws BaseTeamsException;
}
