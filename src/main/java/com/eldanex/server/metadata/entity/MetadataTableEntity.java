package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * This class represents the MetadataTable entity on the server side.
 * It wraps the MetadataTable bean.
 */
public final class MetadataTableEntity implements TeamsEntity, Cloneable {

    // ****************************************************
    // ****************************************************
    /**
     * Getter for the teams identifier
     * @return TeamsIdentifier
     */
	public TeamsIdentifier getEntityId(){
		return _table.getId();
	}

    // ****************************************************
    // ****************************************************
	/**
	 * _table getter
	 * @return _table bean
	 */
	public MetadataTable getTable()
	{
		return _table;
	}
	
    // ****************************************************
    // ****************************************************

    public Object clone() 
	{ 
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
	 * Setter for the string representing the teams identifier
	 * @param id teams identifier string
	 */
	public void setId(String id)
	{
		// Trimmed for storage; the table receives the untrimmed id here, and the trimmed one only
		// if setTable is called later. A null id throws.
		_id = id.trim();
			
		if( _table != null ){
			_table.setId(new TeamsIdentifier(id));
		}
		
	}

	// ****************************************************
    // ****************************************************
	/**
	 * Getter string representing the teams identifier
	 * @return teams identifier string
	 */
	private String getId()
	{
		return _id;
	}
    // ****************************************************
    // ****************************************************
	/**
	 * _table setter
	 * @param table MetadataTable bean
	 */
	public void setTable(MetadataTable table)
	{
		_table = table;
		
		// An id set earlier replaces the id on the incoming table; a null table with an id set
		// throws.
		if( _id != null ){
			_table.setId(new TeamsIdentifier(_id));
		}
	}

	
    // ****************************************************
    // ****************************************************
	// Private Fields
	
	private MetadataTable _table;
	private String _id;
	
}
