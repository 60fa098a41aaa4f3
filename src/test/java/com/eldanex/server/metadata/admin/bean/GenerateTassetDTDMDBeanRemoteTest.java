package com.eldanex.server.metadata.admin.bean;

import static org.junit.Assert.assertTrue;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.test.DeployedServer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.Context;

import org.junit.Test;

/**
 * GenerateTassetDTDMDBean on the deployed server. Nothing in this program publishes to its topic
 * (opentext/GenerateTassetDTD): its sender lies outside, and this test plays it, publishing one
 * message through WildFly's remote connection factory to the topic that scripts/start.sh exports.
 * The bean then writes TEAMS_HOME/data/Tasset.dtd afresh from the database's metadata tables.
 */
public class GenerateTassetDTDMDBeanRemoteTest
{
	@Test
	public void aMessageOnTheTopicRewritesTheAssetDtd() throws Exception
	{
		DeployedServer.session();
		File dtd = new File(System.getenv("TEAMS_HOME"), "data" + File.separator + "Tasset.dtd");
		long before = dtd.lastModified();
		Thread.sleep(1100);

		Properties client = new Properties();
		try (FileInputStream in = new FileInputStream(new File(System.getenv("TEAMS_HOME"), "config/teams-client.properties")))
		{
			client.load(in);
		}
		Context naming = EjbJndiUtil.getInitialContext();
		ConnectionFactory factory = (ConnectionFactory) naming.lookup("jms/RemoteConnectionFactory");
		Topic topic = (Topic) naming.lookup("jms/opentext/GenerateTassetDTD");
		try (Connection connection = factory.createConnection(client.getProperty("teams.server.user"),
				client.getProperty("teams.server.password")))
		{
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(topic).send(session.createMessage());
		}

		for (int i = 0; i < 60 && dtd.lastModified() <= before; i++)
		{
			Thread.sleep(500);
		}
		assertTrue("the DTD was not rewritten", dtd.lastModified() > before);
		String text = new String(Files.readAllBytes(dtd.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("<!ELEMENT UOIS (") && text.contains("<!ATTLIST UOIS") && text.contains("SYNOPSIS CDATA #IMPLIED"));
	}
}
