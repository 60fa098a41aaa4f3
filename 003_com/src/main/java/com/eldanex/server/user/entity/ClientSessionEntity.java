package com.eldanex.server.user.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.ClientSession;

import java.util.Date;

/**
 * Hibernate entity class for client session data
 */
public class ClientSessionEntity implements TeamsEntity
{
    private long sessionId;
    private String userId;
    private String loginName;
    private String userName;
    private String clientHost;
    private Date loggedOn;
    private Date timePinged;
    private String groupName;
    private String isWebClient;
    private String ssoToken;

    /**
     * Sets only the id; every other field stays null until a setter or setClientSession fills it.
     */
    public ClientSessionEntity(long sessionId)
    {
        this.sessionId = sessionId;
    }
    /**
     * Empty constructor
     */
    public ClientSessionEntity()
    {
    
    	
    }

    /**
     * @return Returns the loginName.
     */
    public String getLoginName()
    {
        return loginName;
    }
    /**
     * @param loginName The loginName to set.
     */
    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }
    /**
     * @return Returns the sessionId.
     */
    public long getSessionId()
    {
        return sessionId;
    }
    /**
     * @param sessionId The sessionId to set.
     */
    public void setSessionId(long sessionId)
    {
        this.sessionId = sessionId;
    }

    /**
     * @return Returns the userId.
     */
    public String getUserId()
    {
        return userId;
    }
    /**
     * @param userId The userId to set.
     */
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * @return Returns the userName.
     */
    public String getUserName()
    {
        return userName;
    }
    /**
     * @param userName The userName to set.
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * @return Returns the clientHost.
     */
    public String getClientHost()
    {
        return clientHost;
    }
    /**
     * @param clientHost The clientHost to set.
     */
    public void setClientHost(String clientHost)
    {
        this.clientHost = clientHost;
    }

    /**
     * @return Returns the loggedOn.
     */
    public Date getLoggedOn()
    {
        return loggedOn;
    }
    /**
     * @param loggedOn The loggedOn to set.
     */
    public void setLoggedOn(Date loggedOn)
    {
        this.loggedOn = loggedOn;
    }

    /**
     * @return Returns the timePinged.
     */
    public Date getTimePinged()
    {
        return timePinged;
    }
    /**
     * @param timePinged The timePinged to set.
     */
    public void setTimePinged(Date timePinged)
    {
        this.timePinged = timePinged;
    }

    /**
     * @return Returns the groupName.
     */
    public String getGroupName()
    {
        return groupName;
    }
    /**
     * @param groupName The groupName to set.
     */
    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    /**
     * @return Returns the isWebClient.
     */
    public String getIsWebClient()
    {
        return isWebClient;
    }
    /**
     * @param webClient The isWebClient value to set.
     */
    public void setIsWebClient(String webClient)
    {
        isWebClient = webClient;
    }

    /**
     * Builds a new ClientSession from the stored columns each time it is called; changes to the
     * result are not written back to this entity.
     */
    public ClientSession getClientSession()
    {
        // Only the exact value "Y" marks a web client; any other value, including "y", maps to
        // false. A null flag throws a NullPointerException here, so the column must be set before
        // conversion.
        boolean isWebClient = getIsWebClient().equals("Y");
        ClientSession cs = new ClientSession(this.getSessionId(), 
                getUserId(), getLoginName(), getUserName(), 
                getClientHost(), getLoggedOn(), getTimePinged(), 
                getGroupName(), this.getSsoToken(), isWebClient); 
        return cs;
    }

    /**
     * Copies every field from the session except the login name, which keeps its previous value on
     * this entity.
     */
    public void setClientSession(ClientSession cs)
    {
        // The boolean is stored as the single character "Y" or "N" so that getClientSession can
        // read it back.
        String webclient = cs.isWebClient() ? "Y" : "N";
        setSessionId(cs.getSessionId());
        setUserId(cs.getUserId());
        setUserName(cs.getUserName());
        // The client machine address is stored in the clientHost column.
        setClientHost(cs.getClientMachineAddress());
        setLoggedOn(cs.getTimeLoggedOn());
        setTimePinged(cs.getTimePinged());
        // The session's role name is stored in the groupName column.
        setGroupName(cs.getRoleName());
        setIsWebClient(webclient);
        this.setSsoToken(cs.getSsoToken());
    }

    /**
     * Return the TeamsIdentifier associated with the TeamsEntity
     */
    public TeamsIdentifier getEntityId()
    {
        return null;
    }

    /**
     * @return the ssoToken
     */
    public String getSsoToken()
    {
        return ssoToken;
    }

    /**
     * @param ssoToken the ssoToken  to set
     */
    public void setSsoToken(String ssoToken)
    {
        this.ssoToken = ssoToken;
    }

}
