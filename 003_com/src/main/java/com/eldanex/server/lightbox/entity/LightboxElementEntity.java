/*
 * Persistent link that pairs one lightbox ID with one asset ID, so each instance records one asset
 * held in one lightbox.
 */
package com.eldanex.server.lightbox.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * Lightbox Element hibernate entity, does not belong to any particular domain object
 */
public class LightboxElementEntity implements TeamsEntity, Serializable {
    /**
     * Lightbox owning this element; with _elementId it names a single lightbox membership.
     */
    private TeamsNumberIdentifier _lboxId;
    private AssetIdentifier _elementId;

    public void setLboxId(TeamsNumberIdentifier lboxId){
        _lboxId = lboxId;
    }

    public TeamsNumberIdentifier getLboxId(){
        return _lboxId;
    }

    public void setElementId(AssetIdentifier elementId){
        _elementId = elementId;
    }

    public AssetIdentifier getElementId(){
        return _elementId;
    }

    @Override
    public TeamsIdentifier getEntityId(){
        // Always returns null, because no TeamsIdentifier is built from the lightbox and element
        // pair.
        return null;
    }

}
