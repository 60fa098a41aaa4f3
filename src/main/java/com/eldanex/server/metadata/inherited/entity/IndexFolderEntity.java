/*
 * Holds one pairing of an asset identifier with a field-map identifier, plus an inheritance-type
 * string, and compares and hashes instances by all three values. Instances are serializable. The
 * enum setter only ever stores "all" or "one". The string setter stores whatever text it is given.
 */
package com.eldanex.server.metadata.inherited.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataField;

import java.io.Serializable;

public class IndexFolderEntity implements Serializable
{
	private TeamsIdentifier assetId;
	private TeamsIdentifier fieldMapId;
	private String inheritanceType;
	
	public IndexFolderEntity()
	{
		
	}
	
	/**
	 * Unlike the identifier constructor, this one leaves inheritanceType null until a setter runs.
	 * Both strings go straight into new TeamsIdentifier objects.
	 */
	public IndexFolderEntity(String assetId, String fieldMapId)
	{
		this.fieldMapId = new TeamsIdentifier(fieldMapId);
		this.assetId = new TeamsIdentifier(assetId);
	}
	
	/**
	 * Defaults inheritanceType to "all". This matches what setInheritanceType(ALL_LEVELS) would
	 * store.
	 */
	public IndexFolderEntity(TeamsIdentifier assetId, TeamsIdentifier fieldMapId)
	{
		this.assetId = assetId;
		this.fieldMapId=fieldMapId;
		inheritanceType = new String("all");
	}
	
	public TeamsIdentifier getAssetId() {
		return assetId;
	}
	public void setAssetId(TeamsIdentifier assetId) {
		this.assetId = assetId;
	}
	
	public TeamsIdentifier getFieldMapId() {
		return fieldMapId;
	}
	public void setFieldMapId(TeamsIdentifier fieldMapId) {
		this.fieldMapId = fieldMapId;
	}
	public void setInheritanceType(String allOrOne)
	{
		inheritanceType = allOrOne;
	}
	
	public String getInheritanceType()
	{
		return inheritanceType;
	}
	
	/**
	 * Anything other than ALL_LEVELS, including null, stores "one". For example, ONE_LEVEL gives
	 * "one".
	 */
	public void setInheritanceType(InheritedMetadataField.InheritanceType allOrOne)
	{
		if(allOrOne == InheritedMetadataField.InheritanceType.ALL_LEVELS)
			inheritanceType = new String("all");
		else
			inheritanceType = new String("one");
	}
	
	/**
	 * Equality uses inheritanceType, assetId and fieldMapId. A null type or
	 * asset makes the result false, even when compared with itself.
	 */
	@Override
    public boolean equals(Object object) {
        boolean result;
        if ( (object == null) || (object.getClass() != this.getClass())) {
            result = false;
        }
        else {
        	IndexFolderEntity indexfolderentity = (IndexFolderEntity)object;
            if ( (this.inheritanceType != null) &&
                this.inheritanceType.equals(indexfolderentity.getInheritanceType())
                && this.assetId != null && this.assetId.equals(indexfolderentity.getAssetId())
                && (this.fieldMapId == null ? indexfolderentity.getFieldMapId() == null
                    : this.fieldMapId.equals(indexfolderentity.getFieldMapId())))
            {
                result = true;
            }
            else {
                result = false;
            }
 
        }
        return result;
    }
 
	/**
	 * Hashes the same fields that equals compares, so equal objects hash alike.
	 */
	@Override
    public int hashCode() {
        int prime = 31;
 
        int result = 1;
 
        // String.hashCode depends only on content, so "all" built with new String hashes the same
        // as any other "all". With all fields null the result is ((1*31+0)*31+0)*31+0 = 29791.
        result = prime * result + ((inheritanceType == null) ? 0 : inheritanceType.hashCode());
        result = prime * result + ((assetId == null) ? 0 : assetId.hashCode());
        result = prime * result + ((fieldMapId == null) ? 0 : fieldMapId.hashCode());
 
        return result;
    }
}
