/*
 * Persistent link between one lightbox and one asset, identified by the pair of lightbox id and
 * asset id. equals and hashCode both use that pair, so two instances naming the same pair compare
 * equal and hash alike.
 */
package com.eldanex.server.lightbox.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
* Lightbox element
*
*/
public class LightboxElementEntity implements TeamsEntity, Serializable {

    private TeamsNumberIdentifier _lboxId;
    private AssetIdentifier _elementId;    
    
    /**
     * Set lightbox id
     *
     */
    public void setLboxId(TeamsNumberIdentifier lboxId) {
        this._lboxId = lboxId;
    }

    /**
     * Get lightbox id
     *
     */
    public TeamsNumberIdentifier getLboxId() {
        return _lboxId;
    }

    /**
     * Set Asset id
     *
     */
    public void setElementId(AssetIdentifier elementId) {
        this._elementId = elementId;
    }

    /**
     * Get Asset id
     *
     */
    public AssetIdentifier getElementId() {
        return _elementId;
    }

    /**
     * Returns null because the entity holds no single identifier, only the two ids stored above.
     */
    public TeamsIdentifier getEntityId() {
        return null;
    }

    public boolean equals(Object object) {
        boolean result = false;
        // The classes must match exactly, so a subclass instance never equals this one. Both ids
        // on this side must also be non-null for a match.
        if (object != null && object.getClass() == this.getClass()) {
            LightboxElementEntity lightboxelemententity = (LightboxElementEntity)object;
            if (this._elementId != null
                && this._elementId.equals(lightboxelemententity.getElementId())
                && this._lboxId != null
                && this._lboxId.equals(lightboxelemententity.getLboxId()))
                result = true;
        } else {
            result = false;
        } 
        return result;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null ids count as 0. For example, a lightbox id hashing to 2 and an asset id hashing to
        // 3 give 31*(31*1+2)+3 = 1026.
        result = prime * result
                + ((_lboxId == null) ? 0 : _lboxId.hashCode());
        result = prime
                * result
                + ((_elementId == null) ? 0 : _elementId.hashCode());
        return result;
    }
}
