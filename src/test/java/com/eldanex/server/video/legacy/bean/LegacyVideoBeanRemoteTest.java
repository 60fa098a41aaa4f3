package com.eldanex.server.video.legacy.bean;

import static org.junit.Assert.assertEquals;

import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.video.legacy.interfaces.LegacyVideoService;

import evsara.fielded.data.PlayerInfo;
import evsara.fielded.data.PlayerMapInfo;

import org.junit.Test;

/**
 * LegacyVideoBean on the deployed server, over the players that ship (62-video-players.sql): the
 * players of the content types asked for, in preference order (a type no player plays adds none),
 * and the player map of one OS.
 */
public class LegacyVideoBeanRemoteTest
{
	@Test
	public void playersAreFilteredByContentTypeAndOs() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		LegacyVideoService bean = DeployedServer.bean("LegacyVideoBean", LegacyVideoService.class);

		PlayerInfo[] players = bean.retrievePlayerInfo(new String[] { "video/mp4", "video/x-none" }, session);
		assertEquals(2, players.length);
		assertEquals("Windows Media Player", players[0].getPlayerName());
		assertEquals("QuickTime", players[1].getPlayerName());

		PlayerMapInfo[] macPlayers = bean.retrievePlayerMapInfo(2, session);
		assertEquals(2, macPlayers.length);
		for (PlayerMapInfo map : macPlayers)
		{
			assertEquals("QuickTime", map.getPlayerName());
			assertEquals(2, map.getOs());
		}
	}
}
