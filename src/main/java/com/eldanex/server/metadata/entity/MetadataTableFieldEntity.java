package com.eldanex.server.metadata.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.server.common.entity.TeamsEntity;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Wraps the MetadataTableField bean as a persistable entity.
 */
public class MetadataTableFieldEntity extends MetadataFieldEntity 
	implements TeamsEntity {

    // ****************************************************
    // ****************************************************

    public Object clone() 
	{ 
	    // Shallow copy from MetadataFieldEntity; the wrapped field is shared with the clone.
	    return super.clone();
	} 

    // ****************************************************
    // ****************************************************
    /**
     * Getter for the teams identifier
     * @return TeamsIdentifier
     */
	public TeamsIdentifier getEntityId(){
		return super.getMetadataField().getId();
	}    
    /**
     * Getter for the wrapped table field, carrying this entity's table sequence
     * @return MetadataTableField bean
     */
	public MetadataTableField getMetadataTableField(){
		// Each read writes this entity's table sequence onto the shared bean, so the bean always
		// reports the current _metaTableSeq. It throws ClassCastException or NullPointerException
		// if the field is not a MetadataTableField or is null.
		MetadataTableField field = (MetadataTableField) super.getMetadataField();
		field.setMetaTableSeq(_metaTableSeq);
		return field;
	}    

    // ****************************************************
    // ****************************************************

    /**
     * _metadataField setter
     * @param field MetadataTableField bean
     */
	public void setMetadataTableField(MetadataTableField field){
		// Sets the id before delegating; the superclass's own _id is never set here, so the id it
		// would apply is null.
		if( _id != null ){
			field.setId(new TeamsIdentifier(_id));
		}	
		
		super.setMetadataField(field);
	}
	
    // ****************************************************
    // ****************************************************

    /**
     * _MetadataTableField getter
     * @return _metadataField bean
     */
	public MetadataField getMetadataField(){
		// Routed through getMetadataTableField so any caller of the base getter also gets the
		// sequence written onto the bean.
		return getMetadataTableField();
	}

    // ****************************************************
    // ****************************************************

    /**
     * _MetadataField setter
     * @param field MetadataField bean
     */
	public void setMetadataField(MetadataField field){
		// A plain MetadataField is copied into a new MetadataTableField, so later changes to the
		// original are not seen here.
		if( !(field instanceof MetadataTableField) ){
			
			//convert this basic field to a metadata table field
			
			MetadataTableField tableField = new MetadataTableField(field.getId(),field.getName());
			
            try
            {
                // Copies the bean properties that both types share; a reflection failure becomes
                // an unchecked IllegalStateException carrying the original cause.
                PropertyUtils.copyProperties(tableField,field);
            }
            catch (IllegalAccessException e)
            {
                String msg = new StringBuffer("IllegalAccessException:")
                		.append(e).toString();
                IllegalStateException ie = new IllegalStateException(msg); 
                ie.initCause(e);
                throw ie;
            }
            catch(InvocationTargetException e)
            {
                String msg = new StringBuffer("InvocationTargetException:")
        				.append(e).toString();
                IllegalStateException ie = new IllegalStateException(msg); 
                ie.initCause(e);
                throw ie;
            }
            catch(NoSuchMethodException e)
            {
                String msg = new StringBuffer("NoSuchMethodException:")
        				.append(e).toString();
                IllegalStateException ie = new IllegalStateException(msg); 
                ie.initCause(e);
                throw ie;
            }
			this.setMetadataTableField(tableField);
			
		}else{
			//already a table field, use it directly
			this.setMetadataTableField((MetadataTableField)field);
		}

	}
	
    // ****************************************************
    // ****************************************************
	/**
	 * Getter for the teams identifier string
	 * @return teams identifier string
	 */
	protected String getId(){
	
		return _id;

	}
	
    // ****************************************************
    // ****************************************************
	/**
	 * Setter for the string representing the teams identifier
	 * @param id teams identifier string
	 */
	public void setId(String id){
	
		_id = id ;
		
		// Sets the id on the wrapped field only; this class's _id hides the superclass's, and the
		// superclass's _id stays unset.
		if( super.getMetadataField() != null ){
			super.getMetadataField().setId(new TeamsIdentifier(id));
		}	

	}
    // ****************************************************
    // ****************************************************
    /**
     * Getter for the parent table identifier
     */
    public TeamsIdentifier getParentTableId()   
    {
        return _parentTableId;
    }
    
    // ****************************************************
    // ****************************************************
    /**
     * Setter for the parent table identifier
     */
    public void setParentTableId(TeamsIdentifier identifier)   
    {
        this._parentTableId = identifier;
    }
    
    // ****************************************************
    // ****************************************************
    /**
     * Getter for metaTableSeq
     */
    public Integer getMetaTableSeq()
    {
        return _metaTableSeq;
    }
    // ****************************************************
    // ****************************************************
    /**
     * Setter for metaTableSeq
     */
    public void setMetaTableSeq(Integer tableSeq)
    {
        this._metaTableSeq = tableSeq;
    }
    // ****************************************************
    // ****************************************************
	// Private Fields

    private String _id;    
    //identifier of the parent metadata table
    private TeamsIdentifier _parentTableId; 
    /**
     * Copied onto the wrapped bean each time it is read, not when it is set.
     */
    private Integer _metaTableSeq;  
	
}
