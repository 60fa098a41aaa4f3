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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class VideoDeliveryTransformer extends BaseTransformer implements
		ExportJobTransformer {

	private  static final Logger logger = Logger.getLogger(VideoDeliveryTransformer.class);
	
	String ftpDestDir = "";
	String fileDestDir = "";
	Hashtable fileNameCounts = null;
	int numOfCollisionDirs = -1;
	
	@Override
	public void initialize(TransformerInfo transformerInfo,
			Map<String, String> parameters) {
	}

	@Override
	public ExportJobTransformationResult transformJobContent(
			List<File> transformedFiles, 
			List<TransformerAssetWrapper> assetList,
			File exportXmlFile, 
			File workingDir,
			List<TransformerArgument> argList, 
			ExportList exportList,
			ServerPluginResources resources) throws BaseTeamsException {
		//initialize collision hashtable
		fileNameCounts = 	null;

		HashMap<String, String> destinationInfo = null;
		String transport = "";
		fileDestDir = "";
		ftpDestDir = "";
		fileNameCounts = 	null;
		numOfCollisionDirs = -1;

		//use export list name as the root directory for the assets
		ftpDestDir = exportList.getName();
		fileDestDir = exportList.getName();
		
		
		//Get the configuration parameter
		destinationInfo = getDestinationInfoFromDeliveryProfile(argList.get(0).getArgumentOption());
		if(destinationInfo == null)
		{
			return new ExportJobTransformationResult(false);
		}
		transport = destinationInfo.get("type");
		logger.debug("number of assets received as transformer input arg: " + assetList.size());
		//get only the "non" transformed assets
		List assetsToCopyAsFileObjects = getNonTransformedAssets(assetList);
		logger.debug("number of assets returned by getNonTransformedAssets(): " + assetsToCopyAsFileObjects.size());
		
		//Add the transformedFiles to the file list to copy
		assetsToCopyAsFileObjects.addAll(transformedFiles);
		logger.debug("number of assets in assetsToCopyAsFileObjects list after adding transformedFiles : " + assetsToCopyAsFileObjects.size());
		//handle file name collisions
		fileNameCounts = resolveFileNameCollisions(assetsToCopyAsFileObjects);

		logger.debug(" what's in the  fileNameCounts  hashmap??? ");
		logger.debug(" " + fileNameCounts);
		
		//Deliver file to FTP or File System
		if(transport.equalsIgnoreCase("FTP"))
		{
			logger.debug("FTP delivery");
			return sendFilesViaFTP(assetsToCopyAsFileObjects, destinationInfo);
		}
		else if (transport.equalsIgnoreCase("FILE"))
		{
			logger.debug("FILE delivery");
			return sendFilesViaFileSystem(assetsToCopyAsFileObjects, destinationInfo);
		}
		else
		{
			logger.error("VideoDeliveryTransformer::transformJobContent::Invalid Transport Request Type::" +
			"Expected FTP or FILE.  Found  " + transport);
			return new ExportJobTransformationResult(false);
		}
	}

	//resolve filename collisions (duplicate filenames)
	// returns a Hashtable keyed by file name with Integer values.  value of -1 indicates that there was no collision
	// in the file name.
	//		a value n >= 0 is the highest collision directory index used for that file name
	private Hashtable resolveFileNameCollisions(List<File> files)
	{
		Hashtable ht = new Hashtable();
		// Values start at -1 for a first occurrence, so the second copy of a name gets 0, the
		// third gets 1, and so on. For example, a.mov appearing three times ends at 1, and
		// numOfCollisionDirs becomes 1.
		int dupeNumber = -1;
		for(File f : files)
		{
			logger.debug("file name: " + f.getName());
			if(ht.containsKey(f.getName()))
			{//file name collision!!!
				//increase the count of dupes for this file name
				dupeNumber = ((Integer) ht.get(f.getName())).intValue();
				dupeNumber++;
				logger.debug(" collision - file name key : " + f.getName() + " value: " + dupeNumber);
				ht.put(f.getName(), new Integer(dupeNumber));
				if(numOfCollisionDirs < dupeNumber)
				{
					numOfCollisionDirs = dupeNumber;
				}
			}
			else
			{//new file
				logger.debug(" new in the hash - file name: " + f.getName());
				ht.put(f.getName(), new Integer(-1));
			}
		}
			
		return ht;
	}
	
	private ExportJobTransformationResult sendFilesViaFileSystem(List<File> assets, HashMap<String, String> destinationInfo)
	{
		boolean error = false;
		String seperator = System.getProperty("file.separator");
		String collisionString = "";
		for(File source : assets)
		{

			// For file delivery, copies of a colliding name count down through the numbered
			// subdirectories per copy, as FTP does.
			int fileDupValue = ((Integer)fileNameCounts.get(source.getName())).intValue();
			if(fileDupValue >= 0)
			{
				collisionString = fileNameCounts.get(source.getName()).toString();
				fileNameCounts.put(source.getName(), new Integer(fileDupValue - 1));
			}
			else
			{
				collisionString = "";
			}
			if(source.exists())
			{
				//Save to the data directory
				
				String destinationPath = fileDestDir + seperator + collisionString;
				
				//destination file
				File destination = null ;
				
				//verify paths for data traversal path
				try {
					destinationPath =FilenameConflictUtils.verifyFilePathForDataTraversal(destinationPath);
					destination = new File(FilenameConflictUtils.verifyFilePathForDataTraversal((fileDestDir + seperator + collisionString)));
				} catch (BaseTeamsException e) {
					logger.error(e.getDebugMessage());
					e.printStackTrace();
					return new ExportJobTransformationResult(false);
				}
				
				
				try {
					FileUtils.copyFileToDirectory(source, destination);
				} catch(RuntimeException rte)
				{
					logger.error("VideoDeliveryTransformer::sendFilesViaFileSystem::Error copying file " + source.getName(), rte);
					error = true;
				} 
				catch (IOException e) {
					logger.error("VideoDeliveryTransformer::sendFilesViaFileSystem::Error copying file " + source.getName(), e);
					error = true;
				}
			}
		}
		if(error)
		{
			return new ExportJobTransformationResult(false);
		}
		return new ExportJobTransformationResult(true);
	}
	
	private ExportJobTransformationResult sendFilesViaFTP(List<File> assets, HashMap<String, String> destinationInfo)
	{
		//Transfer the files to the FTP site
		boolean error = false;
		
		//get FTP information from profile
		String ftpSite = destinationInfo.get("hostname");
		String ftpLogin = destinationInfo.get("username");
		String ftpPassword = destinationInfo.get("password");
		
		logger.debug(" ftpSite: " + ftpSite);
		logger.debug(" ftpLogin: " + ftpLogin);
			
		//create FTP object
		Ftp ftp = new Ftp();
		try {
			//connect to FTP
			ftp.connect(ftpSite);
			ftp.login(ftpLogin, ftpPassword);
			// 'I' selects binary image mode, so video bytes are not altered by line-ending
			// conversion.
			ftp.setType('I');
			
			//create base directory for file deliveries and make that the
			//current working directory
			StringTokenizer st = new StringTokenizer(ftpDestDir, "\\/");
			while (st.hasMoreElements())
			{
				String elem = st.nextToken();
				ftp.mkdir(elem);
				ftp.cd(elem);
			}
			//create directories for <collision> files
			//		these are directories within the ftpDestDir directory
			
			if(numOfCollisionDirs >= 0)
			{
				logger.debug("number of collision directories to create: " + numOfCollisionDirs);
				// Directories 0 through numOfCollisionDirs are created, inclusive. A highest index
				// of 1 creates "0" and "1".
				for(int i = 0; i <= numOfCollisionDirs; i++)
				{
					logger.debug(" making collision dir: " + i);
					ftp.mkdir(new Integer(i).toString());	
				}
			}
		} catch (Exception e) {
			logger.error("Error creating collision directories in FTP: " + e, e);
			error = true;
		}
		
		//Don't relogin - stay logged in as the cwd is already set up


		logger.debug("Sending file to FTP");
		for(File f : assets)
		{
			logger.debug("ftp filename: " + f.getName());
			try{
				// put the file in the FTP cwd
				if(f.exists())
				{
					logger.debug("ftp filename exists : " + f.getName());
					// Copies of a duplicated name are placed by counting down. The first copy goes
					// into the highest index, and the one that reaches -1 goes into the root. For
					// three copies: dir 1, dir 0, root.
					int fileDupValue = ((Integer) fileNameCounts.get(f.getName())).intValue();
					if(fileDupValue >= 0)
					{//file dupes exist
						//load up directory
						ftp.cd(new Integer(fileDupValue).toString());
						ftp.put(f.getAbsolutePath(), true);
						//return to previous directory
						ftp.cd("..");
						
						//decrement this file dupe count
						fileDupValue--;
						fileNameCounts.put(f.getName(), new Integer(fileDupValue));
					}
					else
					{//file dupes do not exist
						logger.debug("ftp filename does not exist : " + f.getName());
						ftp.put(f.getAbsolutePath(), true);
					}
				}
				else
				{
					logger.error("VideoDeliveryTransformer::file did not exist in the file system");
				}
					
			}
			catch(Exception e)
			{
				logger.error("VideoDeliveryTransformer::error copying files: " + e, e);
				error = true;
			}
		}
		logger.debug("DONE - Sending file to FTP");
		try
		{
			ftp.logout();
			ftp.disconnect();
		}
		catch(Exception e)
		{
			logger.error("Error closing connection to FTP", e);	
		}
		if(error)
		{
			logger.error(" error occurred: " + error);
			return new ExportJobTransformationResult(false);
		}
			
		else
		{
			ExportJobTransformationResult ftpResult = new ExportJobTransformationResult(true);
			logger.debug(" ftp delivery successful- GOOD - return a file with the export job result");
			// Only the first file is reported as the job's output. An empty asset list would throw
			// here.
			ftpResult.addTransformedFile(assets.get(0));
			return ftpResult;
		}
	}
	
	private List<File> getNonTransformedAssets(List<TransformerAssetWrapper> assets)
	{
		logger.debug(">>getNonTransformedAssets() - number of  assets to check: " + assets.size());
		Iterator it = assets.iterator();
		
		List<File> assetsToCopy = new ArrayList();
		
		while(it.hasNext())
		{
			TransformerAssetWrapper taw = (TransformerAssetWrapper) it.next();
			logger.debug("asset name : " + taw.getAsset().getName() + " asset type: " + taw.getAsset().getContentType() + " asset id: " + taw.getAsset().getAssetId().asString());
			String assetType = taw.getAsset().getContentType();
			
			//check to see if the asset is one of the types that was not transformed
			if(!"VIDEO".equals(assetType) && !"NONE".equals(assetType)
			&& !"SHORTCUT".equals(assetType))
			{
				logger.debug("asset to copy: " + taw.getAsset().getName());
				assetsToCopy.add(taw.getMasterFile());
				//Add the supporting files if they exist
				if(taw.getSupportingFiles() != null)
				{
					assetsToCopy.addAll(taw.getSupportingFiles());	
				}
				
			}
		}
		
		logger.debug(">>getNonTransformedAssets()<< - number of assets to copy: " + assetsToCopy.size());
		
		return assetsToCopy;
	}
	
	
	public HashMap getDestinationInfoFromDeliveryProfile(String profileName)
	{
		logger.debug(">>getDestinationInfoFromDeliveryProfile");
		
		//initialize destination info hashmap
		HashMap<String, String> destinationInfo = null;
		
		try {
			//retrieve the destination information for the delivery profile
			DeliveryProfileDetail delProfileDetail = DeliveryProfileHelper.getDeliveryProfileDetailForProfileName(profileName);
			
			//Get OuputDestination parameters and type
			destinationInfo = delProfileDetail.getOutputs()[0].getDestinations()[0].getParms();
			// Only the first output and its first destination are read. The parameter map itself
			// gains a "type" entry.
			destinationInfo.put("type", delProfileDetail.getOutputs()[0].getDestinations()[0].getType());
			// log only the parameter names, the values contain credentials
			logger.error("Destination infor : "+destinationInfo.keySet());
		} catch (DeliveryProfileException e) {
			//problem retrieving delivery profile information - set export status as failed
			logger.error("error while getting Factory name from delivery profile: " + e, e);
				return null;
		}
		logger.debug("<<getDestinationInfoFromDeliveryProfile");
		return destinationInfo;
	}


}
