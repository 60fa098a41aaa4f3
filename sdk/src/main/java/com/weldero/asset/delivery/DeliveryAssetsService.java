package com.weldero.asset.delivery;

import java.util.Map;

import com.eldanex.common.exception.BaseTeamsException;

/**
 * DeliveryAssetsService contract of the asset.delivery area, with the methods its callers use.
 */
public interface DeliveryAssetsService {
	/**
	 * Delivers the assets named in the data (the entries of the delivery message) to their target.
	 */
	void deliverAssets(Map<String, Object> data) throws BaseTeamsException;
}
