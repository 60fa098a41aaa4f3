/*
 * Holds one search plugin configuration: a class name, a maximum hit count, a string id and a map
 * of attribute names to values. The storage manager loads the configuration through one named
 * query. It then fills the attribute map from a second query keyed by getEntityId() and caches the
 * entity under that same identifier.
 */
package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hibernate decorator class which represents a search plugin and its configuration.
 * Also has the list of attributes (names and values) required to configure
 * a search plugin.
 * 
 */
public class AssetIndexPluginEntity implements TeamsEntity
{
	private static final Log log = LogFactory.getLog( AssetIndexPluginEntity.class );

	private String	assetIndexClassname = null;
	private Long maxHits = null;
	private String id = null;

	/**
	 * Stays null until setAssetIndexPluginAttrs is called after loading.
	 */
	private Map<String, String> assetIndexPluginAttrs;
	

	public String getAssetIndexClassname()
	{
		return assetIndexClassname;
	}
	public void setAssetIndexClassname( String assetIndexClassname )
	{
		this.assetIndexClassname = assetIndexClassname;
	}

	public Long getMaxHits()
	{
		return maxHits;
	}
	public void setMaxHits( Long maxHits )
	{
		this.maxHits = maxHits;
	}

	public String getId()
	{
		return id;
	}
	public void setId( String id )
	{
		this.id = id;
	}
	/**
	 * Builds a new identifier object from the string id on each call.
	 */
	public TeamsIdentifier getEntityId()
	{
		return new TeamsIdentifier(id);
	}
	
	public Map<String, String> getAssetIndexPluginAttrs() 
	{
		return assetIndexPluginAttrs;
	}

	public void setAssetIndexPluginAttrs(
					Map<String, String> assetIndexPluginAttrs) 
	{
		this.assetIndexPluginAttrs = assetIndexPluginAttrs;
	}
}
