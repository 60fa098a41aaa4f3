package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataFieldEditPermission;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Wraps the MetadataFieldEditPermission bean as a persistable entity.
 */
public class MetadataFieldEditPermissionEntity 
	implements TeamsEntity
{
	/**
	 * String form of the entity identifier
	 */
	private String _id;
	/**
	 * The wrapped bean's id is kept in step with _id whichever of the two setters runs first.
	 */
	private MetadataFieldEditPermission _metadataFieldEditPermission;
	
	/**
     * Getter for the teams identifier.
     * @return TeamsIdentifier of the wrapped permission
     */
    public TeamsIdentifier getEntityId()
    {
    	// Read from the wrapped bean, so this throws NullPointerException until a permission has
    	// been set.
    	return _metadataFieldEditPermission.getId();
    }
	public String getId()
	{
		return _id;
	}
	public void setId(String id)
	{
		_id = id;
		if(_metadataFieldEditPermission != null)
			_metadataFieldEditPermission.setId(new TeamsIdentifier(_id));
	}
	public MetadataFieldEditPermission getMetadataFieldEditPermission()
	{
		return _metadataFieldEditPermission;
	}
	/**
	 * If an id was set earlier, it is copied onto the new bean; a null bean together with a
	 * non-null id throws NullPointerException.
	 */
	public void setMetadataFieldEditPermission(
			MetadataFieldEditPermission metadataFieldEditPermission)
	{
		this._metadataFieldEditPermission = metadataFieldEditPermission;
		if(_id != null )
			this._metadataFieldEditPermission.setId(new TeamsIdentifier(_id));
	}
	
	
}
