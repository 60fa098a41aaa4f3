package com.eldanex.server.video.transcode;

import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title: FFmpegServer
 * </p>
 * 
 * <p>
 * Description:This class starts server. When the server running it listens
 * requests from clients and accepts them.
 * </p>
 */
public class FFmpegServer implements Runnable
{

	/**
	 * Logger object
	 */
	private static final Log log = LogFactory.getLog(FFmpegServer.class);
	
	
	/**
	 * THreadpool executor
	 */
	static final ThreadPoolExecutor registerVideoJobToDBExecutor = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(10);

	/**
	 * ServerSocket
	 */
	static ServerSocket ffmpegSocket = null;

	static Thread ffmpeg = new Thread(new FFmpegServer());

	/**
	 * This is the entry point to start the service from commandLine
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void start(String[] args)
	{
		log.debug(">>>startServer");

		boolean serviceStartedSuccessfully = false;
		try
		{

			// loading the transcode properties
			FFMpegUtil.loadTranscodeProperties();

			// retrieving the database credentials
			FFMpegUtil.retrieveDBCredentials();

			// retrieving the port from the properties
			int port = Integer.parseInt(FFMpegUtil.getTranscodePort());

			// opening the serversocket
			ffmpegSocket = new ServerSocket(port);

			// starting async video transcode processor (it opens the database pool that the listener's jobs borrow from)
			AsyncVideoTranscodeJobProcessor.start(args);

			// starting threads
			ffmpeg.start();

			// setup service started successfully flag accordingly
			serviceStartedSuccessfully = true;
			
			while(!(FFmpegRegisterVideoTranscodeJobToDB
					.getServiceStopRequested().get()))
			{
				Thread.sleep(3000);
			}
			
			log.debug("shutdown requested");
			if (!FFMpegUtil.getShutdownMode().equalsIgnoreCase("IMMEDIATE"))
			{
				shutdown();
			}

	
	Runtime.getRuntime().addShutdownHook(new Thread() {
		@Override
		public void run()
		{
						
			System.out.println("Running shutdown hook..");
			log.info("Running shutdown hook..");
			try
			{
				//release the connections
				DatabaseConnectionPool.getInstance()
						.terminateConnectionPool();

			} catch (Exception e)
			{

				log.error("Error while releasing database resources:" + e);
				log.error(ExceptionUtils.getFullStackTrace(e));
			}

		}
	});
			
			System.exit(0);
		} catch (Exception e)
		{
			log.error("An error occurred while starting services" + e);
			log.error(ExceptionUtils.getFullStackTrace(e));
		}finally
		{
			//if service is not started successfully...
			//then kill the process abnormally..
			if(!serviceStartedSuccessfully)
			{
				System.exit(-1);
			}
		}
		
		
		log.debug("<<<startServer");

	}

	/**
	 * This is the entry point to stop the service from commandLine
	 * 
	 * @param args
	 *            command line arguments
	 */
	public static void stop(String[] args)
	{
		log.debug(">>>stopServer");

		try
		{

			// loading the transcode properties
			FFMpegUtil.loadTranscodeProperties();

			// retrieve the port from the properties
			int port = Integer.parseInt(FFMpegUtil.getTranscodePort());

			// creating a clientSocket
			Socket ffMpegServer = new Socket("localhost", port);

			PrintWriter outToServer = new PrintWriter(
					ffMpegServer.getOutputStream(), true);

			String xmlString = "stopFFmpegService";

			// sending the xml to the ffMpegServer
			outToServer.println(xmlString);
			outToServer.println("EOF");

			log.trace("sent Stop signal to the ffmpeg server");

			// close the socket connections

			ffMpegServer.close();

		} catch (Exception e)
		{
			log.error("An error occurred while stoping the services" + e);
			System.exit(-1);
		}
		log.debug("<<<stopServer");
	}

	/**
	 * Start listening the events from clients.When the client sends the service
	 * to the Server the events are taken into queue.
	 */
	@Override
	public void run()
	{
		log.debug("<<<FFMpegServerRun");

		while (!FFmpegRegisterVideoTranscodeJobToDB.getServiceStopRequested()
				.get())
		{
			try
			{
				Socket clientSocket = ffmpegSocket.accept();
				log.trace("Recieved the message from client.");
				FFmpegRegisterVideoTranscodeJobToDB ffmpegJob = new FFmpegRegisterVideoTranscodeJobToDB(clientSocket);
				//sets necessary properties to ffmpegJob
				ffmpegJob.setProperties();
				registerVideoJobToDBExecutor.submit(ffmpegJob);
			} catch (Exception e)
			{
				log.error("An unknown error as occurred :" + e);
				log.error(ExceptionUtils.getFullStackTrace(e));
			}
		}

	}

	/**
	 * Main method which checks whether user want to start the service or tp
	 * stop the service
	 * 
	 * @param args
	 *            command line arguments, where the first argument is
	 *            start/stop
	 */
	public static void main(String[] args)
	{
		log.debug(">>>main");
		
		if ("start".equalsIgnoreCase(args[0]))
		{			
			start(args);
		}
		if ("stop".equalsIgnoreCase(args[0]))
		{
			stop(args);
		}
		log.debug("<<<main");
	}

	/**
	 * This method stops the server by stopping all the threads and shutting
	 * down the threadpool executors.
	 * 
	 */
	public static void shutdown()
	{
		log.debug("<<<shutdown");

		// shutdown the main threadpool
		registerVideoJobToDBExecutor.shutdown();

		log.debug("initiated shutdown for registerVideoJobToDBExecutor");

		try
		{
			// stop process all jobs in the queue
			AsyncVideoTranscodeJobProcessor.stop();

			// check whether the threadpool executor is terminated or not
			while (!registerVideoJobToDBExecutor.isTerminated())
			{
				Thread.sleep(3000);
			}

		} catch (Exception e)
		{
			System.exit(0);
		}
		log.debug(">>>shutdown");
	}
}
