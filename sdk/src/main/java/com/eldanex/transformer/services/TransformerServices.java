/*
 * Gives client code one shared object for calling the remote transformer service: getInstance
 * creates it lazily on first use, and each public method obtains the remote TransformerService
 * through getService, forwards its arguments and returns the remote result unchanged.
 */
package com.eldanex.transformer.services;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.transformer.TransformerArguments;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.interfaces.TransformerService;

import java.util.Map;

/**
 * Client facade of the transformer service: looks TransformerBean up through JNDI and calls it.
 */
public class TransformerServices
{
	private static TransformerServices instance;

	private TransformerServices()
	{
	}

	/**
	 * synchronized so that two threads making the first call cannot both see null and create
	 * separate instances.
	 */
	public static synchronized TransformerServices getInstance()
	{
		if (instance == null)
		{
			instance = new TransformerServices();
		}
		return instance;
	}

	/**
	 * No stub is kept in a field, so each forwarded call performs a fresh lookup by the name
	 * TransformerBean.
	 */
	private TransformerService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("TransformerBean", TransformerService.class);
	}

	public TransformerInfo retrieveTransformerInfoById(TeamsIdentifier transformerId, SecuritySession session) throws BaseTeamsException
	{
		return getService().retrieveTransformerInfoById(transformerId, session);
	}

	public Map<AssetIdentifier,TransformerArguments> retrieveDefaultTransformerForClipAssets(AssetIdentifier[] assetIds, SecuritySession session) throws BaseTeamsException
	{
		return getService().retrieveDefaultTransformerForClipAssets(assetIds, session);
	}
}
