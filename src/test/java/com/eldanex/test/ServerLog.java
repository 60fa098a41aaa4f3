package com.eldanex.test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The running server's log (standalone/log/server.log of $JBOSS_HOME, else of the WildFly beside $TEAMS_HOME): what a
 * handler without a reply (a message-driven bean, a timer) wrote after a mark.
 */
public final class ServerLog
{
	private ServerLog()
	{
	}

	private static File file()
	{
		String jboss = System.getenv("JBOSS_HOME");
		return new File(jboss != null ? jboss : new File(System.getenv("TEAMS_HOME")).getParent() + "/wildfly-26.1.3.Final",
			"standalone/log/server.log");
	}

	/** The log's present end. */
	public static long mark()
	{
		return file().length();
	}

	/** Waits up to the given milliseconds for text matching the pattern after the mark; returns the match or null. */
	public static String await(long mark, long millis, String pattern) throws Exception
	{
		Pattern regex = Pattern.compile(pattern);
		long end = System.currentTimeMillis() + millis;
		do
		{
			try (RandomAccessFile log = new RandomAccessFile(file(), "r"))
			{
				long from = log.length() < mark ? 0 : mark;
				byte[] bytes = new byte[(int) (log.length() - from)];
				log.seek(from);
				log.readFully(bytes);
				Matcher matcher = regex.matcher(new String(bytes, StandardCharsets.UTF_8));
				if (matcher.find())
				{
					return matcher.group();
				}
			}
			Thread.sleep(250);
		}
		while (System.currentTimeMillis() < end);
		return null;
	}
}
