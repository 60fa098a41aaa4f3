/*
 * Holds a SecuritySession so it can be handled as a TeamsEntity, and returns its numeric database
 * id as a TeamsNumberIdentifier. The second constructor and the private column fields are for
 * Hibernate; no shown code reads or writes those fields.
 */
package com.eldanex.server.security.session.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Date;

/**
 * The SecuritySessionEntity entity class is the entity class that represents an EldanexTeams client session.
 */
public class SecuritySessionEntity implements TeamsEntity
{
    private SecuritySession _securitySession;
    private long _id;

    /* Required by hibernate */
    private String loginName;
    private String userName;
    private String clientHost;
    private Date loggedOn;
    private Date timePinged;
    private String groupName;
    private String isWebClient;

    protected SecuritySessionEntity(SecuritySession securitySession)
    {
        _securitySession = securitySession;
    }

    /* Required by hibernate */
    protected SecuritySessionEntity()
    {
    }

    public SecuritySession getSecuritySession()
    {
        return _securitySession;
    }
    
    @Override
	public TeamsIdentifier getEntityId()
    {
    	// Each call wraps _id in a new identifier. Neither constructor assigns _id, so it keeps
    	// whatever the persistence layer writes into it, or 0.
    	return new TeamsNumberIdentifier(_id);
    }
}
