package com.eldanex.common.lang;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs external commands (exiftool, ImageMagick, converters, ...) and collects their exit value and output.
 */
public final class ProcessUtils
{
	private static final Log log = LogFactory.getLog(ProcessUtils.class);

	private ProcessUtils()
	{
	}

	/**
	 * Runs the command in the working directory (null: the current one), capturing standard output and
	 * standard error, each up to maxBufferSize bytes.
	 *
	 * @param timeout milliseconds to wait for the process; 0 or less waits without limit
	 */
	public static ProcessResult execCommand(String[] command, File workingDir, long timeout, int maxBufferSize) throws IOException
	{
		return execCommand(command, workingDir, true, true, timeout, maxBufferSize);
	}

	/**
	 * Runs the command in the working directory (null: the current one). Standard output and standard
	 * error are always read (so the process cannot block on a full pipe) and kept, up to maxBufferSize
	 * bytes each, only when asked for. A process that outlives the timeout is killed and gives exit value -1.
	 *
	 * @param timeout milliseconds to wait for the process; 0 or less waits without limit
	 * @param maxBufferSize the most bytes kept of each stream; 0 or less keeps all
	 */
	public static ProcessResult execCommand(String[] command, File workingDir, boolean captureStdOut, boolean captureStdErr,
			long timeout, int maxBufferSize) throws IOException
	{
		if (log.isDebugEnabled())
		{
			log.debug("Executing " + Arrays.toString(command) + (workingDir == null ? "" : " in " + workingDir));
		}
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null)
		{
			builder.directory(workingDir);
		}
		Process process = builder.start();
		process.getOutputStream().close();
		StreamReader out = new StreamReader(process.getInputStream(), captureStdOut, maxBufferSize);
		StreamReader err = new StreamReader(process.getErrorStream(), captureStdErr, maxBufferSize);
		out.start();
		err.start();
		int exitValue;
		try
		{
			if (timeout > 0)
			{
				if (process.waitFor(timeout, TimeUnit.MILLISECONDS))
				{
					exitValue = process.exitValue();
				}
				else
				{
					log.warn("Process " + Arrays.toString(command) + " did not finish within " + timeout + " ms; it is stopped");
					process.destroyForcibly();
					exitValue = -1;
				}
			}
			else
			{
				exitValue = process.waitFor();
			}
			out.join();
			err.join();
		}
		catch (InterruptedException e)
		{
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for " + Arrays.toString(command), e);
		}
		return new ProcessResult(exitValue, out.getContents(), err.getContents());
	}

	/** Drains one stream of the process, keeping its bytes (up to a limit) when asked to. */
	private static class StreamReader extends Thread
	{
		private final InputStream in;
		private final boolean keep;
		private final int limit;
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		StreamReader(InputStream in, boolean keep, int limit)
		{
			this.in = in;
			this.keep = keep;
			this.limit = limit;
			setDaemon(true);
		}

		@Override
		public void run()
		{
			byte[] buffer = new byte[8192];
			try
			{
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					if (keep)
					{
						int room = limit > 0 ? limit - bytes.size() : n;
						if (room > 0)
						{
							bytes.write(buffer, 0, Math.min(room, n));
						}
					}
				}
			}
			catch (IOException e)
			{
				log.debug("Error reading process output: " + e);
			}
			finally
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					// nothing more to read
				}
			}
		}

		String getContents()
		{
			return keep ? new String(bytes.toByteArray(), Charset.defaultCharset()) : null;
		}
	}
}
