/*
 * Writes uploaded archive bytes to a zip named after the location inside the branding directory,
 * extracts it into a sibling folder of the same name, and then deletes the zip. Files that already
 * exist in that folder are replaced. Only the entries beside branding.html in the archive are
 * extracted. An IOException from writing or extracting is rethrown as a BaseTeamsException
 * carrying the message key and the original message.
 */
package com.eldanex.server.branding.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.branding.util.BrandingUtils;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UploadBrandingUiComponentsTask extends TeamsTask {
	@SuppressWarnings("unused")
	private static final Log log = LogFactory.getLog(UploadBrandingUiComponentsTask.class);

	private byte[] brandingUiComponents;
	private String location;

	public UploadBrandingUiComponentsTask(byte[] brandingUiComponents, String location){
		this.brandingUiComponents = brandingUiComponents;
		this.location = location;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		assertParameterNotNull("brandingUiComponents",brandingUiComponents);
		assertParameterNotNull("location",location);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		File dstBrandingDir = AdminImportUtils.getBrandingDirectory();
		// The extraction target has no extension: for location "acme" it is <branding>/acme, while
		// the archive is written to <branding>/acme.zip below.
		File absoluteZipFileNoExtension = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dstBrandingDir), FilenameConflictUtils.validateFilenameForPathTraversal(this.location));
		File tempZip = null;
		
		try{
			tempZip = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(dstBrandingDir), FilenameConflictUtils.validateFilenameForPathTraversal(this.location + ".zip"));
			FileUtils.writeByteArrayToFile(tempZip, this.brandingUiComponents);
			// Passing true makes existing files at the target be deleted and rewritten.
			BrandingUtils.unzipAtBrandingHtml(absoluteZipFileNoExtension,  tempZip.getAbsoluteFile(),true);
			// This line is reached only when extraction returned without throwing.
			tempZip.delete();
			
		} catch (IOException e){
			throw new BaseTeamsException("ComponentMsg65541", e.getMessage());
		} 
		return new TaskResult<>();
	}
}
