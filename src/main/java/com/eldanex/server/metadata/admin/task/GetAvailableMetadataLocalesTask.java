/*
 * Returns the JVM's installed locales, narrowed to those with no script, variant or extension, as
 * MetadataLocale code/display-name pairs. It reads no storage, so the list reflects the running
 * Java runtime rather than configured locales.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataLocale;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAvailableMetadataLocalesTask extends TeamsTask<List<MetadataLocale>> {

    private static final Log log = LogFactory
            .getLog(GetAvailableMetadataLocalesTask.class);

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
			{
			}

	@Override
	protected TaskResult<List<MetadataLocale>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {		
		log.trace(">>>ExecuteTask. GetAvailableMetadataLocalesTask");
		
		//Get available locale list
		List<Locale> availableLocales =LocaleUtils.availableLocaleList();
		List<MetadataLocale> metadataLocales=new ArrayList<MetadataLocale>();
		
		//Extract relevant details 
		for (Locale xlocale : availableLocales) {
			boolean validLocale = true;
			// toString gives codes such as "en" or "en_US", which become the stored code.
			String langCode=xlocale.toString();
			String locScript=xlocale.getScript();
			String locVariant=xlocale.getVariant();
			Set<Character> locExtensions =xlocale.getExtensionKeys();
			// A locale string such as "sr_RS_#Latn" carries a script and is dropped, so only
			// language and optional country codes remain.
			if (locScript.length() > 0 || locVariant.length() > 0 || !locExtensions.isEmpty()) {
				// Skip locales with a script, variant or extensions
				validLocale = false;
			} else {
				if (validLocale) {
					MetadataLocale mdLocale= new MetadataLocale();
					mdLocale.setCode(langCode);
					// The display name is rendered in the JVM's default locale, for example
					// "English (United States)".
					mdLocale.setLanguage(xlocale.getDisplayName());
					metadataLocales.add(mdLocale);
				}
			}
		}		
        TaskResult<List<MetadataLocale>> result = new TaskResult<List<MetadataLocale>>();
        result.setResultObject(metadataLocales);
        log.trace("<<<ExecuteTask. GetAvailableMetadataLocalesTask");
        return (result);		
	}
}
