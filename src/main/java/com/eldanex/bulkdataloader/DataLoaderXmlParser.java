package com.eldanex.bulkdataloader;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.session.services.AuthenticationServices;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads the data loader XML, logs in, creates user groups and security policies, then writes a
 * bulk import XML through BulkImportXMLWriter. The parsed directory list and the session are
 * static, so one run per JVM is assumed.
 */
public class DataLoaderXmlParser
{
	private static final Log log = LogFactory.getLog(DataLoaderXmlParser.class);
	/**
	 * Static and never cleared, so calling startProcess twice in one JVM would scan the first
	 * run's directories again.
	 */
	private static final List<DirectoryInfo> directoryInfoList = new ArrayList<DirectoryInfo>();
	private static SecuritySession session = null;

	/**
	 * Turns "1, 2,3" into {1, 2, 3}. Each token is trimmed before parsing, and any token that is
	 * empty or not a number throws NumberFormatException.
	 */
	private static int[] getIDList(String idList)
	{
		String[] tokens = idList.split(",");
		int[] tokenArray = new int[tokens.length];
		
		for(int i=0; tokens.length > i; i++)
			tokenArray[i] = Integer.parseInt(tokens[i].trim());
			
		return tokenArray;
	}
	
    /**
     * Login failure is rethrown as BaseTeamsException. Errors after login are only printed and
     * logged, and the session is always logged out in the finally block.
     */
    @SuppressWarnings({ "static-access", "unchecked" })
	protected static void startProcess(File dataLoaderxmlFile, String userName, String password, boolean isMetadataOnly) throws BaseTeamsException
	{
		SAXBuilder builder = new SAXBuilder(false);
		Document doc = null;
		List<File> filesList = null;
		
		
		//Login with given credentials and validate user credentials
		try
		{
			// Login comes first so bad credentials stop the run before any XML is read or any
			// group is created.
			session = AuthenticationServices.getInstance().login(userName, password);
		}
		catch(BaseTeamsException e)
		{
			log.error("User Login is failed might be due to wrong credentials being used for " + userName);
			throw new BaseTeamsException("Invalid User Credentials", "Invalid User Credentials", e);
		}
			
		try 
		{
			//Build the XML document from the given data loader file
			doc = builder.build(dataLoaderxmlFile);
			
			//if XML document exists it will parse whole document
			if(doc!=null)
			{ 
					
					//Get the root element of the XML document.
					Element root = doc.getRootElement(); 
					
					// It returns the number of records to be generated in the XML document
					int numberofRecords = Integer.parseInt(root.getChildTextTrim("NumberOfRecordsToBeGenerated"));
					
					// It returns the random words document which is used to generate a random text.
					String dataFileNameAndLocation = root.getChildTextTrim("DataFileNameAndLocation");				
					
					// When the random words file is missing, the method only logs an error and
					// returns without writing output; the session is still logged out.
					if(!(new File(dataFileNameAndLocation).exists() &&  new File(dataFileNameAndLocation).isFile()))				
					{
						log.error("Invalid INI File Path is Given in the XML");
					}
					else
					{						
						// In metadata-only mode no directories are scanned and filesList stays
						// null when it is passed to DataLoaderXml.
						if(!isMetadataOnly)
						{
							Element directoriesToSearch = root.getChild("DirectoriesToSearch");
							List<Element> rawDirectoryInfoList = directoriesToSearch.getChildren();
						
							log.info("Total no of directories found in specified path :  " + rawDirectoryInfoList.size());	
							
							DirectoryInfo directoryInfoObj;
							
							for(Element directoryInfoElement : rawDirectoryInfoList)
							{
								directoryInfoObj = new DirectoryInfo();
								
								// getChild returns null for a missing tag, so each entry needs
								// Path, FileTypes, LookForSubDirectories and FolderDepthCount, or
								// a NullPointerException ends the run.
								directoryInfoObj.setDirectoryPath(directoryInfoElement.getChild("Path").getText());
								directoryInfoObj.setDirectoryFileTypes(directoryInfoElement.getChild("FileTypes").getText());
								directoryInfoObj.setDirectoryLookForSubDirectories(directoryInfoElement.getChild("LookForSubDirectories").getText());
								directoryInfoObj.setDirectoryFolderDepthCount(directoryInfoElement.getChild("FolderDepthCount").getText());
								
								directoryInfoList.add(directoryInfoObj);
							}
			
							filesList = new ArrayList<File>();
									
							// Collect the matching files of each configured directory
							for (DirectoryInfo directoryInfo : directoryInfoList) 
							{
								//If We want to check with sub directories (if LookForSubDirectories yes go for sub directories) 
								if(directoryInfo.getDirectoryLookForSubDirectories().equalsIgnoreCase("yes") || directoryInfo.getDirectoryLookForSubDirectories().equalsIgnoreCase("true"))
								{
									// File types are split on commas without trimming, so "*.jpg,
									// *.png" keeps a leading space in the second pattern.
									String[] fileTypes = directoryInfo.getDirectoryFileTypes().split(",");
									CustomFilenameFilter customFileNameFilter = new CustomFilenameFilter(fileTypes);
									
									// The depth falls back to 4 when FolderDepthCount is not an
									// integer. A value of -1 makes FileSearch recurse without
									// limit.
									int depth = DataLoaderConstants.DEFAULT_DEPTH_TO_SEARCH;
									
									try{
										depth = Integer.parseInt(directoryInfo.getDirectoryFolderDepthCount());
									}
									catch(NumberFormatException e){
										depth = DataLoaderConstants.DEFAULT_DEPTH_TO_SEARCH;
									}
									
									File[] tempfileArray =  FileSearch.listFilesAsArray(new File(directoryInfo.getDirectoryPath()), customFileNameFilter, depth);
									
									Collection<File> c = Arrays.asList(tempfileArray);
									filesList.addAll(c);
								}						
								
								else
								{
									// Without sub directories only the directory's own matching files are collected
									File[] ownFiles = new File(directoryInfo.getDirectoryPath()).listFiles(new CustomFilenameFilter(directoryInfo.getDirectoryFileTypes().split(",")));
									if(ownFiles != null)
										filesList.addAll(Arrays.asList(ownFiles));
								}
								
								// filesList.size() is the running total over all directories
								// processed so far, not the count for this directory alone.
								log.debug("Total no of files found in sub directory " + directoryInfo.getDirectoryPath() + " is : " + filesList.size());
							}
							
							// Only content mode reaches this check. An empty result ends the run
							// before any groups or policies are created.
							if(filesList.size() == 0){
								System.out.println("No further process evaluated; no any assets found in specified path.");
								return;
							}
							
							System.out.println("Total no of files found : " + filesList.size());
						}
						
						// Number of user groups to be created.
						int numberOfUserGroups;
						
						// Optional tags fall back to these defaults: 0 user groups, 1 policy per
						// asset, 100 to 500 policies per group, and 3 words per description.
						if(root.getChildTextTrim("NumberOfUserGroupsToGenerate") != null)
						 numberOfUserGroups = Integer.parseInt(root.getChildTextTrim("NumberOfUserGroupsToGenerate"));
						else
						 numberOfUserGroups = 0;						
						
						
						// Retrieve the no:of security policies that are associated to each asset
						// Retrieve the minimum and maximum no. of security policies that are associated to each group.
						int numberOfSecurityPolicyToAsset;
						
						if(root.getChildTextTrim("NumberOfSecurityPoliciesToAssociateToEachAsset") == null)
							numberOfSecurityPolicyToAsset = DataLoaderConstants.DEFAULT_SECURITY_POLICY_TO_EACH_ASSET;
						else
							numberOfSecurityPolicyToAsset = Integer.parseInt(root.getChildTextTrim("NumberOfSecurityPoliciesToAssociateToEachAsset"));

						int minNumber;
						
						if(root.getChildTextTrim("MinNumberOfSecurityPoliciesToAssociateToEachUserGroup") == null)
							minNumber = DataLoaderConstants.MIN_NUMBER_SP;
						else
							minNumber = Integer.parseInt(root.getChildTextTrim("MinNumberOfSecurityPoliciesToAssociateToEachUserGroup"));
						int maxNumber;
						
						if(root.getChildTextTrim("MaxNumberOfSecurityPoliciesToAssociateToEachUserGroup") == null)
							maxNumber = DataLoaderConstants.MAX_NUMBER_SP;
						else
							maxNumber = Integer.parseInt(root.getChildTextTrim("MaxNumberOfSecurityPoliciesToAssociateToEachUserGroup"));
						
						// It returns the number of words to pick from the random words document
						int noOfWordsToPick;
						
						if(root.getChildTextTrim("NumberOfWordsToPick") == null)
							noOfWordsToPick = DataLoaderConstants.DEFAULT_NUMBER_TO_PICK;
						else
							noOfWordsToPick =  Integer.parseInt(root.getChildTextTrim("NumberOfWordsToPick"));
												
						
						//Get the root UserGroup 
						UserGroup parentGroup = DataLoaderHelper.retrieveRootUserGroup(session);			 
				 
						//get all up security policy ids into a variable
						ArrayList<Long> securityPolicyIdsList = new ArrayList<Long>();
						
						//create a userGroup in here
						//to set name needed - getAllCount of userGroups in Eldanex 
						int allUserGroupCount = DataLoaderHelper.retrieveUserGroupCount(session);
						TeamsNumberIdentifier userGroupId;
						TeamsNumberIdentifier securityPolicyId;
						
						// Each group gets a random policy count between minNumber and maxNumber.
						// With 2 groups and counts 120 and 300, 420 policies are created, and
						// every id is collected for asset assignment.
						for (int userGroupCount = 1; userGroupCount <= numberOfUserGroups; userGroupCount++)
						{
							//generate a pseudo random no. for each group
							int randomSecurityPolicyCount = DataLoaderHelper.generateRandomNumber(minNumber, maxNumber);
							//to set name needed- based on that get no for creating new userGroup
							String groupName = DataLoaderHelper.generateUserGroupName(allUserGroupCount, userGroupCount, randomSecurityPolicyCount);
							log.info("Group Name: " + groupName);
							// Useful to get random paragraph
							String groupDesc = RandomSentence.getRandomSentence(dataFileNameAndLocation, noOfWordsToPick);
							
							userGroupId = DataLoaderHelper.createUserGroup(parentGroup.getId(), groupName, groupDesc, session);
							
							//create the count of securityPolicies returned from previous step for a userGroup
							for (int securityPolicyCount = 1; securityPolicyCount <= randomSecurityPolicyCount; securityPolicyCount++)
							{
								// Useful to get random paragraph
								String securityPolicyDesc = RandomSentence.getRandomSentence(dataFileNameAndLocation, noOfWordsToPick);
								
								securityPolicyId = DataLoaderHelper.createSecurityPolicy(groupName, securityPolicyDesc, securityPolicyCount, session);
								
								// The policy is linked to the group before its id is stored, so
								// every collected id belongs to a group made in this run.
								DataLoaderHelper.updateSecurityPolicy(userGroupId, securityPolicyId, session);
								
								//while a  security policy is created get and store those ids retrieved into above variable 
								securityPolicyIdsList.add(securityPolicyId.asLong());
							}
						}
						
						//create a security Policy Obj with securityPolicy Ids
						SecurityPolicyInfo securityPolicyInfoObj = new 
							SecurityPolicyInfo(securityPolicyIdsList.toArray(new Long[0]));
						
						//No fo TAEs to be created at a time
						int commitIntervals = Integer.parseInt(root.getChildTextTrim("CommitIntervals"));
						
						// It returns that asset name can be duplicated or not.
						String allowDuplicates = root.getChildTextTrim("AllowDuplicates");				
						
						// Log file creation based on the debug logging level of the Data Loader
						String debugLoggingLevel = root.getChildTextTrim("DebugLoggingLevel");					
				
						String logFileLocation = root.getChildTextTrim("LogFileLocation");
						
						String logFileName = root.getChildTextTrim("LogFileName");
						
						LoggerInfo loggerInfo = new LoggerInfo(null, logFileLocation, logFileName, null, debugLoggingLevel);
						
						// This reconfigures log4j globally, so earlier logger settings, including
						// this class's log, are replaced from here on.
						loggerInfo.configureLoggerAppenders(loggerInfo);
						
						// Export the output xml based on given path in DataLoader.xml
						String bulkImportFileLocation = root.getChildTextTrim("OutputFileLocation");
					
						// Gets the name of the BulkImport file.
						Element bulkImportFilesEle = root.getChild("BulkImportFileNames");
						List<Element> bulkImportFileList = bulkImportFilesEle.getChildren("BulkImportFileName");
						int size =  bulkImportFileList.size();
						String bulkImportFileName = null;
						
						// Only the first BulkImportFileName is used, and any further entries are
						// ignored.
						if(size>=1)
							bulkImportFileName = bulkImportFileList.get(0).getTextTrim();
						else
						{
							bulkImportFileName = "BulkImportAssets.xml";
							log.info("You did not specify the BulkImport file name, system consider default name as BulkImportAssets.xml.");
						}
					
						// Custom model information
						Element customModelInfo = root.getChild("CustomModelInformation");
						String customModelIds = customModelInfo.getChild("ListOfCustomModelIDsToBeUsed").getTextTrim();
						String defaultCustomModel = customModelInfo.getChild("DefaultCustomModelIDToBeUsed").getTextTrim();
						// The default custom model id is parsed on its own and is not checked
						// against the list.
						int[] customModelIdArray=getIDList(customModelIds);
						
						CustomModelInfo customModelInfoObj = new CustomModelInfo(customModelIdArray , Integer.parseInt(defaultCustomModel));
						
						
						DataLoaderXml dataLoader = new DataLoaderXml(filesList, securityPolicyInfoObj, customModelInfoObj, 
								numberofRecords, commitIntervals, allowDuplicates, noOfWordsToPick, dataFileNameAndLocation, 
								debugLoggingLevel, logFileLocation, logFileName, bulkImportFileLocation, bulkImportFileName,
								numberOfSecurityPolicyToAsset, isMetadataOnly);
						
						System.out.println("Writing bulk import file");
						BulkImportXMLWriter.writeBulkAssetsXmlForImport(dataLoader,session);

					
					}// End- file path condtion			
				} // End - doc condition
				
			} 
			catch (JDOMException je)
			{
				je.printStackTrace();
				System.out.println("JDOMException: Data parsing file is not well-formed or well written.");
				System.out.println(je);							
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				System.out.println("Exception occurred while parsing data loader file might be due to bad contents or not well-formed.");
				log.error("Exception occurred while parsing data loader file might be due to bad contents or not well-formed " + e);
			}
			finally
			{
				// The session is set whenever login succeeded, so logout runs even after parse
				// errors or the early return for no files.
				if(session != null) AuthenticationServices.getInstance().logout(session);
			}
	}
	
    
    /**
     * Exit codes: 1 for missing options, 2 for a bad file path, 3 for an invalid type, 4 for a
     * command line parse error, and 5 for login failure.
     */
    public static void main(String[] args)  
    {
        // create Options object
    	Options commandOptions = buildCommandOptions();

        // create the parser
        CommandLineParser parser = new GnuParser();
       
        try 
        {
            // parse the command line arguments
            
            CommandLine cmdLine = parser.parse(commandOptions, args);
            
	        if (!cmdLine.hasOption("user") || 
	        	!cmdLine.hasOption("password") || 
	        	!cmdLine.hasOption("file") ||
	        	!cmdLine.hasOption("type")) 
		    {
	        	printHelp(commandOptions);
	        	System.exit(1);
	        }
	        
	        File fileToParse = null;
	        
	        if(cmdLine.getOptionValue("file")!= null)
	        {
	        	fileToParse = new File(cmdLine.getOptionValue("file"));
	        }
	        
	        // fileToParse is non-null here, because hasOption("file") passed and the option takes
	        // an argument.
	        if(!fileToParse.exists() || !fileToParse.isFile())
	        {
                System.out.println("Invalid path specified for DataLoader.XML!");
	        	System.exit(2);
	        }
	        
	        String typeString  = cmdLine.getOptionValue("type");
            if( !typeString.equalsIgnoreCase("metadata") && !typeString.equalsIgnoreCase("content"))
            {
                  System.out.println("Invalid type: " + typeString);
                  printHelp(commandOptions);
                  System.exit(3);
            }
            // Any type other than "metadata" at this point is "content", which has already been
            // validated case-insensitively.
            boolean isMetadataOnly = typeString.equalsIgnoreCase("metadata");
            if(log.isDebugEnabled())
            {
                  log.debug("isMetadataOnly ? " + isMetadataOnly);
                  
            }
            startProcess(fileToParse, cmdLine.getOptionValue("user"), cmdLine.getOptionValue("password"), isMetadataOnly);
	        
        }
        catch (ParseException e) 
        {
        	log.error("An error occurred during parsing: " + e,e);
        	System.out.println("Invalid command");
        	
        	printHelp(commandOptions);
        	System.exit(4);
        }
        catch(BaseTeamsException e)
        {
            LogUtils.logException(e);
            System.exit(5);
        }
            
     }       
    
    
    
    
    private static void printHelp(Options options)  
    {
    	HelpFormatter hf = new HelpFormatter();
        hf.printHelp("DataLoader Utility", options);
        
    }
    
    
    /**
     * All four options take one argument. OptionBuilder keeps static state, so each option's
     * builder calls must stay together right before create.
     */
    private static Options buildCommandOptions() 
    {
    	Options options = new Options();
    	
    	// add user option
    	OptionBuilder.withArgName( "eldanex user" );
    	OptionBuilder.hasArg();
    	OptionBuilder.withDescription( "Eldanex user name" );
    	options.addOption(OptionBuilder.create( "user" ));
    	
    	// add password option
    	OptionBuilder.withArgName( "eldanex user password" );
    	OptionBuilder.hasArg();
    	OptionBuilder.withDescription( "Eldanex user password" );
    	options.addOption(OptionBuilder.create( "password" ));
    	 // add type option
        OptionBuilder.withArgName( "metadata | content" );
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "Type of import. \"metadata\" = Generate XML with Metadata Only Assets. \"content\" = Generate XML with Content Assets(files) in the specified directory" );
        options.addOption(OptionBuilder.create( "type" ));
        
        
    	OptionBuilder.withArgName( "file" );
    	OptionBuilder.hasArg();
    	OptionBuilder.withDescription( "Absolute Path for XML file which have specific inputs mentioned (Ex: C:\\dataloader.xml)" );
    	options.addOption(OptionBuilder.create( "file" ));
    	
    	
    	return options;
    }
    
 	
}
