/*
 * Remote contract for creating, changing, deleting and listing link types, with every call taking
 * the caller's SecuritySession and able to fail with BaseTeamsException. Saving and updating take
 * a whole LinkType, while deletion needs only its id.
 */
package com.eldanex.links.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.security.SecuritySession;

/**
 * Remote business interface of LinkTypeBean: its business methods as the bean declares them.
 */
public interface LinkTypeService
{
	void saveNewLinkType(LinkType linkType, SecuritySession session) throws BaseTeamsException;

	void updateLinkType(LinkType linkType, SecuritySession session) throws BaseTeamsException;

	void deleteLinkTypeById(TeamsIdentifier linkTypeId,SecuritySession session) throws BaseTeamsException;

	LinkType[] retrieveLinkTypes(SecuritySession session) throws BaseTeamsException;

}
