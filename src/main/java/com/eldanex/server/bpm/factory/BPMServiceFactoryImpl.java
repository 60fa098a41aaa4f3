/*
 * Resolves the BPMService for a user by reading the configured plugin class name from system
 * settings, then reusing the plugin cached for the caller's security session when its class
 * matches that name. Otherwise it loads, checks, instantiates and initializes a new plugin.
 * Class-loading failures, classes that do not implement BPMServicePlugin and instantiation errors
 * are rethrown as EldanexBpmException with a message key. A freshly built plugin is cached per
 * session unless the user is BPM-internal, so later calls in the same session skip construction.
 */
package com.eldanex.server.bpm.factory;

import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.BPMServiceFactory;
import com.eldanex.bpm.BPMServicePlugin;
import com.eldanex.bpm.BpmAuthenticationException;
import com.eldanex.bpm.BpmConnectionException;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.encryption.encryption.BPMLoginDataReader;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BPMServiceFactoryImpl implements BPMServiceFactory {

	public static final String BPM_CONCRETE_CLASS = "BPM_CONCRETE_CLASS";
	public static final String DEFAULT_BPM_SERVICE = "com.weldero.mediamanager.bpm.plugin.server.OpenTextBPMService";

	/**
	 * Created eagerly when the class loads and returned by getInstance; the class has no explicit
	 * constructor, so other instances can still be made with new.
	 */
	private static BPMServiceFactoryImpl _instance = new BPMServiceFactoryImpl();
	private static final Log log = LogFactory
			.getLog(BPMServiceFactoryImpl.class);

	public static BPMServiceFactoryImpl getInstance() {
		return _instance;
	}

	/**
	 * Read on every getBPMService call, so a changed setting takes effect on the next call for any
	 * session whose cached plugin has a different class.
	 */
	protected String getBpmServiceClassName() {
		// BPM == Category
		// SERVER == SubCategory
		// BPM_CONCRETE_CLASS == Setting Name

		return SystemSettingTaskHelper.getSystemSetting(
				"BPM", "SERVER", BPM_CONCRETE_CLASS, DEFAULT_BPM_SERVICE);
	}

	@Override
	public BPMService getBPMService(String loginUserId,
			SecuritySession securitySesssion) throws EldanexBpmException,
			BpmAuthenticationException, BpmConnectionException {
		String bpmConcreteClass = getBpmServiceClassName();
		// The session id as text is the cache category and the key is fixed, so each session holds
		// at most one plugin.
		String sessionCacheCategory = Integer
				.toString(securitySesssion.getId());

		String key = "BPM_PROCESS";

		BPMServicePlugin bpmServicePlugin = null;
		bpmServicePlugin = (BPMServicePlugin) CacheManager
				.getInstance().getCachedObject(sessionCacheCategory, key);

		// A cached plugin is reused only when its runtime class name equals the configured name
		// exactly; after the setting changes, the mismatch forces a rebuild.
		if (bpmServicePlugin != null
				&& bpmServicePlugin.getClass().getName()
						.equals(bpmConcreteClass)) {
			log.debug("Retrieved BPM delegate from cache.");
		} else {
			log.info("No BPM delegate cached or bpm configuration changed, constructing new delegate for the user:"
					+ loginUserId);

			log.debug("BPM Server Concerete Implementation: "
					+ bpmConcreteClass);

			Class bpmServicePluginClass = null;
			try {
				bpmServicePluginClass = Class.forName(bpmConcreteClass);
			} catch (ClassNotFoundException e) {
				throw new EldanexBpmException(
						"message.error.bpm.cannot-connect-process-server",
						"Unable to locate BPMServicePlugin :"
								+ bpmConcreteClass, e);
			}

			// Checked before instantiation so a wrong class fails with its own message key rather
			// than a ClassCastException at the cast below.
			if (!BPMServicePlugin.class
					.isAssignableFrom(bpmServicePluginClass)) {
				throw new EldanexBpmException(
						"message.error.bpm.must-implement-bpmserviceplugin",
						"BPM Service class must implement BPMServicePlugin. [" + bpmConcreteClass + "]");
			}

			try {
				// Needs an accessible no-argument constructor; otherwise the
				// InstantiationException or IllegalAccessException handlers below map the failure.
				bpmServicePlugin = (BPMServicePlugin) bpmServicePluginClass
						.newInstance();

				if (bpmServicePlugin != null) {
					// append the session's domain to the login name unless
					// it already carries that domain

					StringBuffer domainLoginName = new StringBuffer(loginUserId);
					// With domain "corp": "user" becomes "user@corp"; "user@CORP" stays unchanged
					// because the match ignores case; "user@other" becomes "user@other@corp".
					if (securitySesssion.getDomainName() != null) {
						if (loginUserId.indexOf('@') == -1) {
							domainLoginName = domainLoginName
									.append('@')
									.append(securitySesssion.getDomainName());
						} else if (!loginUserId
								.toLowerCase()
								.endsWith(
										"@"
												+ securitySesssion
														.getDomainName()
														.toLowerCase())) {
							domainLoginName = domainLoginName
									.append('@')
									.append(securitySesssion.getDomainName());
						}
					}

					// The plugin gets the domain-qualified name, but the raw loginUserId still
					// decides caching below.
					bpmServicePlugin.initialize(domainLoginName.toString(),
							securitySesssion.getOtdsValidatedOTMMTicket());
				}

				// Internal BPM users do not get a cached delegate
				if (!BPMLoginDataReader.isUserBPMInternal(loginUserId)) {
					// This overwrites any plugin of the old class stored under the same key; for
					// internal users nothing is stored, so every call builds and initializes a new
					// plugin.
					CacheManager.getInstance().setCachedObject(
							sessionCacheCategory, key, bpmServicePlugin);
				}

			} catch (InstantiationException e) {
				throw new EldanexBpmException(
						"message.error.bpm.cannot-connect-process-server",
						"Unable to Connect Process Instance", e);
			} catch (IllegalAccessException e) {
				throw new EldanexBpmException(
						"message.error.bpm.cannot-connect-process-server",
						"Unable to Connect Process Instance", e);
			}
		}

		return bpmServicePlugin;
	}

}
