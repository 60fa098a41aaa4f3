/*
 * Server-side entity holding an OtmmNotificationMessage and its NotificationMessageIdentifier; the
 * identifier can be read and written only by subclasses and by classes in the same package.
 */
package com.eldanex.server.notifications.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.NotificationMessageIdentifier;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class OtmmNotificationMessageEntity 
    implements TeamsEntity, Serializable
{
    /*
     * The notification message id
     */
    private NotificationMessageIdentifier _notificationMessageId;
    
    private OtmmNotificationMessage _otmmNotificationMessage;

    /**
     * Returns null whatever is stored; the message key is held in the
     * NotificationMessageIdentifier field, which is not a TeamsIdentifier, so code reading the
     * TeamsEntity id gets no key from this class.
     */
    @Override
    public TeamsIdentifier getEntityId() {
        return null;
    }

    protected void setNotificationMessageId(NotificationMessageIdentifier notificationMessageId) {
        _notificationMessageId = notificationMessageId;
    }

    protected NotificationMessageIdentifier getNotificationMessageId() {
        return _notificationMessageId;
    }

    public void setOtmmNotificationMessage(OtmmNotificationMessage otmmNotificationMessage) {
        _otmmNotificationMessage = otmmNotificationMessage;
    }

    public OtmmNotificationMessage getOtmmNotificationMessage() {
        return _otmmNotificationMessage;
    }
}
