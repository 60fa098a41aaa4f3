package com.eldanex.server.tools.lockunlockfields;

import com.eldanex.common.SystemProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Every external entity, whatever its public or system id, resolves to the one utility DTD under
 * the Teams home.
 */
public class LockUnLockUtilityDtdResolver implements EntityResolver {
	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(LockUnLockUtilityDtdResolver.class);

	/**
	 * The path is built once when the class loads, so changing the Teams home later has no effect.
	 */
	private static final String DTD_PATH = SystemProperty.getTeamsHome() +  "/data/LockUnlockUtility.dtd";

	/**
	 * resolveEntity method will be called when xml parsing.
	 * 
	 * @param publicid
	 * @param systemid
	 * @return InputSource of actual DTD file
	 * @see org.xml.sax.EntityResolver#resolveEntity(java.lang.String,
	 *      java.lang.String)
	 */
	public InputSource resolveEntity(String publicid, String systemid) {
		log.debug("Started resolveEntity() DTD_PATH is :" + LockUnLockUtilityDtdResolver.DTD_PATH);
		return new InputSource(LockUnLockUtilityDtdResolver.DTD_PATH);
	}
}
