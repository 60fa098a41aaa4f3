/*
 * Creates the file handling template service named by a preference, and falls back to
 * SimpleFileHandlingTemplateService when none is set. Each call loads the class by name, checks
 * that it implements FileHandlingTemplateService, and builds a new instance through its
 * no-argument constructor, so callers never share an instance. Failures in lookup, type check or
 * construction are all rethrown as EldanexBpmException.
 */
package com.eldanex.server.export.template;

import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.server.export.template.service.SimpleFileHandlingTemplateService;

public class FileHandlingTemplateServiceFactory {
	
	public static FileHandlingTemplateService getService() throws EldanexBpmException {
		
		String fileHandlingTempateServiceClass = Preferences.getPreference("EXPORT", "SERVER", "FILE_HANDLING_TEMPLATE_SERVICE", SimpleFileHandlingTemplateService.class.getName());
		
		Class fileHandlingTemplateServiceClass = null;
		
		try {
			fileHandlingTemplateServiceClass = Class.forName(fileHandlingTempateServiceClass);
		} 
		catch (ClassNotFoundException e) {
			throw new EldanexBpmException("message.error.filehandlingtemplate.unable_to_locate", "Unable to locate FileHandlingTempalteService :" + fileHandlingTempateServiceClass, e);
		}

		// Checked before instantiation, so a wrongly configured class is rejected without running
		// its constructor.
		if (! FileHandlingTemplateService.class.isAssignableFrom(fileHandlingTemplateServiceClass)) {
			throw new EldanexBpmException("message.error.filehandlingtemplate.must-implement-filehandlingtempalteservice", 
					"FileHandlingTempalteService class must implement FileHandlingTempalteService interface. [" + fileHandlingTemplateServiceClass + "]");
		}
		
		try {
			// Class.newInstance needs an accessible no-argument constructor. An abstract class, or
			// one without such a constructor, ends up in the catch blocks below.
			FileHandlingTemplateService fileHandlingService = (FileHandlingTemplateService) fileHandlingTemplateServiceClass.newInstance();
			return fileHandlingService;
		} catch (InstantiationException e) {
			throw new EldanexBpmException("message.error.bpm.cannot-connect-process-server", "Unable to Connect Process Instance", e);
		} catch (IllegalAccessException e) {
			throw new EldanexBpmException("message.error.bpm.cannot-connect-process-server", "Unable to Connect Process Instance", e);
		}
	}
	
}
