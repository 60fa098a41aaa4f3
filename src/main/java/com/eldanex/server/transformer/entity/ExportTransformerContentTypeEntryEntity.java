/*
 * Holds one pairing of a content type with a transformer id and a sequence number, and converts it
 * to and from ContentTypeTransformerDetails. Equality and hashing look only at the transformer id
 * and content type, so two entries that differ only in sequence number count as the same.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.transformer.ContentTypeTransformerDetails;

import java.io.Serializable;

public class ExportTransformerContentTypeEntryEntity implements Serializable{
    
    private String _transformerId = null;
    private String _contentType = null;
    
    private Integer _sequenceNumber = null; 
    
    public String getTransformerId()
    {
        return _transformerId;
    }

    public void setTransformerId(String transformerId)
    {
        this._transformerId = transformerId;
    }

    public String getContentType()
    {
        return _contentType;
    }

    public void setContentType(String contentType)
    {
        this._contentType = contentType;
    }

    public Integer getSequenceNumber()
    {
        return _sequenceNumber;
    }

    public void setSequenceNumber(Integer sequenceNumber)
    {
        this._sequenceNumber = sequenceNumber;
    }
    
    public ContentTypeTransformerDetails getContentTypeTransformerDetails()
    {
        // Builds a fresh details object from the current fields on every call, so editing the
        // returned object does not write back here.
        return new ContentTypeTransformerDetails(_contentType, _transformerId, _sequenceNumber);
    }
    
    public void setContentTypeTransformerDetails(ContentTypeTransformerDetails details)
    {
        // A null argument leaves all three fields as they were instead of clearing them.
        if(details == null)
            return;
        
        this._contentType = details.getContentType();
        this._transformerId = details.getTransformerId();
        this._sequenceNumber = details.getSequenceNumber();
    }
    
    public boolean equals(Object object) 
    {
        boolean result = false;
        // Exact class comparison means an instance of a subclass is never equal to this one.
        if ( (object == null) || (object.getClass() != this.getClass()) )
        {
            result = false;
        }
        else 
        {
        	 ExportTransformerContentTypeEntryEntity et = (ExportTransformerContentTypeEntryEntity)object;
             // True only when this entry's transformer id and content type are both non-null and
             // equal the other's; the sequence number is not compared.
             if( (this._transformerId != null) && 
                 (this._transformerId.equals(et.getTransformerId())) &&
                 (this._contentType != null) && 
                 (this._contentType.equals(et.getContentType()))
                 )
            {
                result = true;
            }
        }
        return result;
    }
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal entries hash alike; with both fields null
        // the result is 31 * (31 * 1 + 0) + 0 = 961.
        result = PRIME * result + ((_transformerId == null) ? 0 : _transformerId.hashCode());
        result = PRIME * result + ((_contentType == null) ? 0 : _contentType.hashCode());
        return result;

    } 
    
}
