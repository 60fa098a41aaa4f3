/*
 * Hands out one lazily created instance through a synchronized accessor, while getService looks up
 * the remote template service by bean name anew on each call and keeps no reference to it.
 */
package com.eldanex.export.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.interfaces.ExportTemplateService;

/**
 * Client facade of ExportTemplateBean: looks the bean up through JNDI and calls it.
 */
public class ExportTemplateServices
{
	private static ExportTemplateServices instance;

	private ExportTemplateServices()
	{
	}

	/**
	 * Synchronized so that two threads making the first call at once cannot each build an
	 * instance.
	 */
	public static synchronized ExportTemplateServices getInstance()
	{
		if (instance == null)
		{
			instance = new ExportTemplateServices();
		}
		return instance;
	}

	private ExportTemplateService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("ExportTemplateBean", ExportTemplateService.class);
	}
}
