/*
 * Returns a DeliveryAssetsService for an implementation class name, creating it by reflection on
 * first request. The instance is kept in a name-to-instance map stored in the shared cache under
 * the GENERAL_INFO group. While the cache keeps that map, later calls with the same name get the
 * same instance back.
 */
package com.weldero.server.asset.delivery;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.weldero.asset.delivery.DeliveryAssetsService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DeliveryAssetsManager caches DeliveryAssetsService instances by implementation class name.
 */
public class DeliveryAssetsManager
{
	private static final Log log = LogFactory.getLog(DeliveryAssetsManager.class);
	/**
	 * Cache key for the map from class name to service instance; the map gains one entry per
	 * distinct class name requested.
	 */
	private static final String DELIVERY_ASSETS_SERVICES_KEY = "DeliveryAssetsManager.DELIVERY_ASSETS_SERVICES_KEY";

	public static DeliveryAssetsService getDeliveryAssetsService(String clazz) throws BaseTeamsException
	{
		DeliveryAssetsService deliveryAssetsService = null;
		Map<String, DeliveryAssetsService> deliveryAssetsServices = (Map<String, DeliveryAssetsService>) CacheManager
				.getInstance().getCachedObject("GENERAL_INFO", DELIVERY_ASSETS_SERVICES_KEY);
		if (deliveryAssetsServices != null)
		{
			deliveryAssetsService = deliveryAssetsServices.get(clazz);
		}
		if (deliveryAssetsService == null)
		{
			log.debug("Loading Delivery Assets Service ...");
			
			log.debug("Delivery Assets Service implementation class " + clazz);
			try
			{
				// Requires a public no-argument constructor, and any failure here, such as an
				// unknown class name, is rethrown as a BaseTeamsException.
				deliveryAssetsService = (DeliveryAssetsService) Class.forName(clazz).newInstance();
			}
			catch (Exception e)
			{
				throw new BaseTeamsException("message.error.common.invalid-configuration",
						"Invalid delivery assets service. Cannot instantiate class " + clazz + ':' + e, e);
			}

			if (deliveryAssetsServices == null)
			{
				deliveryAssetsServices = new HashMap<String, DeliveryAssetsService>();
			}
			// The new instance is added to the map read from the cache, or to a fresh map on first
			// use, and the map is written back under the same key so later calls find it.
			deliveryAssetsServices.put(clazz, deliveryAssetsService);

			CacheManager.getInstance().setCachedObject("GENERAL_INFO",
					DELIVERY_ASSETS_SERVICES_KEY, deliveryAssetsServices);
			log.debug("Delivery Assets Service cached.");
		}
		return deliveryAssetsService;
	}
}
