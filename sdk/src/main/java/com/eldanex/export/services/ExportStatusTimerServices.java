/*
 * Gives clients one shared entry point to the export status timer: getInstance lazily creates the
 * singleton, and monitorExportContent looks up the remote ExportStatusTimerService under the name
 * ExportStatusTimerBean and forwards its four arguments unchanged.
 */
package com.eldanex.export.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.interfaces.ExportStatusTimerService;

/**
 * Client facade of ExportStatusTimerBean: looks the bean up through JNDI and calls it.
 */
public class ExportStatusTimerServices
{
	private static ExportStatusTimerServices instance;

	private ExportStatusTimerServices()
	{
	}

	public static synchronized ExportStatusTimerServices getInstance()
	{
		if (instance == null)
		{
			instance = new ExportStatusTimerServices();
		}
		return instance;
	}

	/**
	 * The bean is looked up afresh on every call; nothing is cached in the instance.
	 */
	private ExportStatusTimerService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("ExportStatusTimerBean", ExportStatusTimerService.class);
	}

	/**
	 * Declares BaseTeamsException, which the remote method lacks, because getService can throw it.
	 */
	public void monitorExportContent(ExportRequest exportRequest, ExportJobData exportJobData, ExportList exportList, String loginName) throws BaseTeamsException
	{
		getService().monitorExportContent(exportRequest, exportJobData, exportList, loginName);
	}
}
