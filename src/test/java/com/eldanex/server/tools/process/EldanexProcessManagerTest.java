package com.eldanex.server.tools.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The process manager starts the application server command, waits for its "started" console line,
 * then starts the numbered processes.
 */
public class EldanexProcessManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File script(String name, String body) throws Exception
	{
		File f = tmp.newFile(name);
		Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
		f.setExecutable(true);
		return f;
	}

	@Test
	public void processesStartOnceTheServerSaysItStarted() throws Exception
	{
		File marker = new File(tmp.getRoot(), "indexer.started");
		Properties props = new Properties();
		props.setProperty("logging.file-enabled", "N");
		props.setProperty("appserver.command", script("server.sh", "echo 'TEAMS server started in 2 s'").getPath());
		props.setProperty("appserver.startup-text-prefix", "TEAMS server");
		props.setProperty("appserver.startup-text-suffix", "started in");
		props.setProperty("appserver.startup-timeout", "20000");
		props.setProperty("process.command.1", script("indexer.sh", "touch " + marker.getPath()).getPath());

		new EldanexProcessManager(props).performStartup();

		for (int i = 0; i < 40 && !marker.exists(); i++)
			Thread.sleep(100);
		assertTrue(marker.exists());
	}

	@Test
	public void exitsSoonWhenAProcessFailsToStart() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("logging.file-enabled", "N");
		props.setProperty("appserver.command", script("server.sh", "echo 'TEAMS server started in 2 s'").getPath());
		props.setProperty("appserver.startup-text-prefix", "TEAMS server");
		props.setProperty("appserver.startup-text-suffix", "started in");
		props.setProperty("appserver.startup-timeout", "120000");
		props.setProperty("process.command.1", new File(tmp.getRoot(), "missing-indexer").getPath());
		File config = tmp.newFile("processes.xml");
		try (OutputStream out = new FileOutputStream(config))
		{
			props.storeToXML(out, null);
		}

		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), EldanexProcessManager.class.getName(), config.getPath())
				.redirectErrorStream(true).redirectOutput(tmp.newFile("manager.log")).start();
		try
		{
			assertTrue(p.waitFor(60, TimeUnit.SECONDS));
			assertEquals(3, p.exitValue());
		}
		finally
		{
			p.destroyForcibly();
		}
	}
}
