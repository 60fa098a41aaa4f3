/*
 * Pairs a string id with a ModelEditPermission bean. Whichever of setId or setModelEditPermission
 * runs second copies the id into the bean as a TeamsIdentifier, so either call order leaves the
 * two in step.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.ModelEditPermission;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Wraps the ModelEditPermission bean as a persistable entity.
 */
public class ModelEditPermissionEntity 
	implements TeamsEntity
{
	private String _id;
	private ModelEditPermission _modelEditPermission; 	
	
	/**
     * Getter for the teams identifier.
     * @return TeamsIdentifier of the wrapped permission
     */
    public TeamsIdentifier getEntityId()
    {
    	// Reads the id from the bean, not from _id, and throws NullPointerException if no bean is
    	// set.
    	return _modelEditPermission.getId();
    }
	public String getId()
	{
		return _id;
	}
	public void setId(String id)
	{
		_id = id;
		if(_modelEditPermission != null)
			_modelEditPermission.setId(new TeamsIdentifier(_id));
	}
	public ModelEditPermission getModelEditPermission()
	{
		return _modelEditPermission;
	}
	public void setModelEditPermission(ModelEditPermission modelEditPermission)
	{
		this._modelEditPermission = modelEditPermission;
		// A null permission with an id already set throws NullPointerException here.
		if(_id != null)
			this._modelEditPermission.setId(new TeamsIdentifier(_id));
	}
	
	
}
