package com.eldanex.server.user.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.ParticipantData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Persistent storage object that will contain the ParticipantData fields
 */
public class ParticipantDataEntity implements TeamsEntity
{
    private static final Log log = LogFactory.getLog(ParticipantDataEntity.class);

    private ParticipantData _data;

    private String _id;

    /**
     * Initializes the participant entity data object using the attributes from
     * the ParticipantData object passed in.
     * 
     * @param data the ParticipantData object that will have its fields used for
     *            initalization.
     */
    public ParticipantDataEntity(ParticipantData data)
    {
        log.debug("ParticipantDataEntity");
        _data = data;
        if (_data != null)
        {
            // The id is captured once; a later setParticipantData does not update it.
            _id = _data.getTeamsUserId();
        }
    }

    /**
     * Creates an entity holding an empty ParticipantData object
     */
    public ParticipantDataEntity()
    {
        // Used when the entity is loaded without data, so getParticipantData never returns null
        // for an entity built this way.
        _data = new ParticipantData();
    }

    /**
     * @return the ParticipantData object held by this entity.
     */
    public ParticipantData getParticipantData()
    {
        return _data;
    }

    public void setParticipantData(ParticipantData data)
    {
        _data = data;
    }

    protected String getId()
    {
        return _id;
    }

    @Override
    public TeamsIdentifier getEntityId()
    {
        return null;
    }
}
