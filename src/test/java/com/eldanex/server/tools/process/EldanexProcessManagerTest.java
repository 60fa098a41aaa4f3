package com.eldanex.server.tools.process;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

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
}
