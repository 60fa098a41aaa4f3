/*
 * Maps a collaboration service name to a cached ExternalCollaborationService instance. On a cache
 * miss it loads the configured collaboration tools and picks the first tool whose name matches the
 * request, ignoring case. It then instantiates that tool's implementation class by reflection and
 * stores the instance in a map kept in the shared cache under COLLABORATION_INFO. Every lookup
 * failure surfaces as a BaseTeamsException with the same error code.
 */
package com.weldero.server.collaboration;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.server.common.task.TaskRequest;
import com.weldero.collaboration.ExternalCollaborationService;
import com.weldero.collaboration.ExternalCollaborationTool;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Service helper for external collaboration service. Loads all external collaboration tools and creates
 * instance of external collaboration service classes and caches the instance.
 *
 */
public class ExternalCollaborationLookup
{
	private static final Log log = LogFactory.getLog(ExternalCollaborationLookup.class);

	public static ExternalCollaborationService getExternalCollaborationService(String serviceName)
			throws BaseTeamsException
	{
		log.trace(">>getExternalCollaborationService()");
		// The cached map is keyed by the name exactly as requested, while tool matching ignores
		// case. For example, requesting "docs" and then "DOCS" finds the same tool but creates and
		// caches two instances.
		Map<String, ExternalCollaborationService> externalCollaborationServiceMap = (Map<String, ExternalCollaborationService>) CacheManager
				.getInstance()
				.getCachedObject("COLLABORATION_INFO", "EXTERNAL_COLLABORATION_SERVICES_KEY");
		ExternalCollaborationService externalCollaborationService = null;
		if (externalCollaborationServiceMap != null)
		{
			externalCollaborationService = externalCollaborationServiceMap.get(serviceName);
		}
		if (externalCollaborationService == null)
		{
			List<ExternalCollaborationTool> externalCollaborationTools = getExternalCollaborationTools();
			String serviceImplClass = null;
			// A null list also covers a configuration read that failed and was only logged by
			// getExternalCollaborationTools.
			if (externalCollaborationTools == null || externalCollaborationTools.size() <= 0)
			{
				throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_SERVICE_INSTANTIATION_FAILED,
						"External collaboration service class does not exists.");
			}
			for (ExternalCollaborationTool exCollaborationTool : externalCollaborationTools)
			{
				// serviceName must not be null here, since it is the receiver of equalsIgnoreCase;
				// the first matching tool wins.
				if (serviceName.equalsIgnoreCase(exCollaborationTool.getName()))
				{
					serviceImplClass = exCollaborationTool.getServiceImplClass();
					break;
				}
			}
			if (serviceImplClass == null)
			{
				throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_SERVICE_INSTANTIATION_FAILED,
						"External collaboration service class does not exists.");
			}
			log.debug("External collaboration service implementation class - "+serviceImplClass);
			try
			{
				externalCollaborationService = (ExternalCollaborationService) Class.forName(serviceImplClass)
						.newInstance();
			}
			catch (Exception e)
			{
				throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_SERVICE_INSTANTIATION_FAILED,
						"External collaboration service class does not exists.", e);
			}
			if (externalCollaborationServiceMap == null)
			{
				externalCollaborationServiceMap = new HashMap<String, ExternalCollaborationService>();
			}
			// The new instance is added to the map read from the cache, or to a fresh map on first
			// use, and the map is written back so later calls find it.
			externalCollaborationServiceMap.put(serviceName, externalCollaborationService);
			CacheManager.getInstance().setCachedObject("COLLABORATION_INFO",
					"EXTERNAL_COLLABORATION_SERVICES_KEY", externalCollaborationServiceMap);
		}
		log.trace("<<getExternalCollaborationService()");
		return externalCollaborationService;
	}

	/**
	 * Reads the tool list with a fresh TaskRequest; if the read fails, it logs the error and
	 * returns null instead of throwing.
	 */
	private static List<ExternalCollaborationTool> getExternalCollaborationTools()
	{
		log.trace(">>getExternalCollaborationTools()");
		List<ExternalCollaborationTool> externalCollaborationTools = null;
		TaskRequest taskRequest = new TaskRequest();
		try
		{
			externalCollaborationTools = CollaborationUtils.getExternalCollaborationTools(taskRequest);
		}
		catch (BaseTeamsException be)
		{
			LogUtils.logException(be);
		}
		finally
		{
			// The storage context is closed whether or not the read succeeded, and a failure to
			// close is only logged.
			if (taskRequest.getStorageContext() != null)
			{
				try
				{
					taskRequest.getStorageContext().close();
				}
				catch (BaseTeamsException e)
				{
					LogUtils.logException(e);
				}
			}
		}
		log.trace("<<getExternalCollaborationTools()");
		return externalCollaborationTools;
	}
}
