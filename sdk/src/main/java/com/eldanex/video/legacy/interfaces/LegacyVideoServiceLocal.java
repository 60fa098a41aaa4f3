/*
 * Local counterpart with the same two signatures as LegacyVideoService: player info by a String
 * array, player map info by an int index, each with a SecuritySession.
 */
package com.eldanex.video.legacy.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import evsara.fielded.data.PlayerInfo;
import evsara.fielded.data.PlayerMapInfo;

/**
 * The local business interface of LegacyVideoBean (com.eldanex.server.video.legacy.bean).
 */
public interface LegacyVideoServiceLocal
{
	public PlayerInfo[] retrievePlayerInfo(String[] goupingFields,SecuritySession ss) throws BaseTeamsException;

	public PlayerMapInfo[] retrievePlayerMapInfo(int index,SecuritySession ss) throws BaseTeamsException;
}
