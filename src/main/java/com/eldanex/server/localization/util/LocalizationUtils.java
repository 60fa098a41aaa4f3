package com.eldanex.server.localization.util;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.server.system.task.AddOrUpdateSystemSettingTask;
import com.eldanex.system.SystemConfigurationData;
import com.eldanex.system.SystemServiceConstants;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for localization tasks.
 */
public class LocalizationUtils {

    /**
     * Adds the given locale codes to the supported locales system setting, if they are not already in it.
     */
    public static void updatedSupportedLocalesConfigSetting(Set<String> uploadedLocaleCodeSet, TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // A null or empty set leaves the setting untouched and never reads it.
        if (uploadedLocaleCodeSet != null && !uploadedLocaleCodeSet.isEmpty()) {
            // Make a copy of the uploaded locale code set, to avoid manipulating the incoming parameter
            Set<String> localLocaleCodeSet = new HashSet<String>(uploadedLocaleCodeSet);
            
            PrefDataId prefId = new PrefDataId("COMMON", "CLIENT",
                    SystemServiceConstants.SUPPORTED_LOCALES);
            
            SystemConfigurationData data = SystemStorageManager.getInstance().retrieveSystemConfigurationDataByPrefDataIdTask(prefId,
                    request.getStorageContext());
            if (data == null)
            {
                throw new BaseTeamsException("message.error.system.settings.retrieval.failed",
                    "Error retrieving " + SystemServiceConstants.SUPPORTED_LOCALES + " system setting");
            }

            // Remove the locale codes that are already in the current system setting.
            String supportedLocalesValue = data.getValue();
            Set<String> supportedLocaleCodeSet = new HashSet<String>();
            if (StringUtils.isNotBlank(supportedLocalesValue)) {
                // The setting is a colon-separated list of locale codes. Blank tokens are skipped
                // and the rest trimmed, so "en_US: fr_FR::" yields {en_US, fr_FR}.
                StringTokenizer xstrTokenizer = new StringTokenizer(supportedLocalesValue, ":");
                while (xstrTokenizer.hasMoreElements()) {
                    String xtoken = xstrTokenizer.nextToken();
                    if (StringUtils.isNotBlank(xtoken)) {
                        supportedLocaleCodeSet.add(xtoken.trim());
                    }
                }
            }
            localLocaleCodeSet.removeAll(supportedLocaleCodeSet);

            // Update the "supported locales" system setting if there are any new localization file locale entries
            if (!localLocaleCodeSet.isEmpty()) {
                StringBuffer buf = new StringBuffer();
                boolean previousEntry = false;
                
                // New codes are appended to the stored value as it stands, so "en_US" plus {de_DE}
                // becomes "en_US:de_DE". Their order follows HashSet iteration and is not fixed.
                if(StringUtils.isNotBlank(supportedLocalesValue)) {
                    buf.append(supportedLocalesValue);
                    previousEntry = true;
                 }
                 for (String localeCode : localLocaleCodeSet) {
                     if(previousEntry) {
                         buf.append(":");
                     }
                     buf.append(localeCode);
                     previousEntry = true;
                 }
                
                data.setValue(buf.toString());
                
                AddOrUpdateSystemSettingTask task = new AddOrUpdateSystemSettingTask(data);
                task.execute(request, session);
            }
        }
    }
    
    /**
     * Validates if the provided locale code is valid. A provided locale code is valid if there
     * is an available locale associated with the value.
     * 
     * @param localeCode the locale code value to verify
     * @return the Locale object for the locale code value
     * @throws BaseTeamsException thrown if there is any error validating the locale code
     */
    public static Locale validateLocaleCode(String localeCode) throws BaseTeamsException {
        // A code is rejected if no available JVM locale matches it. A malformed code makes
        // LocaleUtils.toLocale throw IllegalArgumentException rather than this BaseTeamsException.
        Locale localeObj = LocaleUtils.toLocale(localeCode);
        if (localeObj == null || !LocaleUtils.isAvailableLocale(localeObj)) {
            throw new BaseTeamsException("message.error.localization.locale-code.not-found",
                    "Locale code [" + localeCode + "] not found");
        }
        // Locale.getCountry returns an empty string rather than null, so a code with no country is
        // not rejected by this check.
        if (localeObj.getCountry() == null) {
            throw new BaseTeamsException("message.error.localization.locale-code.invalid",
                    "Locale code [" + localeCode + "] missing country code");
        }
        return localeObj;
    }
}
