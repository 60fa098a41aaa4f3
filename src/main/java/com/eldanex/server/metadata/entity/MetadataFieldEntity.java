package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Wraps the MetadataField bean as a persistable entity.
 */
public class MetadataFieldEntity implements TeamsEntity, Cloneable {

    // ****************************************************
    // ****************************************************

    public Object clone() 
	{ 
	    // Shallow copy: the clone shares the same MetadataField instance, so changes made through
	    // either copy show in both.
	    try 
		{ 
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
		// Throws NullPointerException if no MetadataField has been set.
		return _metadataField.getId();
	}   
	
	// ****************************************************
    // ****************************************************
	/**
	 * Getter for the teams identifier string
	 * @return teams identifier string
	 */
	private String getId()
	{
		return _id;
	}
	
    // ****************************************************
    // ****************************************************
	/**
	 * Setter for the teams identifier
	 * @param id teams identifier string
	 */
	public void setId(String id)
	{
		_id = id;
		
		if( _metadataField != null ){
			_metadataField.setId(new TeamsIdentifier(id));
		}	
 	}
    // ****************************************************
    // ****************************************************

    /**
     * _metadataField getter
     * @return _metadataField bean
     */
	public MetadataField getMetadataField()
	{
		return _metadataField;
	}
	
    // ****************************************************
    // ****************************************************
	/**
	 * _metadataField setter
	 * @param field MetadataField bean
	 */
	public void setMetadataField(MetadataField field)
	{
		_metadataField = field;	
	
		// An id set earlier wins over any id already carried by the new field.
		if( _id != null ){
			_metadataField.setId(new TeamsIdentifier(_id));
		}	
	}

    // ****************************************************
    // ****************************************************
	// Private Fields
	
	private MetadataField _metadataField;
	private String _id;
	
}
