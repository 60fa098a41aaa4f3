/*
 * Wraps an Announcement and its identifier so it can be handled as a TeamsEntity; getId and
 * getEntityId both return the same stored identifier.
 */
package com.eldanex.server.system.entity;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.system.Announcement;

public class AnnouncementEntity implements TeamsEntity
{
    private TeamsNumberIdentifier _id;
    private Announcement _announcement;

    protected AnnouncementEntity()
    {
    }

    public AnnouncementEntity(Announcement announcement)
    {
        _announcement = announcement;
        // The identifier is copied once here, and setAnnouncement does not update it, so the two
        // can drift apart unless setId is also called.
        _id = announcement.getId();
    }

    public TeamsNumberIdentifier getId()
    {
        return _id;
    }

    @Override
    public TeamsNumberIdentifier getEntityId()
    {
        return _id;
    }

    public void setId(TeamsNumberIdentifier id)
    {
        _id = id;
    }

    public Announcement getAnnouncement()
    {
        return _announcement;
    }

    public void setAnnouncement(Announcement announcement)
    {
        _announcement = announcement;
    }
}
