package com.eldanex.server.export.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Links an asset, by UOI id, to an export URL; both ids are held as strings.
 */
public class ExportURLAssetsEntity implements TeamsEntity, Serializable {
	
	// The logger
    private static final Log log = LogFactory.getLog(ExportURLAssetsEntity.class);
    
    /** The unique id of this object. */
    private String id = null;

    /** The UOI id of the asset. */
    private String uoiId = null;

    /** The id of the export URL. */
    private String exportURLId = null;

    // ---- INTERFACE METHODS ---------------------------------------------------------------

    /**
     * Returns the UID of this object.
     * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
     * @return the UID of this object.
     */
    @Override
    public TeamsIdentifier getEntityId() {
        // A new identifier is built on every call and wraps id even when it is still null.
        return new TeamsIdentifier(this.id);
    }

    /** Standard getter. */
    public String getId() {
        return id;
    }

    /** Standard setter. */
    public void setId(String id) {
        this.id = id;
    }

    /** Standard getter. */
    public String getUoiId() {
        return uoiId;
    }

    /** Standard setter. */
    public void setUoiId(String uoiId) {
        this.uoiId = uoiId;
    }
    
    /** Standard getter. */
    public String getExportURLId() {
        return this.exportURLId;
    }

    /** Standard setter. */
    public void setExportURLId(String exportURLId) {
        this.exportURLId = exportURLId;
    }

}
