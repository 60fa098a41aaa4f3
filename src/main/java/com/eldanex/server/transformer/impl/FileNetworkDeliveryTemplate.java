/*
 * Copies export files into a named folder under a network directory, keeping each file's subfolder
 * relative to the managed directory root. The base path and the folder name are the first and
 * second attribute values, read by position.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Template for delivering files to a file network location
 *
 */
public class FileNetworkDeliveryTemplate extends AbstractManagedDirectoryDeliveryTransformer
{
	private static final Log log = LogFactory.getLog(FileNetworkDeliveryTemplate.class);
	
	/**
	 * Main method to deliver the files to the File Network
	 *
	 * @param transformerInstance
	 * @param fileList
	 *            The list of files to deliver
	 * @return the transformation result.
	 */
	@Override
	protected ExportJobTransformationResult performDelivery(TransformerInstance transformerInstance, List<File> fileList) 
			throws BaseTeamsException
	{
		boolean uploadSuccessful = false;
		log.debug(">>FileNetworkDeliveryTemplate");
		try
		{
			List<TransformerInstanceValue> arguments = transformerInstance.getAttributeValues();
			// Arguments are taken by list position, not by argument number, so the attribute order
			// must be base path first, then folder name.
			String uncPath = arguments.get(0).getValue();
			String folderName = arguments.get(1).getValue();
			
			String destinationFilePath = null;
			// The base path must already exist as a directory. Only the destination folder and its
			// subfolders are created here.
			if (StringUtils.isEmpty(uncPath) || !new File(uncPath).isDirectory()) {
				throw new BaseTeamsException("message.error.file.network.delivery.invalid.unc.path",
						"Invalid network path provided.");
			} 

			if (!StringUtils.isNotBlank(folderName)) {
				throw new BaseTeamsException("message.error.file.network.delivery.folder.name.null",
						"Destination folder name should not be null.");
			}
			
			// Avoids a doubled separator. For example, "\\srv\share" plus "batch1" gives
			// "\\srv\share\batch1", and a trailing separator is not repeated.
			destinationFilePath = (uncPath.endsWith(File.separator)) ? uncPath + folderName 
					: uncPath + File.separator+folderName;

			File targetDirectory = new File(destinationFilePath);
			FilenameConflictUtils.verifyFilePathForDataTraversal(targetDirectory);

			// mkdir creates only the last level. An existing folder is reused with a warning, and
			// any other failure aborts the delivery.
			if (targetDirectory.mkdir()) {
				log.debug("Target delivery directory created!");				
			}
			else if(targetDirectory.exists()){
				log.warn("Target delivery directory already exists!");	
			}
			else {
				log.error("Failed to create Target delivery directory!");
				throw new BaseTeamsException("message.error.file.network.delivery.folder.creation.failed",
						"Destination folder name should not be null.");
			}
			
			for (File sourceFile : fileList) {
				// Recreates the file's subfolder under the destination. For example, root/a/x.pdf
				// goes to destination/a/x.pdf.
				File destDirectory = new File(destinationFilePath, FilenameConflictUtils
						.getRelativePath(this.managedDirectoryRoot.getAbsolutePath(), sourceFile.getParent()));
				if (!destDirectory.exists()) {
					destDirectory.mkdirs();
				}
				File destinationFile = new File(destDirectory, sourceFile.getName());
				FileUtils.copyFile(sourceFile, destinationFile, true);
				log.trace("Uploaded " + sourceFile.getName() + " to the file network");
			}			
		}
		catch (Exception e)
		{			
			log.error("File network upload failed", e);
			throw new BaseTeamsException("message.error.file.network.delivery.failed", "File network upload failed", e);
		}
		
		// This is reached only if every copy succeeded, because any failure throws, so a returned
		// result always reports success.
		uploadSuccessful = true;	
		ExportJobTransformationResult transformResult = new ExportJobTransformationResult(uploadSuccessful);
		log.debug("<<FileNetworkDeliveryTemplate");
		return transformResult;
	}

}
