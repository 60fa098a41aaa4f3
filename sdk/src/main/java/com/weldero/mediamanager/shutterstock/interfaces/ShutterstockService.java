/*
 * Declares the five remote Shutterstock operations: creating tokens from a code, validating them,
 * logging them out, reading one object's info and retrieving assets. Each takes the caller's
 * SecuritySession and reports failure as BaseTeamsException, and ShutterstockServiceLocal declares
 * the same signatures.
 */
package com.weldero.mediamanager.shutterstock.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.weldero.mediamanager.shutterstock.ObjectInfo;
import com.weldero.mediamanager.shutterstock.RetrieveShutterstockAssetsRequest;
import com.weldero.mediamanager.shutterstock.TokenValidation;

/**
 * Remote business methods of ShutterstockBean, as the bean declares them.
 */
public interface ShutterstockService {

	void generateShutterstockTokens(String code, SecuritySession securitySession) throws BaseTeamsException;

	TokenValidation validateShutterstockTokens(SecuritySession securitySession) throws BaseTeamsException;

	boolean logoutShutterstockTokens(SecuritySession securitySession) throws BaseTeamsException;

	ObjectInfo retrieveShutterstockObjectInfo(String shutterstockId, String mediaType, String languageCode, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Returns a boxed Long rather than long, so unboxing it without a null check fails if an
	 * implementation returns null.
	 */
	Long retrieveShutterstockAssets(RetrieveShutterstockAssetsRequest retrieveShutterstockAssetsRequest, SecuritySession securitySession) throws BaseTeamsException;
}
