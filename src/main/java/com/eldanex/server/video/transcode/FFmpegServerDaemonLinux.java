package com.eldanex.server.video.transcode;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title: FFmpegServerDaemonLinux
 * </p>
 * 
 * <p>
 * Description: This class is needed to run service as Daemons in linux
 * </p>
 */
public class FFmpegServerDaemonLinux implements Daemon
{
	/**
	 * Logger object
	 */
	private static Log logger = LogFactory.getLog(FFmpegServerDaemonLinux.class);

	/**
	 * Thread which will start the services.
	 */
	private Thread servicesThread;

	/**
	 * Array which will hold the startArguments to start the service
	 */
	private String[] startupArguments;

	/**
	 * Destroy method; there is nothing to release
	 * 
	 */
	@Override
	public void destroy()
	{

	}

	/**
	 * This method executes when linux demon is initiated
	 * 
	 * @param daemonContext
	 *            daemon context holding the startup arguments
	 * @exception DaemonInitException
	 *                error occurred while initialising the service
	 */
	@Override
	public void init(DaemonContext daemonContext) throws DaemonInitException,
			Exception
	{
		logger.info("Initializing services");

		startupArguments = daemonContext.getArguments();
		
		logger.info("Initialized services");
		 
		servicesThread = new Thread(new Runnable()
				{

					@Override
					public void run() {

						FFmpegServer.start(startupArguments);

					}
				});	
	}

	/**
	 * This method executes after init method. This invokes the
	 * FFMpegServer.start() method to do intialize properties and start the
	 * services.
	 * 
	 */
	@Override
	public void start() throws Exception
	{
		servicesThread.start();
	}

	/**
	 * This method stops the service by calling the
	 * FFMpegServer.stop(...) method.
	 * 
	 */
	@Override
	public void stop() throws Exception
	{

		FFmpegServer.stop(startupArguments);

	}
}
