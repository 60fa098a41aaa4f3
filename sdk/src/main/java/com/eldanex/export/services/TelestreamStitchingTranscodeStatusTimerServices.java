/*
 * Gives clients a shared entry point to the Telestream stitching transcode status timer:
 * getInstance lazily creates the singleton, and each monitor call looks up the remote interface by
 * JNDI and passes its six arguments through.
 */
package com.eldanex.export.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.interfaces.TelestreamStitchingTranscodeStatusTimerService;

import java.util.Hashtable;

/**
 * Client facade of TeleStreamStitchingTranscodeStatusTimerBean: looks the bean up through JNDI and calls it.
 */
public class TelestreamStitchingTranscodeStatusTimerServices
{
	private static TelestreamStitchingTranscodeStatusTimerServices instance;

	private TelestreamStitchingTranscodeStatusTimerServices()
	{
	}

	public static synchronized TelestreamStitchingTranscodeStatusTimerServices getInstance()
	{
		if (instance == null)
		{
			instance = new TelestreamStitchingTranscodeStatusTimerServices();
		}
		return instance;
	}

	/**
	 * The JNDI name spells TeleStream with a capital S, unlike the interface, and is looked up on
	 * every call.
	 */
	private TelestreamStitchingTranscodeStatusTimerService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("TeleStreamStitchingTranscodeStatusTimerBean", TelestreamStitchingTranscodeStatusTimerService.class);
	}

	/**
	 * Declares BaseTeamsException, absent from the remote method, because the lookup can throw it.
	 */
	public void monitorTelestreamStitchingTranscodeContent(int interval, Hashtable uuidsByAssetId, String exportId, String userId, String telestreamIp, int telestreamPort) throws BaseTeamsException
	{
		getService().monitorTelestreamStitchingTranscodeContent(interval, uuidsByAssetId, exportId, userId, telestreamIp, telestreamPort);
	}
}
