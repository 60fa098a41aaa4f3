package com.eldanex.links.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;

/**
 * Local business interface of LinkTypeBean (same methods as the remote one, called inside the server).
 */
public interface LinkTypeServiceLocal
{
	void saveNewLinkType(LinkType linkType, SecuritySession session) throws BaseTeamsException;

	void updateLinkType(LinkType linkType, SecuritySession session) throws BaseTeamsException;

	void deleteLinkTypeById(TeamsIdentifier linkTypeId,SecuritySession session) throws BaseTeamsException;

	LinkType[] retrieveLinkTypes(SecuritySession session) throws BaseTeamsException;

}
