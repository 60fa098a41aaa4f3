/*
 * Stores the OAuth tokens that one user holds for one external collaboration tool.
 * CollaborationStorageManager always queries it by toolId together with userId, saves it with
 * saveOrUpdate and expects at most one row for each pair.
 */
package com.weldero.server.collaboration.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;
import com.weldero.oauth2.OAuthTokens;

import java.io.Serializable;

public class OauthTokensEntity implements TeamsEntity, Serializable {

    private Long toolId;

    private UserIdentifier userId;

    private OAuthTokens oauthTokens;

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public UserIdentifier getUserId() {
        return userId;
    }

    public void setUserId(UserIdentifier userId) {
        this.userId = userId;
    }

    public OAuthTokens getOauthTokens() {
        return oauthTokens;
    }

    public void setOauthTokens(OAuthTokens oauthTokens) {
        this.oauthTokens = oauthTokens;
    }

    @Override
    public TeamsIdentifier getEntityId() {
        return null;
    }

}
