package com.weldero.mediamanager.operationaltasks.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.weldero.mediamanager.operationaltasks.ServerInfo;
import com.weldero.mediamanager.operationaltasks.interfaces.OperationalService;

import java.net.InetAddress;

import org.junit.Test;

/**
 * The cluster's server list: this node's row (OTMM_SERVER_INFO) is written by the installer, outside this program, whose
 * part scripts/start.sh plays (host name, http, the HTTP port); the bean finds it by id in any case and changes its
 * protocol and port.
 */
public class OperationalBeanRemoteTest
{
	@Test
	public void thisNodeIsListedFoundAndChanged() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		OperationalService operational = DeployedServer.bean("OperationalBean", OperationalService.class);
		String node = InetAddress.getLocalHost().getHostName();

		ServerInfo info = operational.getServerNodeInfoById(node.toUpperCase(), session);
		assertEquals(node, info.getId());
		assertEquals("http", info.getProtocol());
		assertEquals(1, operational.getAllServerNodesInfo(session).stream().filter(s -> s.getId().equals(node)).count());
		assertNull(operational.getServerNodeInfoById(node + ".elsewhere", session).getId());

		String port = info.getPort();
		info.setProtocol("https");
		info.setPort("8443");
		operational.updateServerNodeInfo(info, session);
		ServerInfo changed = operational.getServerNodeInfoById(node, session);
		assertEquals("https", changed.getProtocol());
		assertEquals("8443", changed.getPort());
		info.setProtocol("http");
		info.setPort(port);
		operational.updateServerNodeInfo(info, session);

		try
		{
			operational.deleteServerNodeInfo(" ", session);
			fail("deleted a node by a blank id");
		}
		catch (BaseTeamsException e)
		{
			assertEquals(node, operational.getServerNodeInfoById(node, session).getId());
		}
	}
}
