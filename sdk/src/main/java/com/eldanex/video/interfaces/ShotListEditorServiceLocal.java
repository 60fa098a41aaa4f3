/*
 * Local counterpart with the same two signatures as ShotListEditorService: each takes a
 * SecuritySession, returns a Long and may throw BaseTeamsException.
 */
package com.eldanex.video.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;

/**
 * The local business interface of ShotListEditorBean (com.eldanex.server.video.bean).
 */
public interface ShotListEditorServiceLocal
{
	public Long getNextShotListId(SecuritySession securitySession) throws BaseTeamsException;

	public Long getNextShotId(SecuritySession securitySession) throws BaseTeamsException;
}
