/*
 * Server-side entity pairing a notification identifier with the OtmmNotification it refers to, and
 * reporting that identifier as its TeamsEntity id; it is serializable and has plain,
 * unsynchronised accessors.
 */
package com.eldanex.server.notifications.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.OtmmNotification;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class OtmmNotificationEntity 
    implements TeamsEntity, Serializable
{
    /*
     * The notification id, used as the entity id
     */
    private TeamsIdentifier _id;
  
    private OtmmNotification _otmmNotification;

    /**
     * Delegates to getId, so it returns null until setId has been called.
     */
    @Override
    public TeamsIdentifier getEntityId() {
        return getId();
    }

    public TeamsIdentifier getId() {
        return _id;
    }


    public void setId(TeamsIdentifier id) {
        _id = id;
    }


    public OtmmNotification getOtmmNotification() {
        return _otmmNotification;
    }


    public void setOtmmNotification(OtmmNotification otmmNotification) {
        _otmmNotification = otmmNotification;
    }

}
