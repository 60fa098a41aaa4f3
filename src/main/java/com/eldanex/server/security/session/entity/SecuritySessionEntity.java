/*
 * Wraps a SecuritySession as a TeamsEntity, and its entity id comes from the numeric _id field.
 * The remaining private fields hold session details such as login name, host and ping time, but
 * this class neither sets nor reads them.
 */
package com.eldanex.server.security.session.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Date;

public class SecuritySessionEntity implements TeamsEntity {

    private SecuritySession _securitySession;

    private long _id;

    private String loginName;

    private String userName;

    private String clientHost;

    private Date   loggedOn;

    private Date   timePinged;

    private String groupName;
    
    private String isWebClient;

    /**
     * protected constructor which takes in a SecuritySession object
     */
    protected SecuritySessionEntity(SecuritySession securitySession) {
        this._securitySession = securitySession;
    }
    
	protected SecuritySessionEntity() {}

    public SecuritySession getSecuritySession() {
        return _securitySession;
    }

    @Override
    public TeamsIdentifier getEntityId() {
        // Builds a new identifier on each call from _id, which neither constructor assigns.
        return new TeamsNumberIdentifier(this._id);
    }
   
}
