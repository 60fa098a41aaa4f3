package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Set;

/**
 * Wraps the MetadataModel bean as a persistable entity.
 */
public final class MetadataModelEntity implements TeamsEntity, Cloneable {

    // ****************************************************
    // ****************************************************
    //Getter for the inner object to be referenced where needed
    public MetadataModel getModel()
	{
		return _model;
	}

    // ****************************************************
    // ****************************************************

    public Object clone() 
	{ 
	    try 
		{ 
            // Shallow copy: the model and the category id set are shared with the clone.
            return super.clone(); 
	    } 
	    catch(CloneNotSupportedException e) 
		{  
            e.printStackTrace();
	        return null;
	    } 
	} 

    // ****************************************************
    // ****************************************************
    /**
     * Getter for the teams identifier
     * @return TeamsIdentifier
     */
	public TeamsIdentifier getEntityId(){
		return _model.getId();
	}    
    
    // ****************************************************
    // ****************************************************

	/**
	 * _model setter
	 * @param _model MetadataModel bean
	 */
	public void setModel(MetadataModel _model)
	{
		// Applies an id set earlier to the incoming model; a null model with a non-null id throws.
		this._model = _model;
		
		if( _id != null ){
			_model.setId(new TeamsIdentifier(_id));
		}
	}
	
	// ****************************************************
    // ****************************************************
	/**
	 * Getter for the set of category ids
	 * @return category id set
	 */
	public Set getCategoryIdSet()
	{
		return _categoryIdSet;
	}

	/**
	 * Setter for the set of category ids
	 * @param categoryIdSet category id set
	 */
	public void setCategoryIdSet(Set categoryIdSet)
	{
		_categoryIdSet = categoryIdSet;
	}

    // ****************************************************
    // ****************************************************
	/**
	 * Setter for the string representing the teams identifier
	 * @param id teams identifier string
	 */
	public void setId(String id)
	{
		// _id is stored trimmed, but the model gets the untrimmed id here, while setModel later
		// applies the trimmed one.
		_id = id.trim();
			
		if( _model != null ){
			_model.setId(new TeamsIdentifier(id));
		}
	}


	
	// ****************************************************
    // ****************************************************
	/**
	 * Getter for the string representing the teams identifier
	 * @return teams identifier string
	 */
	protected String getId()
	{
		return _id;
	}
    // ****************************************************
    // ****************************************************
	// Private Fields
	private MetadataModel _model;
	
	private Set _categoryIdSet;


	private String _id;

}
