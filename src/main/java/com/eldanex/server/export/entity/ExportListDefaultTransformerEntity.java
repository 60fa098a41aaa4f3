package com.eldanex.server.export.entity;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An entity class to hold the default transformer 
 * for each export list element lookup transformer.
 * This is dependent on the file type.
 */
public class ExportListDefaultTransformerEntity implements Serializable
{

	private Long _exportListId = null;
	private String _transformerId = null;
	private String _assetContentType = null;
	private String _transformerArgs = null;
	
   public Long getExportListId() 
   {
   	return _exportListId;
   }
   public void setExportListId(Long exportListId) 
   {
   	_exportListId = exportListId;
   }
   public String getTransformerId() 
   {
   	return _transformerId;
   }
   public void setTransformerId(String transformerId) 
   {
   	_transformerId = transformerId;
   }
   public String getAssetContentType() 
   {
   	return _assetContentType;
   }
   public void setAssetContentType(String assetContentType) 
   {
   	_assetContentType = assetContentType;
   }
   public String getTransformerArgs()
   {
      return _transformerArgs;
   }
   public void setTransformerArgs(String transformerArgs)
   {
      _transformerArgs = transformerArgs;
   }
   
   /**
    * Compares two objects for equality
    *
    * @param obj the object to compare with
    * @return true if the input object is of the same type and the export list id,
    *         asset content type and transformer id are equal.
    */
   @Override
   public boolean equals(Object obj) {
       // instanceof also accepts subclasses, so equality may not be symmetric if a subclass
       // overrides equals.
       if (obj == null || (! (obj instanceof ExportListDefaultTransformerEntity))) {
           return false;
       }
       ExportListDefaultTransformerEntity ent = (ExportListDefaultTransformerEntity) obj;
       // _transformerArgs is left out on purpose of this key, so two rows differing only in
       // arguments count as equal.
       return new EqualsBuilder()
               .append(_exportListId, ent._exportListId)
               .append(_assetContentType, ent._assetContentType)
               .append(_transformerId, ent._transformerId)
               .isEquals();
   }

   /**
    * Creates a hashcode for this object
    */
   @Override
   public int hashCode() {
       // Uses the same three fields as equals so equal objects give equal hash codes.
       return new HashCodeBuilder()
           .append(_exportListId)
           .append(_assetContentType)
           .append(_transformerId)
           .toHashCode();
   }

}
