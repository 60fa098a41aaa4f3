package com.weldero.asset.delivery;

/**
 * DeliveryAssetsService contract of the asset.delivery area, with the methods its callers use.
 */
public interface DeliveryAssetsService {


}
