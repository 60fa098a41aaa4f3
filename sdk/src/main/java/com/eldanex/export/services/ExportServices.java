package com.eldanex.export.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.interfaces.ExportService;
import com.eldanex.transformer.TransformerConstants;

/**
 * Client facade of ExportBean: looks the bean up through JNDI and calls it.
 */
public class ExportServices
{
	/** Id of the transformer that sends an export as a URL by mail. */
	public static final TeamsIdentifier TRANSFORMER_ID_EMAIL_URL = new TeamsIdentifier(TransformerConstants.TRANSFORMER_ID_EMAIL_URL);

	private static ExportServices instance;

	private ExportServices()
	{
	}

	public static synchronized ExportServices getInstance()
	{
		if (instance == null)
		{
			instance = new ExportServices();
		}
		return instance;
	}

	private ExportService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("ExportBean", ExportService.class);
	}
}
