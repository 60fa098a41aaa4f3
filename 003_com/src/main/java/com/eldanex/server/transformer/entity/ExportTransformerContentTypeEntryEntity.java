/*
 * Serializable bean that links a transformer id to one content type and a sequence number. The
 * list query in TransformerInstanceStorageManager joins it on transformerId and keeps only
 * instances whose transformer has a content type in the requested list.
 */
package com.eldanex.server.transformer.entity;

import java.io.Serializable;

public class ExportTransformerContentTypeEntryEntity implements Serializable {

    private String  _transformerId = null;
    private String  _contentType   = null;
    private Integer _sequenceNumber   = null;
    
    public ExportTransformerContentTypeEntryEntity() {
        super();
    }

    public String getTransformerId() {
        return _transformerId;
    }
    public void setTransformerId(String _transformerId) {
        this._transformerId = _transformerId;
    }
    public String getContentType() {
        return _contentType;
    }
    public void setContentType(String contentType) {
        this._contentType = contentType;
    }

    public Integer getSequenceNumber() {
        return _sequenceNumber;
    }

    public void setSequenceNumber(Integer number) {
        _sequenceNumber = number;
    }
    
    
}
