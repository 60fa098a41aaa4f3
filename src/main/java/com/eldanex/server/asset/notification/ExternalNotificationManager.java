/*
 * Builds the list of external notification services named in the
 * SERVER/EVENTS/EXTERNAL_NOTIFICATION_SERVICES system setting and stores it in the EVENT_INFO
 * cache region. Later calls reuse the same instances until that cache entry is cleared.
 */
package com.eldanex.server.asset.notification;

import com.eldanex.asset.notification.ExternalNotificationService;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides the configured external notification services.
 * 
 */
public class ExternalNotificationManager {

	private static final Log log = LogFactory.getLog(ExternalNotificationManager.class);

	/**
	 * Cache keys for externalNotificationServices
	 */
	private static final String EXTERNAL_NOTIIFCATION_SERVICES_KEY = "ExternalNotificationManager.EXTERNAL_NOTIFICATION_SERVICES_KEY";

	/**
	 * External Notification Services
	 * 
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public static List<ExternalNotificationService> getExternalNotificationServices() throws BaseTeamsException {

		// A cache miss yields null, which triggers loading from the system setting.
		List<ExternalNotificationService> externalNotificatoinServices = (List) CacheManager.getInstance().getCachedObject(
		    "EVENT_INFO", EXTERNAL_NOTIIFCATION_SERVICES_KEY);

		if (externalNotificatoinServices == null) {

			//
			// If there is no Notification services defined then initialize an
			// empty list, otherwise instantiate classes.
			//
			log.debug("Loading event external Notification Services ...");
			String classesString = SystemSettingTaskHelper.getSystemSetting("SERVER",
			    "EVENTS", "EXTERNAL_NOTIFICATION_SERVICES");

			// A missing or empty setting caches an empty list, so the setting is not read again
			// while the entry stays cached.
			if (classesString == null || classesString.length() == 0) {
				log.info("No External Notification Services specified");
				externalNotificatoinServices = new ArrayList<ExternalNotificationService>(0);
			} else {

				// StringUtils.split drops empty tokens, so "A,,B" yields two class names, and each
				// name is trimmed before loading.
				String[] externalNotificationServiceClasses = StringUtils.split(classesString, ',');

				externalNotificatoinServices = new ArrayList<ExternalNotificationService>(externalNotificationServiceClasses.length);
				for (int i = 0; i < externalNotificationServiceClasses.length; ++i) {
					@SuppressWarnings("rawtypes")
					Class clazz = null;
					String className = externalNotificationServiceClasses[i].trim();
					log.debug("Creating listener class " + className);
					try {
						// Each class needs an accessible no-argument constructor and must
						// implement ExternalNotificationService. Any failure, including a failed
						// cast, throws before anything is cached, so the next call retries the
						// whole list.
						clazz = Class.forName(className);
						externalNotificatoinServices.add((ExternalNotificationService) clazz.newInstance());

					} catch (Exception ex) {
						throw new BaseTeamsException("message.error.common.invalid-configuration",
						    "Invalid External Notification Services configuration. Cannot instantiate class " + className + ':' + ex, ex);
					}
				}
			}
			log.debug("External Notification Services cached.");
			CacheManager.getInstance().setCachedObject("EVENT_INFO", EXTERNAL_NOTIIFCATION_SERVICES_KEY,
			    externalNotificatoinServices);
		}

		return externalNotificatoinServices;
	}

}
