/*
 * Wraps a Lightbox transfer object with a Long key, which is set through the protected id
 * accessors or copied from the lightbox's own id.
 */
package com.eldanex.server.lightbox.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.Lightbox;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Lihgtbox hibernate entity
 */
public class LightboxEntity implements TeamsEntity {

    private Long _id;
    private Lightbox _lightbox;    

    @Override
    public TeamsIdentifier getEntityId(){
        // While _id is unset, this wraps null.
        return new TeamsNumberIdentifier( _id );
    }

    public Lightbox getLightbox(){
            return _lightbox;
    }

    public void setLightbox( Lightbox lightbox ){
            _lightbox = lightbox;
    }

    public void copyExtendedDataFromTransferObject(){
            // Needs setLightbox first; a lightbox without an id leaves _id unchanged.
            if( _lightbox.getId() != null ){
                    _id = _lightbox.getId().asLong();
            }
    }

    protected Long getId(){
            return _id;
    }

    protected void setId( Long id ){
            _id = id;
    }

}
