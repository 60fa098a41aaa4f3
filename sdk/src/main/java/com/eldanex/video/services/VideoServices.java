/*
 * Client facade that forwards purgeKeyframes to the remote VideoBean, found by the JNDI name
 * "VideoBean". getInstance lazily creates one shared instance under the class lock; that instance
 * holds no state.
 */
package com.eldanex.video.services;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.video.interfaces.VideoService;

import java.util.List;

/**
 * Client facade of VideoBean: looks the bean up through JNDI and calls it.
 */
public class VideoServices
{
	private static VideoServices instance;

	private VideoServices()
	{
	}

	public static synchronized VideoServices getInstance()
	{
		if (instance == null)
		{
			instance = new VideoServices();
		}
		return instance;
	}

	/**
	 * Looks the bean up again on every call; no reference is kept between calls.
	 */
	private VideoService getService() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("VideoBean", VideoService.class);
	}

	public void purgeKeyframes(final List<AssetIdentifier> assetIdList, SecuritySession securitySession) throws BaseTeamsException
	{
		getService().purgeKeyframes(assetIdList, securitySession);
	}
}
