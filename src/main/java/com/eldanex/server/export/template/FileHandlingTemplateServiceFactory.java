package com.eldanex.server.export.template;

import com.eldanex.bpm.EldanexBpmException;
import com.eldanex.server.export.template.service.SimpleFileHandlingTemplateService;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

/**
 * Reads in the class information from the system settings and returns a
 * class for FileHandlingTemplateService.
 *
 */
public class FileHandlingTemplateServiceFactory {
	
	/**
	 * Creates the FileHandlingTemplateService named in the system settings.
	 * Throws an exception if the class cannot be found, does not implement
	 * FileHandlingTemplateService or cannot be instantiated.
	 * 
	 * @return FileHandlingTemplateService
	 * @throws EldanexBpmException
	 */
    public static FileHandlingTemplateService getService() throws EldanexBpmException {
        // Falls back to SimpleFileHandlingTemplateService when the
        // EXPORT/SERVER/FILE_HANDLING_TEMPLATE_SERVICE setting is absent.
        String fileHandlingTempateServiceClass = SystemSettingTaskHelper.getSystemSetting("EXPORT", "SERVER", "FILE_HANDLING_TEMPLATE_SERVICE", SimpleFileHandlingTemplateService.class.getName());
    	Class fileHandlingTemplateServiceClass = null;
    	try {
    		fileHandlingTemplateServiceClass = Class.forName(fileHandlingTempateServiceClass);
    	}
    	catch ( ClassNotFoundException e) {
    		throw new EldanexBpmException("message.error.filehandlingtemplate.unable_to_locate", "Unable to locate FileHandlingTempalteService :" + fileHandlingTempateServiceClass, e);
    	}
    	
    	// The interface check comes before instantiation, so a wrong class is rejected without
    	// running its constructor.
    	if( ! FileHandlingTemplateService.class.isAssignableFrom(fileHandlingTemplateServiceClass)) {
    		throw new EldanexBpmException("message.error.filehandlingtemplate.must-implement-filehandlingtempalteservice", "FileHandlingTempalteService class must implement FileHandlingTempalteService interface. [" + fileHandlingTemplateServiceClass+ "]");
    	}
    	
    	FileHandlingTemplateService fileHandlingService;
    	
    	
    	try {    		
    		// Requires a public no-argument constructor; a new instance is created on every call.
    		fileHandlingService = (FileHandlingTemplateService) fileHandlingTemplateServiceClass.newInstance();
    		
    	} catch (InstantiationException e) {
    		// Instantiation failures are reported with the process-server message key.
    		throw new EldanexBpmException("message.error.bpm.cannot-connect-process-server", "Unable to Connect Process Instance", e);
		} catch (IllegalAccessException e) {
			throw new EldanexBpmException("message.error.bpm.cannot-connect-process-server", "Unable to Connect Process Instance", e);
		}
    	
    	return fileHandlingService;
    }

}
