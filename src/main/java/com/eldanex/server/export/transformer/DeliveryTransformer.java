package com.eldanex.server.export.transformer;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.common.video.DeliveryProfileDetail;
import com.eldanex.common.video.DeliveryProfileException;
import com.eldanex.common.video.DeliveryProfileHelper;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import dk.eos.net.ftp.Ftp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Export-job transformer that delivers asset files and the export XML to a filesystem or FTP
 * destination named by a delivery profile. Content and metadata may go to different destination
 * types.
 */
public class DeliveryTransformer extends BaseTransformer implements ExportJobTransformer{

	private static final Log log = LogFactory.getLog(DeliveryTransformer.class.getName());

	/**
	 * Static and overwritten by initialize, so the last initialized instance sets the id for every
	 * instance.
	 */
	private static String transformerId = "ELDANEX.TRANSFORMER.VIDEO DELIVERY";

	private static final String DEST_TYPE_FTP = "ftp";
	private static final String DEST_TYPE_FILE = "file";
	private static final String DEST_HOSTNAME_KEY = "hostname";
	private static final String DEST_USERNAME_KEY = "username";
	private static final String DEST_PASSWORD_KEY = "password";
	private static final String DEST_PATH_KEY = "path";
	/**
	 * Default ctor
	 */
	public DeliveryTransformer() {
		super();
	}
	
	/**
	 * initialize the delivery transformer
	 */
	@Override
	public void initialize(TransformerInfo info, Map<String,String> configurationAttributesMap) {
		log.debug(">> initialize()");
		// Replaces the class-wide default id with the configured one; this affects all instances,
		// not just this one.
		transformerId = info.getId().asString();
		log.debug("<< initialize()");
	}
	
	/**
	 * Perform the transformation ...
	 */
	@Override
	public ExportJobTransformationResult transformJobContent( List<File> transformedFiles, List<TransformerAssetWrapper> assetList, 
			File exportXmlFile, File workingDir, List<TransformerArgument> argList, ExportList exportList, ServerPluginResources resources) 
			throws BaseTeamsException {
		log.debug(">> transformJobContent() - delivery transformer");
		// argList is dereferenced here, before the null check below, so a null list raises
		// NullPointerException rather than the argument exception.
		log.debug("number of arg's passed = " + argList.size());
		if (argList == null || argList.size() < 3) {
			throw new BaseTeamsException("error.video.delivery.transformer.no.arguments.passed", "Inadequate number of arguments have been passed to the Delivery transformer. Delivery transformer requires certain arguments to be passed by the caller."); 
		}
		if (log.isDebugEnabled()) {
			showInputs(transformedFiles, assetList, exportXmlFile, workingDir, argList, exportList, resources);
		}
		
		ExportJobTransformationResult exportResult = new ExportJobTransformationResult(false);
		// arg 0 - name of the delivery profile
//		arg 0 notes - delivery profile for deliver content and metadata to FTP destination and destination type for both content and metadata is set to ftp
//					- delivery profile for deliver content and metadata to file system destination and destination type for both content and metadata is set to file system
//					- delivery profile for deliver content to FTP destination and metadata to the file system (or visa versa) and the destination type for content is set to 'ftp' and 
//                     the destination type for metadata is set to 'file' (or visa versa) 
		String deliveryProfileName = argList.get(0).getArgumentOption();
		log.debug("delivery profile name: " + deliveryProfileName);
		
		//Getting Content Destination Type
		String contentDestType = getContentDestType(deliveryProfileName);
		log.debug("Content destination type: " + contentDestType);
		
		//Getting Metadata Destination Type
		String metadataDestType = getMetadataDestType(deliveryProfileName);
		log.debug("Metadata destination type " + metadataDestType);
		
		List<File> filesToDeliver = getFilesToDeliver(transformedFiles, assetList);
		
		// Stays true only if every branch that ran succeeded. In the split case the metadata
		// result overwrites the content result.
		boolean success = true;
		
		//Either both content and metadata destination types are same
		if(contentDestType.equals(metadataDestType))
		{
			if(contentDestType.equalsIgnoreCase(DEST_TYPE_FTP))
			{
				log.debug("FTP delivery");
				HashMap destParams = getDestinationParms(deliveryProfileName, DEST_TYPE_FTP);
				success = sendFilesViaFtp(filesToDeliver, exportXmlFile, workingDir, argList, exportList, deliveryProfileName, resources,destParams, true, true);
			}
			else if(contentDestType.equalsIgnoreCase(DEST_TYPE_FILE))
			{
				log.debug("FILE delivery");
				HashMap destParams = getDestinationParms(deliveryProfileName, DEST_TYPE_FILE);
				success = sendFilesViaFilesystem(filesToDeliver, exportXmlFile, workingDir, argList, exportList, deliveryProfileName, resources, destParams, true, true);
			}
			else
			{
				log.error("Delivery profile: " + deliveryProfileName + " specifies an unknown destination type: " + contentDestType);
				throw new BaseTeamsException("error.delivery.transformer.delivery.profile.destination", "Delivery profile: " + deliveryProfileName + " specifies an unknown destination type: " + contentDestType);
			}
		}
		else
		{
			//Checking content destination type
			if(contentDestType.equalsIgnoreCase(DEST_TYPE_FTP))
			{
				log.debug("FTP delivery");
				HashMap destParams = getDestinationParms(deliveryProfileName, DEST_TYPE_FTP);
				success = sendFilesViaFtp(filesToDeliver, exportXmlFile, workingDir, argList, exportList, deliveryProfileName, resources,destParams, true, false);
			}
			else if(contentDestType.equalsIgnoreCase(DEST_TYPE_FILE))
			{
				log.debug("FILE delivery");
				HashMap destParams = getDestinationParms(deliveryProfileName, DEST_TYPE_FILE);
				success = sendFilesViaFilesystem(filesToDeliver, exportXmlFile, workingDir, argList, exportList, deliveryProfileName, resources, destParams, true, false);
			}	
			
			//Checking metadata destination type
			if(metadataDestType.equalsIgnoreCase(DEST_TYPE_FILE))
			{
				log.debug("FILE delivery");
				HashMap destParams = getDestinationParms(deliveryProfileName, DEST_TYPE_FILE);
				// Renames the export list, and therefore the destination directory, to
				// "<login>_<timestamp>" when content goes to grassValley. This must happen before
				// the send, which reads the name.
				if (contentDestType.equals("grassValley")) {
					exportList.setName(new StringBuffer( resources.getSecuritySession().getLoginName() ).append("_").append(getDateTimeMilliStamp()).toString().toString());
				}
				success = sendFilesViaFilesystem(filesToDeliver, exportXmlFile, workingDir, argList, exportList, deliveryProfileName, resources, destParams, false, true);
			}
			else if(metadataDestType.equalsIgnoreCase(DEST_TYPE_FTP))
			{
				log.debug("FTP delivery");
				HashMap destParams = getDestinationParms(deliveryProfileName, DEST_TYPE_FTP);
				if (contentDestType.equals("grassValley")) {
					exportList.setName(new StringBuffer( resources.getSecuritySession().getLoginName() ).append("_").append(getDateTimeMilliStamp()).toString().toString());
				}
				success = sendFilesViaFtp(filesToDeliver, exportXmlFile, workingDir, argList, exportList, deliveryProfileName, resources, destParams, false, true);
			}		
		}

		// No email is sent on partial failure (missing files). Success mail goes only when
		// argument 1 is non-null.
		if(success)
		{
			if(argList.get(1).getArgumentOption() != null)
			{
				//send an email
				EmailHelper helper = new EmailHelper();
				helper.sendSuccessEmail(argList.get(1).getArgumentOption(), argList.get(2).getArgumentOption(), exportList, filesToDeliver);
			}
		}
		
		// Set regardless of success; missing source files do not fail the job.
		exportResult.setTransformationSuccessful(true);

		log.debug("Delivery transformer - successful");
		
		return exportResult;
	}
	
	/**
	 * get a list of files to deliver
	 * @param transformedFiles
	 * @param assetList
	 * @return
	 */
	List<File> getFilesToDeliver(List<File> transformedFiles, List<TransformerAssetWrapper> assetList)
	{
		log.debug(">>getFilesToDeliver()");
		List<File> deliveryFiles = new ArrayList<File>();
		log.debug("check if there are any transformedFiles");
		//		check if there are any items in the assetList
		log.debug("check if there are any items in the assetList");
		if (assetList != null) {
			log.debug("assetList item count: " + assetList.size());
			for (TransformerAssetWrapper t : assetList) {
				// add the asset Master File if not null
				if (t.getMasterFile() != null) {
					deliveryFiles.add(t.getMasterFile());
				}
				// add the supporting files if not null
				if (t.getSupportingFiles() != null) {
					log.debug("adding support files - count: " + t.getSupportingFiles().size());
					deliveryFiles.addAll(t.getSupportingFiles());					
				}
			}
		}
		log.debug("getFilesToDeliver()<<");
		return deliveryFiles;
	}
	
	/**
	 * send a list of files to the filesystem
	 * @param filesToDeliver
	 * @param exportXmlFile
	 * @throws BaseTeamsException
	 */
	public boolean sendFilesViaFilesystem(List<File> filesToDeliver, File exportXmlFile, File workingDir, List<TransformerArgument> argList, 
			ExportList exportList, String deliveryProfileName, ServerPluginResources resources,  HashMap destParms, boolean includeContent, boolean includeMetadata) throws BaseTeamsException {
		log.debug(">>sendFilesViaFilesystem()");

		// get the destination path
		String filePath = (String)destParms.get(DEST_PATH_KEY);
		log.debug("delivery profile name: " + deliveryProfileName + " has file system path parameter: " + filePath);
		String destDir = exportList.getName();
		List<File> failures = new ArrayList<File>();
		EmailHelper helper = new EmailHelper();
		
		// create the export directory name from the export list name
		String targetDir = new StringBuffer(filePath).append(File.separator)
								.append(destDir).toString();
		log.debug("file system path for delivered files: " + targetDir);
		// get a handle to the destination directory file
		File targetFileDir = new File( FilenameConflictUtils.verifyFilePathForDataTraversal(targetDir));

		//make the target directory
		log.debug("Make the target directory");
		
		if(!targetFileDir.exists())
		{
			// mkdir creates only the last level, so the configured path must already exist. A
			// failure is only logged, and the copy below then throws.
			boolean dirCreation = targetFileDir.mkdir();
			if(!dirCreation)
				log.debug("Failed to create directory " + targetFileDir.getName());
			else
				log.debug("Successfully created directory "+ targetFileDir.getName());
		}
		
		
		// copy the files
		try{
			// check to see if the files exist, if not, record them as failures
			log.debug("check for files that exist in the export working directory: " + workingDir.getAbsolutePath());
			if(includeContent)
			{
				for (File fileToDeliver : filesToDeliver) {
					if (fileToDeliver.exists() ) {
						// copy the file to the targetFileDir
						log.debug("File: " + fileToDeliver.getAbsolutePath() + " exists on the file system - copy the file to the destination");
						FileUtils.copyFileToDirectory(fileToDeliver, targetFileDir);
					} else {
						log.debug("File: " + fileToDeliver.getAbsolutePath() + " does not exist on the file system - therefore, cannot copy the file to the destination");
						failures.add(fileToDeliver);
					}
	
				}
			}
			if(includeMetadata)
			{
				// also copy the export xml file
				log.debug("Check for the export xml file in the export working directory: " + exportXmlFile.getAbsolutePath());
	            if ( exportXmlFile.exists() ) {
	                    // copy the asset properties file to the targetFileDir
	            		log.debug("The export xml file exists on the file system - copy the file to the destination");
	                    FileUtils.copyFileToDirectory(exportXmlFile, targetFileDir);
	            } else {
	            		log.debug("Export xml: " + exportXmlFile.getAbsolutePath() + " does not exist on the file system - therefore, cannot copy the file to the destination");
	            		failures.add(exportXmlFile);
	            }
			}
		}
		catch(Exception e)
		{
			log.error("File delivery error occured: " + e, e);
			//send an email
			if(argList.get(1).getArgumentOption() != null)
			{
				if(includeMetadata && includeContent)
					helper.sendFailureEmail(argList.get(1).getArgumentOption(), 
										argList.get(2).getArgumentOption(), 
										exportList, 
										failures, 
										true, 
										true);
				else if(includeMetadata && !includeContent)
					helper.sendFailureEmail(argList.get(1).getArgumentOption(), 
							argList.get(2).getArgumentOption(), 
							exportList, 
							failures,
							false, 
							true); // failed to export metadata to file system
				else if(!includeMetadata && includeContent)
					helper.sendFailureEmail(argList.get(1).getArgumentOption(), 
							argList.get(2).getArgumentOption(), 
							exportList, 
							failures, 
							true,
							false); // failed to export the content 
			}
			throw new BaseTeamsException("error.delivery.transformer.file", "File delivery error occured: " + e);
		}

		log.debug("sendFilesViaFilesystem()<<");
		if(!failures.isEmpty()){
			log.debug("Failed to copy files to file system");
			return false;
		} else {
			log.debug("Successfully copied files to file system");
			return true;
		}
	}

	/**
	 * send a list of files to an ftp host
	 * @param filesToDeliver
	 * @param exportXmlFile
	 * @throws BaseTeamsException
	 */
	public boolean sendFilesViaFtp(List<File> filesToDeliver, File exportXmlFile, File workingDir, List<TransformerArgument> argList, ExportList exportList, String deliveryProfileName, ServerPluginResources resources, HashMap destParms, boolean includeContent, boolean includeMetadata) throws BaseTeamsException {
		log.debug(">>sendFilesViaFtp()");

//			get the destination hostname, username, password and path
		String ftpHost = (String)destParms.get(DEST_HOSTNAME_KEY);
		String ftpUser = (String)destParms.get(DEST_USERNAME_KEY);
		String ftpPassword = (String)destParms.get(DEST_PASSWORD_KEY);
		String ftpPath = (String)destParms.get(DEST_PATH_KEY); // ftp path arg is optional
		String destDir = exportList.getName();
		List<File> failures = new ArrayList<File>();
		EmailHelper helper = new EmailHelper();
		log.debug("ftp host: " + ftpHost + " - ftp user: " + ftpUser + " - ftp path: " + ftpPath + " - destination directory: " + destDir);
		
		// FTP the file 
		try{
			Ftp ftp = new Ftp();
			// connect to the ftp host
			log.debug("connect to ftp host: " + ftpHost);
			ftp.connect(ftpHost);
			//log in as the specified user
			log.debug("log in to ftp host as user: " + ftpUser);
			ftp.login(ftpUser, ftpPassword);
			// set the ftp type to binary
			ftp.setType('I');

			log.debug("current ftp directory: " + ftp.pwd());
			// cd into the "path" (if provided), then make a directory named after the export list - and then cd into it
			if(ftpPath != null && ftpPath.length() > 0) {
				// cd to the additional path directories that are appended to the specified ftp destination directory to create the fully qualified destination directory
				log.debug("cd into \"path\" directory: " + ftpPath);
				ftp.cd(ftpPath);
				log.debug("after cd " + ftpPath + " - current ftp directory: " + ftp.pwd());
			}
			// try to make the new destination directory
			try {
				log.debug("create the destination directory: " + destDir);
				ftp.mkdir(destDir);
			}
			catch(Exception e) {
				log.debug("An error occurred making directory: " + destDir);
			}
			// now, cd to the new destination directory
			log.debug("cd to the destination directory: " + destDir);
			ftp.cd(destDir);
			log.debug("after cd " + destDir + " - current ftp directory: " + ftp.pwd());

			// ftp the files
//	 		check to see if the files exist, if not, record them as failures
			log.debug("check for files that exist in the export working directory: " + workingDir.getAbsolutePath());
			if(includeContent)
			{
				for (File fileToDeliver : filesToDeliver) {
					if (fileToDeliver.exists() ) {
						// ftp the file to the proper directory
						log.debug("File: " + fileToDeliver.getAbsolutePath() + " exists on the file system - ftp the file to the destination");
						// Files go into the current remote directory, so the cd above must come
						// first.
						ftp.put(fileToDeliver.getAbsolutePath(), true);
					} else {
						log.debug("File: " + fileToDeliver.getAbsolutePath() + " does not exist on the file system - therefore, cannot ftp the file to the destination");
						failures.add(fileToDeliver);
					}
	
				}
			}
			if(includeMetadata)
			{
//	             also copy the export xml file
				log.debug("Check for the export xml file in the export working directory: " + exportXmlFile.getAbsolutePath());
	            if ( exportXmlFile.exists() ) {
	                    // ftp the asset properties file to the proper directory
	            		log.debug("The export xml file exists on the file system - ftp the file to the destination");
	            		ftp.put(exportXmlFile.getAbsolutePath(), true);
	            } else {
	            	log.debug("Export xml: " + exportXmlFile.getAbsolutePath() + " does not exist on the file system - therefore, cannot copy the file to the destination");
	            	failures.add(exportXmlFile);
	            }
			}

//	             disconnect from the ftp host
			ftp.logout();
			ftp.disconnect();

		}
		catch(Exception e)
		{
			log.error("Ftp delivery error occured: " + e, e);
			//send an email
			if(argList.get(1).getArgumentOption() != null)
			{
				if(includeMetadata && includeContent)
					helper.sendFailureEmail(argList.get(1).getArgumentOption(), 
										argList.get(2).getArgumentOption(), 
										exportList, 
										failures, 
										true,
										true);
				else if(includeMetadata && !includeContent)
					helper.sendFailureEmail(argList.get(1).getArgumentOption(), 
							argList.get(2).getArgumentOption(), 
							exportList, 
							failures,
							false,
							true);
				else if(!includeMetadata && includeContent)
					helper.sendFailureEmail(argList.get(1).getArgumentOption(), 
							argList.get(2).getArgumentOption(), 
							exportList, 
							failures,
							true,
							false);
			}
			throw new BaseTeamsException("error.delivery.transformer.ftp", "Ftp delivery error occured: " + e);
		}
        log.debug("sendFilesViaFtp()<<");
        if(!failures.isEmpty()){
			log.debug("Failed to copy files to file system");
			return false;
		} else {
			log.debug("Successfully copied files to file system");
			return true;
		}
	}

	
	/**
	 * Reads the parameters from the profile's first output only. Returns null for an unrecognized
	 * type, and any caller then fails on get.
	 */
	private HashMap getDestinationParms(String deliveryProfileName, String type) throws BaseTeamsException
	{
//		get destination parameters (for the specified delivery profile)
		log.debug("Get destination parms for delivery profile: " + deliveryProfileName);

		HashMap destParms = null;
		//Getting destination parameters
		try {
			DeliveryProfileDetail delProfileDetail = 
				DeliveryProfileHelper.getDeliveryProfileDetailForProfileName(deliveryProfileName);
			if(type.equalsIgnoreCase(DEST_TYPE_FILE))
				destParms = delProfileDetail.getOutputs()[0].getDeliveryProfileOutputFile().getParms();
			else if(type.equalsIgnoreCase(DEST_TYPE_FTP))	
				destParms = delProfileDetail.getOutputs()[0].getDeliveryProfileOutputftp().getParms();
			else if(type.equalsIgnoreCase("grassValley"))	//type=="grassValley"
				destParms = delProfileDetail.getOutputs()[0].getDeliveryProfileOutputGV().getParms();
		} catch (DeliveryProfileException e) {
			log.error("Exception occurred getting delivery profile destination parameters for delivery profile: " + deliveryProfileName + " - " + e, e);
			throw new BaseTeamsException("error.delivery.transformer.delivery.profile.destination", "Exception occurred getting delivery profile destination parameters for delivery profile: " + deliveryProfileName);
		}
		
		
		return destParms;
	}	
	/**
	 * Get the metadata destination type (ftp or filesystem) for this delivery profile 
	 * @param deliveryProfileName
	 * @throws BaseTeamsException
	 */
	private String getMetadataDestType(String deliveryProfileName) throws BaseTeamsException {
		log.debug("Get destination type for delivery profile: " + deliveryProfileName);
		
		String destType = null;
		//Getting destination type
		try {
			DeliveryProfileDetail delProfileDetail = 
				DeliveryProfileHelper.getDeliveryProfileDetailForProfileName(deliveryProfileName);
			destType = delProfileDetail.getExportTo().getMetadataLocation();
		} catch (DeliveryProfileException e) {
			log.error("Exception occurred getting delivery profile destination type for delivery profile: " + deliveryProfileName + " - " + e, e);
			throw new BaseTeamsException("error.delivery.transformer.delivery.profile.destination", "Exception occurred getting delivery profile destination type for delivery profile: " + deliveryProfileName);
		}
		

		log.debug("Delivery profile: " + deliveryProfileName + " has destination type: " + destType);
		return destType;
	}
	
	private String getContentDestType(String deliveryProfileName) throws BaseTeamsException 
	{	
		log.debug("Get destination type for delivery profile: " + deliveryProfileName);
		
		String destType = null;
		//Getting destination type
		try {
			DeliveryProfileDetail delProfileDetail = 
				DeliveryProfileHelper.getDeliveryProfileDetailForProfileName(deliveryProfileName);
			destType = delProfileDetail.getExportTo().getContentLocation();
		} catch (DeliveryProfileException e) {
			log.error("Exception occurred getting delivery profile destination type for delivery profile: " + deliveryProfileName + " - " + e, e);
			throw new BaseTeamsException("error.delivery.transformer.delivery.profile.destination", "Exception occurred getting delivery profile destination type for delivery profile: " + deliveryProfileName);
		}
		
		log.debug("Delivery profile: " + deliveryProfileName + " has destination type: " + destType);
		return destType;
		
	}
	
	/**
	 * display the info available inside the delivery transformer
	 * @param transformedFiles
	 * @param assetList
	 * @param exportXmlFile
	 * @param workingDir
	 * @param argList
	 * @param exportList
	 * @param resources
	 */
	public void showInputs(List<File> transformedFiles, List<TransformerAssetWrapper> assetList, File exportXmlFile, File workingDir, List<TransformerArgument> argList, ExportList exportList, ServerPluginResources resources) {
		 log.debug(" transformedFiles - count: " + transformedFiles.size());
		 for (File f : transformedFiles) {
			 log.debug("transformedFiles - name: " + f.getName() + " path: " + f.getPath());
		 }
//		 List<TransformerAssetWrapper> assetList: This list contains all the assets selected for delivery.
		 log.debug(" assetList - count: " + assetList.size());
		 for (TransformerAssetWrapper t : assetList) {
			 log.debug("TransformerAssetWrapper asset -  asset name: " + t.getAsset().getName() + " asset id: " + t.getAsset().getAssetId().asString() 
						+ " content type: " + t.getAsset().getContentType() + 
						"  content mgr id: " + t.getAsset().getAssetContentInfo().getMasterContent().getContentManagerId().asString());
		 }
		 log.debug(" the export xml file: " + exportXmlFile + " workingDir: " + workingDir);
		 log.debug("exportXmlFile absolute path: " + exportXmlFile.getAbsolutePath() + " workingDir absolute path: " + workingDir.getAbsolutePath());
//		 List<TransformerArgument> argList: This is the list of arguments that were passed to the transformer.
		 log.debug("dump args - number of args: " + argList.size());
		for (TransformerArgument tArg : argList) {
			log.debug(" arg: " + tArg.getArgumentOption());
		}
		 log.debug(" exportList name: " + exportList.getName());
		
	}
	
	/**
	 * Minutes are followed by "SSS", which is milliseconds, not seconds. For example, 14:05:07.042
	 * gives "..._1405042".
	 */
	public static String getDateTimeMilliStamp() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmSSS");
		return formatter.format(cal.getTime());
	}
}
