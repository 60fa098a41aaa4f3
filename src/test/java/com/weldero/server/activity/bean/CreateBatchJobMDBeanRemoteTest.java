package com.weldero.server.activity.bean;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.test.DeployedServer;
import com.eldanex.test.ServerLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * CreateBatchJobMDBean writes a published activity's job on each cluster node that lacks it (the publishing node has
 * written it already, so on a single node it finds the file and does nothing). The test plays the publisher of another
 * node: it broadcasts a job of two steps, as PublishActivityDefinitionTask does (message-broadcast, remote JMS as the
 * messaging user of scripts/start.sh); this node writes it, imports it into modeler.xml and loads it (it is not moved
 * to jobs/failed); a name that leads out of the jobs directory writes nothing.
 */
public class CreateBatchJobMDBeanRemoteTest
{
	private static final String STEP = "\t<bean id=\"%1$sBean\" class=\"com.weldero.server.job.step.DelayStep\" scope=\"prototype\"/>\n";

	private static String job(String name)
	{
		String step = "\t\t<batch:step id=\"%1$s\"%2$s><batch:tasklet><bean class=\"com.weldero.server.job.common.Executor\" scope=\"step\">"
			+ "<property name=\"step\" ref=\"%1$sBean\"/></bean></batch:tasklet></batch:step>\n";
		return "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:batch=\"http://www.springframework.org/schema/batch\"\n"
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.springframework.org/schema/beans"
			+ " http://www.springframework.org/schema/beans/spring-beans.xsd http://www.springframework.org/schema/batch"
			+ " http://www.springframework.org/schema/batch/spring-batch.xsd\">\n" + String.format(STEP, name + "A") + String.format(STEP, name + "B")
			+ "\t<batch:job id=\"" + name + "V1\" parent=\"BaseJob\">\n" + String.format(step, name + "A", " next=\"" + name + "B\"")
			+ String.format(step, name + "B", "") + "\t</batch:job>\n</beans>\n";
	}

	private static void publish(String name) throws Exception
	{
		DeployedServer.send("opentext.message-broadcast", false, Map.of("activityName", name, "version", 1,
			"xmlContent", job(name.replace("../", "")), "updateSettings", false,
			"DESTINATION_NAME", "java:global/jms/opentext/CreateBatchJob", "MESSAGE_TYPE", "ACTIVITY"));
	}

	@Test
	public void anotherNodesPublishedJobIsWrittenAndLoadedHere() throws Exception
	{
		String name = "node" + Long.toString(System.nanoTime(), 36);
		File jobs = new File(System.getenv("TEAMS_HOME"), "data/jobs");
		File modeler = new File(jobs, "modeler.xml");
		long mark = ServerLog.mark();
		publish("../" + name);
		publish(name);
		for (int i = 0; i < 60 && !new String(Files.readAllBytes(modeler.toPath())).contains(name + "/" + name + "V1.xml"); i++)
		{
			Thread.sleep(250);
		}
		assertTrue(new String(Files.readAllBytes(modeler.toPath())).contains(name + "/" + name + "V1.xml"));
		assertNull(ServerLog.await(mark, 5000, "failed directory. Name - " + name));
		assertTrue(new File(jobs, name + "/" + name + "V1.xml").exists());
		assertNotNull(ServerLog.await(mark, 1000, "Invalid activity name - \\.\\./" + name));
	}
}
