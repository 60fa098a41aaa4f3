package com.eldanex.server.metadata.admin.bean;

import static org.junit.Assert.assertTrue;

import com.eldanex.common.ejb.util.EjbJndiUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jms.ConnectionFactory;
import javax.jms.JMSContext;

import org.junit.Test;

/**
 * GenerateTassetDTDMDBean on the deployed server. Nothing in this program publishes to its topic
 * (opentext/GenerateTassetDTD): its sender lies outside, and this test plays it, publishing one
 * message through WildFly's remote connection factory as the messaging user of scripts/start.sh.
 * The bean then writes TEAMS_HOME/data/Tasset.dtd afresh from the database's metadata tables.
 */
public class GenerateTassetDTDMDBeanRemoteTest
{
	@Test
	public void aMessageOnTheTopicRewritesTheAssetDtd() throws Exception
	{
		File dtd = new File(System.getenv("TEAMS_HOME"), "data" + File.separator + "Tasset.dtd");
		long before = dtd.lastModified();
		Thread.sleep(1100);

		ConnectionFactory factory = (ConnectionFactory) EjbJndiUtil.getInitialContext().lookup("jms/RemoteConnectionFactory");
		try (JMSContext jms = factory.createContext("bpmevents", "bpmevents"))
		{
			jms.createProducer().send(jms.createTopic("opentext.GenerateTassetDTD"), jms.createMessage());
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
