/*
 * Holds one client session as flat fields and converts it to and from a ClientSession value.
 * getClientSession builds a ClientSession from the fields and turns the "Y"/"N" web-client text
 * into a boolean. setClientSession copies a ClientSession back, writing the boolean as "Y" or "N".
 * It also stores the client machine address as clientHost and the role name as groupName.
 */
package com.eldanex.server.user.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.ClientSession;

import java.util.Date;

/**
 * Entity class for a client session
 */
public class ClientSessionEntity  implements TeamsEntity{
    
    private long   sessionId;    
    private String userId;
    private String loginName;
    private String userName;
    private String clientHost;
    private Date   loggedOn;
    private Date   timePinged;
    private String groupName;
    /**
     * Kept as text rather than a boolean. getClientSession treats only an exact "Y" as true, so
     * "y" or any other value reads as not a web client.
     */
    private String isWebClient; // "Y" or "N"
    private String ssoToken;
    private String authToken;

    public ClientSessionEntity(long  sessionId){
        this.sessionId=sessionId;
    }
    public ClientSessionEntity() {
    }
    public String getLoginName() {
        return loginName;
    }
    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
    public long getSessionId() {
        return sessionId;
    }
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getClientHost() {
        return clientHost;
    }

    public void setClientHost(String clientHost) {
        this.clientHost = clientHost;
    }

    public Date getLoggedOn() {
        return loggedOn;
    }

    public void setLoggedOn(Date loggedOn) {
        this.loggedOn = loggedOn;
    }

    public Date getTimePinged() {
        return timePinged;
    }

    public void setTimePinged(Date timePinged) {
        this.timePinged = timePinged;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getIsWebClient() {
        return isWebClient;
    }

    public void setIsWebClient(String webClient) {
        this.isWebClient = webClient;
    }

    public String getAuthToken() {
        return authToken;
    }
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
    
    /**
     * Requires isWebClient to be set first, because a null flag makes the equals call throw
     * NullPointerException. Arguments are passed by position: the SSO token comes before the
     * web-client boolean and the auth token comes last. Reordering fields here or in
     * ClientSession's constructor would silently swap values of the same type.
     */
    public ClientSession getClientSession()
    {
        boolean isWebClient = getIsWebClient().equals("Y");
        ClientSession cs = new ClientSession(    
       getSessionId(),
       getUserId(),
       getLoginName(),
       getUserName(),
       getClientHost(),
       getLoggedOn(),
       getTimePinged(),       
       getGroupName(),
       getSsoToken(),       
       isWebClient,
       getAuthToken());
        return cs;
    }
    
    public void setClientSession(ClientSession cs)
    {
        // Converts the boolean back to the stored form, true to "Y" and false to "N", so a flag
        // read through getClientSession round-trips unchanged.
        String webclient = cs.isWebClient()? "Y" : "N";
        
        // Login name is copied here, so a round trip through this method keeps the session's login
        // name.
        setSessionId(cs.getSessionId());
        setUserId(cs.getUserId());
        setLoginName(cs.getLoginName());
        setUserName(cs.getUserName());
        setClientHost(cs.getClientMachineAddress());
        setLoggedOn(cs.getTimeLoggedOn());
        setTimePinged(cs.getTimePinged());
        setGroupName(cs.getRoleName());
        setIsWebClient(webclient);
        setSsoToken(cs.getSsoToken());
        setAuthToken(cs.getAuthToken());
        
        
    }
    /**
     * Returns null; no identifier is built from sessionId.
     */
    @Override
    public TeamsIdentifier getEntityId() {
        
        return null;
    }
    public String getSsoToken() {
        return ssoToken;
    }
    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }
    

}
