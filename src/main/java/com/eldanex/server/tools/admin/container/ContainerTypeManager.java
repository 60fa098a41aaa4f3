/*
 * Command-line admin tool that logs in, reads an XML file of ContainerType elements and, for each
 * one, either deletes the matching container type (mode "delete") or builds a create or update
 * from the element's fields. main parses the options and checks the file. authenticateUser stores
 * the login in the static session that every later service call passes. startProcess walks the
 * elements, and main's finally block logs the session out. For create/update, each element is
 * read, then checked by validateContainerType, then saved. Only after the save are thumbnails,
 * inherited fields and allowed child types applied, each keyed by the saved type's id.
 */
package com.eldanex.server.tools.admin.container;

import com.eldanex.asset.Asset;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerType;
import com.eldanex.container.admin.ContainerTypeAdminConstants;
import com.eldanex.container.admin.ContainerTypeAdminServices;
import com.eldanex.container.services.ContainerServices;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.services.MetadataServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.services.UserGroupServices;
import com.eldanex.security.session.services.AuthenticationServices;
import com.eldanex.xml.asset.LegacyDtdHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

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
 * All members are static, so one run of main handles one login and one file; the class keeps no
 * per-element state between loop iterations.
 */
public class ContainerTypeManager {

	private static final Log	log = LogFactory.getLog(ContainerTypeManager.class);
	/**
	 * Set only by a successful login in authenticateUser. While it is still null, main's finally
	 * block skips logout.
	 */
	private static SecuritySession session = null;

	/**
	 * Exit codes: 1 for a missing user, password or file option; 2 for an unknown mode or a file
	 * that is not an existing regular file; 3 for a command-line parse error; 4 when processing
	 * throws BaseTeamsException. A failed login is only logged, and main then returns without
	 * processing anything.
	 */
	public static void main(String[] args) throws Exception {

		Options commandOptions = buildCommandOptions();

		CommandLineParser parser = new GnuParser();
		String userName = null;
		String password = null;
		try {

			// parse the command line arguments
			CommandLine cmdLine = parser.parse(commandOptions, args);

			File parsingFile = null;

			// All three options must be present; commons-cli does not enforce this, because
			// buildCommandOptions marks none of them as required.
			if (cmdLine.hasOption("user") && cmdLine.hasOption("password") && cmdLine.hasOption("file"))  {
				userName = cmdLine.getOptionValue("user");
				password = cmdLine.getOptionValue("password");
				parsingFile = new File(cmdLine.getOptionValue("file"));

			} else {
				printHelp(commandOptions);
				System.exit(1);
			}

			// The mode is optional. A null value selects create/update for every element, and
			// "delete" selects removal.
			String modeString = cmdLine.getOptionValue("mode");


			// Only "delete" is accepted, in any letter case. For example "DELETE" passes, while
			// "remove" prints help and exits with 2.
			if (modeString != null && !modeString.equalsIgnoreCase("delete")) {
				System.out.println("Invalid mode : "+ modeString);
				printHelp(commandOptions);
				System.exit(2);
			}

			// The password value is never written to the log; a fixed mask is printed in its
			// place.
			log.debug("Specified arguments are " +
					"parsingFile:: " + parsingFile.getAbsolutePath() + " user: "+ cmdLine.getOptionValue("user") + " password: ******" + " modeString: "+modeString);

			/*
			 * Authenticate user
			 */
			boolean isUserAuthenticated = false;
			// The file is checked before login, so a missing file never opens a session.
			if (parsingFile.exists() && parsingFile.isFile()) {
				isUserAuthenticated = authenticateUser(userName,password);
			} else {
				System.out.println("Specified XML file ["+parsingFile.getAbsolutePath()+" ] is not existed.");
				System.exit(2);
			}

			/*
			 * If user is validated,then start  process of parsing the xml And delete containerTypes from the system in specified mode
			 */
			if(isUserAuthenticated){
				startProcess(parsingFile, modeString);
			}

		} catch( ParseException exp ) {
			System.out.println("An error occurred during parsing:"+exp);
			System.out.println("Invalid command");
			printHelp(commandOptions);
			System.exit(3);
		} catch (BaseTeamsException e) {
		     LogUtils.logException(e);
		     System.exit(4);
		} finally {
			// Logout failure is only warned about, so it cannot hide the outcome of the run.
			if (session != null) {
				try {
					AuthenticationServices.getInstance().logout(session);
				} catch (BaseTeamsException e) {
					log.warn("Logout failed: " + e.getDebugMessage());
				}
			}
		}
	}

	/**
	 * Returns true and leaves session set when login succeeds. On BaseTeamsException the
	 * assignment never happens, so session stays null and false is returned.
	 */
	private static boolean authenticateUser(String userName, String password){

		 boolean userValidated = false;

		 try {
			 session = AuthenticationServices.getInstance().login(userName, password);
			 log.info("Validated user: " + userName);
			 userValidated = true;
			} catch (BaseTeamsException e) {
				log.error("Login failed for user: " + userName);
				userValidated = false;
			}

		 return userValidated;

	}

	/**
	 * A null document from parseXMLDocument only logs an error. Any exception inside the loop ends
	 * processing of the remaining elements: the outer catch rethrows it as BaseTeamsException, and
	 * main exits with 4. A NullPointerException from a missing required child element (ID, Name,
	 * ModelIdentifier, IsActive and the other flags read with getChild(...).getText()) takes this
	 * path too.
	 */
	private static void startProcess(File contentTypexmlFile, String modeString) throws BaseTeamsException{
		log.debug(">>Start startProcess...");
		Document doc = parseXMLDocument(contentTypexmlFile);

		try
        {
			if(doc!=null){

				 Element root = doc.getRootElement();

				 // Only direct children of the root named ContainerType are processed, in document
				 // order.
				 List<Element> containerTypeListEle = root.getChildren("ContainerType");
				 for(Element containerTypeEle:containerTypeListEle){
					 boolean isNew = false;
					 String id = null;
					 String name = null;
					 ContainerType containerTypeObj = null;	//Note it should be null here

					 // The ID is trimmed before use. A blank ID skips the element, and so does one
					 // longer than 100 characters: a 101-character ID is logged and skipped.
					 id = containerTypeEle.getChild("ID").getText();
					 id = id.trim();
					 if(id==null || id.equals("")){
						 log.error("**************** ID is mandatory. ********************");
						 continue;
					 }else if(id.length() > 100){
						 log.error("**************** ID length should not be more than 100 Characters for ContainerType[" +id+ "].*******************");
						 continue;
					 } else {
						 // A null result means no type with this ID exists. That decides between
						 // delete-not-possible, or create versus update.
						 containerTypeObj =  ContainerTypeAdminServices.getInstance().getContainerType(id, session);
						 /*
						  * If mode is specified then we need to remove the specified type.
						  */
						 if (modeString != null) {
							// In delete mode, nothing else in the element is read; an ID that does
							// not exist is only logged.
							if (containerTypeObj != null) {
								ContainerTypeAdminServices.getInstance().removeContainerType(containerTypeObj.getId(), session);
							} else {
								log.error("************** ContainerType[" + id + "] is not deletable as it is not existing in the system********");
							}
						 } else {

							 ContainerType containerTypeExisted = null;
							 // isNew selects createContainerType rather than updateContainerType
							 // later. containerTypeExisted stays null for new types, and the
							 // update-only checks in validateContainerType are skipped for them.
							 if(containerTypeObj == null){
								 containerTypeObj =new ContainerType();
								 containerTypeObj.setId(new TeamsIdentifier(id));
								 isNew = true;
							 }else {
								containerTypeExisted = containerTypeObj;
							 }
							 // Captured before any change, so addAllowedChildTypes can remove the
							 // child types the type had before this run.
							 List<TeamsIdentifier> existedChildsList = containerTypeObj.getChildTypes();

							 // Name is trimmed and required; a blank Name skips the element before
							 // anything is saved.
							 name = containerTypeEle.getChild("Name").getText();
							 name=name.trim();
							 if(name==null || name.equals("")){
								 log.error("************ Name is mandatory for ContainerType[" +id+ "]. *******************");
								 continue;

							 }
							 containerTypeObj.setName(name);

							 // Description is optional and is stored as written, without trimming.
							 if(containerTypeEle.getChild("Description") != null){
								 containerTypeObj.setDescription(containerTypeEle.getChild("Description").getText());
							 }


							 // The model identifier must be non-blank once trimmed. It is then
							 // passed on as written, both to the lookup and to setMetadataModelId.
							 String modelIdentifier = containerTypeEle.getChild("ModelIdentifier").getText();
							 if(modelIdentifier==null || modelIdentifier.trim().equals("")){
								 log.error("************** Metadata Model is mandatory for ContainerType["+id+"]. **************");
								 continue;
							 }
							 MetadataModel metadataModel = null;
							 // A lookup that throws and a lookup that returns null both skip the
							 // element, with the same message.
							 try {
								metadataModel =  MetadataServices.getInstance().retrieveModelById(new TeamsIdentifier(modelIdentifier), session);
							 } catch (BaseTeamsException e) {
								 log.error("********** Specified model <" + modelIdentifier + "> is not present in system for ContainerType["+id+"] and processing it further is skipped *********");
								 continue;
								}


							 if(metadataModel==null){
								 log.error("********** Specified model <" + modelIdentifier + "> is not present in system for ContainerType["+id+"] and processing it further is skipped *********");
								 continue;

							 }
							 containerTypeObj.setMetadataModelId(new TeamsIdentifier(modelIdentifier));

							 // The image paths are only read here; they are applied after the type
							 // has been saved.
							 String thumbnailFilePath = null;
							 if(containerTypeEle.getChild("ThumbnailFilePath") != null){
								 thumbnailFilePath = containerTypeEle.getChild("ThumbnailFilePath").getText();
							 }

							 String previewFilePath = null;
							 if(containerTypeEle.getChild("PreviewFilePath") != null){
								 previewFilePath = containerTypeEle.getChild("PreviewFilePath").getText();
							 }

							 // A blank IsActive means active, and only "false" (any case) marks
							 // the type inactive. For example "no" leaves it active.
							 String isActive = containerTypeEle.getChild("IsActive").getText();
							 containerTypeObj.setInactive(!getBooleanValueWithDefaultTrue(isActive));

							 // RestrictedToHaveSingleParent, IsRoot and CanContainAssets default
							 // to false, and only "true" (any case) turns them on.
							 String restrictedToHaveSingleParent = containerTypeEle.getChild("RestrictedToHaveSingleParent").getText();
							 containerTypeObj.setRestrictedToHaveSingleParent(getBooleanValueWithDefaultFalse(restrictedToHaveSingleParent));

							 String isRoot = containerTypeEle.getChild("IsRoot").getText();
							 containerTypeObj.setRoot(getBooleanValueWithDefaultFalse(isRoot));

							 String areContainerChildrenRestricted = containerTypeEle.getChild("AreContainerChildrenRestricted").getText();
							 // The default is true, so an empty AreContainerChildrenRestricted
							 // value restricts children. This flag also decides whether
							 // ListOfAllowedChildTypes is read at all.
							 boolean childrenRestricted = getBooleanValueWithDefaultTrue(areContainerChildrenRestricted);
							 containerTypeObj.setContainerChildrenRestricted(childrenRestricted);


							 String canContainAssets = containerTypeEle.getChild("CanContainAssets").getText();
							 containerTypeObj.setAssets(getBooleanValueWithDefaultFalse(canContainAssets));

							 // It stays empty when children are unrestricted, and the child-type
							 // step after the save is then skipped.
							 List<String> allowedChildTypeList = new ArrayList<String>();
							 if(childrenRestricted){

									allowedChildTypeList = addAllowedChildrenElement(containerTypeEle,  allowedChildTypeList, id);
							 }else{
								 log.warn("Processing ListOfAllowedChildTypes for container type["+id+"] is skipped as AreContainerChildrenRestricted is set to FALSE.");
							 }

							 // Both inheritance lists stay empty when their element is absent.
							 // Both are still sent to updateInheritedFields after the save.
							 List<TeamsIdentifier> allLevelList = new ArrayList<TeamsIdentifier>();
							 if(containerTypeEle.getChild("AllLevelInheritance") != null){
								 List<Element> teamsIdsEle =  containerTypeEle.getChild("AllLevelInheritance").getChildren("TeamsIdentifier");
								 allLevelList = getInheritanceList(teamsIdsEle, metadataModel);
							 }

							 List<TeamsIdentifier> oneLevelList = new ArrayList<TeamsIdentifier>();
							 if(containerTypeEle.getChild("OneLevelInheritance") != null){
								 List<Element> teamsIdsEle = containerTypeEle.getChild("OneLevelInheritance").getChildren("TeamsIdentifier");
								 oneLevelList = getInheritanceList(teamsIdsEle, metadataModel);
							 }

							 // The result is null when the list element is absent.
							 // setUserGroupsRestricted is true only when at least one numeric
							 // group id was parsed.
							 List<TeamsNumberIdentifier> allowableUserGroups = getAllowableUserGroups(containerTypeEle,id);
							 containerTypeObj.setAllowableUserGroups(allowableUserGroups);
							 if(allowableUserGroups!=null && allowableUserGroups.size()>0){
								 containerTypeObj.setUserGroupsRestricted(true);
							 }else{
								 containerTypeObj.setUserGroupsRestricted(false);
							 }

							// Any non-empty error text skips saving this element. The whole block
							// of messages is logged together so each element's problems appear in
							// one entry.
							String errors = validateContainerType(containerTypeObj, containerTypeExisted, allLevelList, oneLevelList, allowedChildTypeList, allowableUserGroups, isNew, session);
							if(errors.length()>0){
								StringBuffer errorsMsgs = new StringBuffer();
								errorsMsgs.append("The validation ERRORS in containerType [" + id + "] are as follows :\n");
								errorsMsgs.append("=========================START=================================\n");
								errorsMsgs.append(errors);
								errorsMsgs.append("==========================END==================================");
								log.error(errorsMsgs);
								continue;
							}

							// Updating container type
							 if(!isNew){
								 try {
									containerTypeObj =  ContainerTypeAdminServices.getInstance().updateContainerType(containerTypeObj, session);
									log.info("Updated ConainerType[" +id+ "] named as:" +name+ "...");
								} catch (BaseTeamsException bte) {
									log.error("Error while updatating ConainerType[" +id+ "] :" +bte.getMessage(), bte);
								}
							 }else{
								 try {
									containerTypeObj = ContainerTypeAdminServices.getInstance().createContainerType(containerTypeObj, session);
									log.info("Saved ConainerType[" +id+ "] named as:" +name+ "...");
								} catch (BaseTeamsException bte) {
									log.error("Error while saving ConainerType[" +id+ "] :" +bte.getMessage(), bte);
								}
							 }

							 // A blank path is ignored; each image call returns the refetched
							 // type, which replaces containerTypeObj.
							 if (thumbnailFilePath != null && !thumbnailFilePath.trim().equals("")) {
								 containerTypeObj = setThumbnail(containerTypeObj,thumbnailFilePath, "ThumbnailFilePath");

							 }
							 if (previewFilePath != null && !previewFilePath.trim().equals("")) {
								 containerTypeObj = setThumbnail(containerTypeObj,previewFilePath, "PreviewFilePath");


							 }
							 // Always called, even with two empty lists, with the set flag true;
							 // it returns the type as reloaded from the server.
							 containerTypeObj = updateInheritedFields(containerTypeObj,allLevelList,oneLevelList,true);
							 // With no allowed child types listed, the existing children are left
							 // untouched, because addAllowedChildTypes is not called.
							 if(allowedChildTypeList!=null && allowedChildTypeList.size()>0){
								 addAllowedChildTypes(containerTypeObj, allowedChildTypeList, existedChildsList);
							 }

						 }

					 }

				 }
			}else{
				log.error("Invalid XML is mentioned which is not parsed.");
			}
			 } catch (Exception e) {
					String msg = "An error occurred while parsing the XML document.";
					log.error(msg);
					throw new BaseTeamsException("message.error.xml.asset.unsupported-parser", msg, e);
			}
	}

	/*
	 * To SAX parse the given location into xml document
	 */

	private static Document parseXMLDocument(File contentTypexmlFile) throws BaseTeamsException{

		// Returns null when the file is malformed or cannot be read; startProcess treats null as
		// "nothing to process". Any other exception, such as the parser rejecting the feature
		// below, becomes a BaseTeamsException.
		Document doc = null;
		// The true argument makes SAXBuilder validate the document against its DTD while building.
		SAXBuilder builder = new SAXBuilder(true);
        builder.setEntityResolver(new AdminUtilityDtdResolver());
        LegacyDtdHandler dtdHandler = new LegacyDtdHandler();
        builder.setDTDHandler(dtdHandler);
        try {
            // With URI resolution off, DTD system ids reach the handlers unresolved. That is why
            // the DTD handler is told not to expect resolved paths and is given the XML file's
            // folder instead.
            builder.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
            dtdHandler.setExpectResolvedPaths(false);
            dtdHandler.setXmlFileFolder(contentTypexmlFile.getParentFile());

            doc = builder.build(contentTypexmlFile);

		} catch (JDOMException je) {
			log.error("JDOMException: Data parsing file[" + contentTypexmlFile.getAbsolutePath() + "] is not well-formed or well written.", je);
		} catch(IOException io) {
			log.error("DOMException: Data parsing file[" + contentTypexmlFile.getAbsolutePath() + "] is not exist.", io);
		} catch (Exception e) {
			String msg = "An error occurred setting the standard SAX XML feature \"http://xml.org/sax/features/resolve-dtd-uris\". The configured XML parser must implement this feature. If using the xerces parser, the version must be 2.7 or higher";
			log.error(msg);
			throw new BaseTeamsException("message.error.xml.asset.unsupported-parser", msg, e);
		}

        return doc;
	}


	/**
	 * Trims each text, drops blank entries and keeps only the first copy of a duplicate. For
	 * example "a", " a ", "" and "b" give [a, b].
	 */
	private static List<TeamsIdentifier> getInheritanceList(List<Element> teamsIdsElements, MetadataModel metadataModel){

		List<TeamsIdentifier> inheritanceList = new ArrayList<TeamsIdentifier>();

		for(Element teamsId : teamsIdsElements){
			String teamsIdStr = teamsId.getText();
			if(teamsIdStr!=null && !teamsIdStr.trim().equals("")){
				teamsIdStr = teamsIdStr.trim();
				TeamsIdentifier teamsidentifier = new TeamsIdentifier(teamsIdStr);
				if (!inheritanceList.contains(teamsidentifier)) {

					inheritanceList.add(teamsidentifier);
				}
			}

		}
		return inheritanceList;
	}

	/**
	 * If ListOfAllowedChildTypes is absent, the list passed in is returned unchanged. Otherwise a
	 * new list holds each non-blank AllowedChildType text untrimmed, with duplicates kept.
	 * Surrounding whitespace therefore stays part of the id when validateContainerType compares it
	 * with existing type ids.
	 */
	private static List<String> addAllowedChildrenElement(Element containerTypeEle, List<String> allowedChildTypeList, String containerTpeID){
		// Adding the list of allowed children child types field
		if (containerTypeEle.getChild("ListOfAllowedChildTypes") != null) {
			allowedChildTypeList = new ArrayList<String>();
			List<Element> childListEle = containerTypeEle.getChild("ListOfAllowedChildTypes").getChildren("AllowedChildType");
			for (Element child : childListEle) {
				String childString = child.getText();
				if (childString != null && !childString.trim().equals("")) {
					allowedChildTypeList.add(childString);
				}
			}
		}
		return allowedChildTypeList;
	}

	/**
	 * Returns null when ListOfAllowableUserGroups is absent. Returns an empty list when it is
	 * present but holds no usable ids.
	 */
	private static List<TeamsNumberIdentifier> getAllowableUserGroups(Element containerTypeEle, String containerTypeId){

		List<TeamsNumberIdentifier> allowableUserGroupsIds = null;

		if(containerTypeEle.getChild("ListOfAllowableUserGroups") != null){

			List<Element> allowableUserGroupsEle = containerTypeEle.getChild("ListOfAllowableUserGroups").getChildren("AllowableUserGroupID");

			 if(allowableUserGroupsEle!=null){
				 allowableUserGroupsIds = new ArrayList<TeamsNumberIdentifier>();
				 for(Element allowableUserGroupEle : allowableUserGroupsEle){

					 String allowableUserGroupId =null;
					 if(allowableUserGroupEle!=null){
						 allowableUserGroupId = allowableUserGroupEle.getText();
					 }
					 if(allowableUserGroupId!=null && !allowableUserGroupId.trim().equals("")){
						 allowableUserGroupId =allowableUserGroupId.trim();

						 try{
							 // Non-numeric ids are logged and skipped, and the rest are kept. For
							 // example "12", "x" and " 7 " give [12, 7].
							 allowableUserGroupsIds.add(new TeamsNumberIdentifier(new Long(allowableUserGroupId)));
						 }catch (NumberFormatException nfe) {
							 log.error("*************** Invalid number <" +allowableUserGroupId+ "> is provided for containerType" +containerTypeId+ " *****************");
						}

					 }

				 }
			 }

		}
		return allowableUserGroupsIds;
	}

	/**
	 * Replaces the child set: all children captured before the save are removed first, then each
	 * listed type is added. Each failure is logged and does not stop the remaining calls.
	 */
	private static void addAllowedChildTypes(ContainerType containerTypeObj, List<String> allowedChildTypes, List<TeamsIdentifier> existedChildsList) {
		log.debug("Started addChildsParentsContainerType containerTypeObj["+containerTypeObj.getName()+"]childTypes["+allowedChildTypes.size()+"] ");
		//First we need to remove all associated childs
		if(existedChildsList!=null && existedChildsList.size()>0){
			try {
				ContainerTypeAdminServices.getInstance().removeAllowedChildren(containerTypeObj.getId(),existedChildsList, session);
	        } catch (BaseTeamsException e){
	        	 log.error("Exception occur while removing allowed children  to container type ="+containerTypeObj.getId(),e);
	        }
		}

		// A removal failure above does not stop the additions, so old children may then remain
		// alongside the new ones.
		for (String allowedChildType : allowedChildTypes){

    		try {
    	    	ContainerTypeAdminServices.getInstance().addChildContainerType(containerTypeObj.getId(),new TeamsIdentifier(allowedChildType), session);
    		 	log.debug("Adding Child type(" +allowedChildType+ ") for container type ="+containerTypeObj.getName());
    		} catch (BaseTeamsException e){
    	    	 log.error("Exception occur while addChildContainerType[" +allowedChildType+ "] to container type ="+containerTypeObj.getName(),e);
    		}
    	}
	}


	/**
	 * The service receives the one-level list before the all-level list, the reverse of this
	 * method's parameter order. On success the type is reloaded; on failure the object passed in
	 * is returned.
	 */
	private static ContainerType updateInheritedFields(ContainerType containerTypeObj, List<TeamsIdentifier> allLevelFields, List<TeamsIdentifier> oneLevelFields, boolean forsSet){
		log.debug(">>Start setInheritaedFields containerType id=" + containerTypeObj.getId() );
    	try {
    	    	ContainerTypeAdminServices.getInstance().updateInheritedFields(containerTypeObj.getId(), oneLevelFields, allLevelFields, forsSet, session);
    	    	containerTypeObj = ContainerTypeAdminServices.getInstance().getContainerType(containerTypeObj.getId().asString(), session);
    	}catch (BaseTeamsException e){
    	    	 log.error("Exception occur while setting InheritaedFields for container type ="+containerTypeObj.getName(),e);
    	}
		return containerTypeObj;
	}

	/**
	 * Splits on commas and semicolons, skipping empty tokens. Tokens are not trimmed, so "a,b;;c"
	 * gives a, b and c, while "a, b" gives "a" and " b".
	 */
	static List<TeamsIdentifier> getTeamsIdentifierList(String ids){
		StringTokenizer tokenizer = new StringTokenizer(ids, ",;");
		List<TeamsIdentifier> list = new ArrayList<TeamsIdentifier>();
		while (tokenizer.hasMoreTokens()) {
			list.add(new TeamsIdentifier(tokenizer.nextToken()));
		}
		return list;
	}

	/**
	 * Only "true" in any case gives true; null, blank and any other text give false. For example
	 * "TRUE" is true and "yes" is false.
	 */
	private static boolean getBooleanValueWithDefaultFalse(String value){

		if(value==null || value.trim().equals("")){
			return false;
		}else{
			if(value.equalsIgnoreCase("true")){
				return true;
			}else{
				return false;
			}

		}

	}

	/**
	 * Only "false" in any case gives false; null, blank and any other text give true. For example
	 * "False" is false and "0" is true.
	 */
	private static boolean getBooleanValueWithDefaultTrue(String value){

		if(value==null || value.trim().equals("")){
			return true;
		}else{
			if(value.equalsIgnoreCase("false")){
				return false;
			}else{
				return true;
			}

		}

	}

	/**
	 * The path must name an existing regular file; otherwise a warning is logged and the type is
	 * returned unchanged. The type argument picks the size: exactly "ThumbnailFilePath" selects
	 * THUMBNAIL, and any other value selects PREVIEW.
	 */
	private static ContainerType setThumbnail(ContainerType containerTypeObj, String fileStr, String type) {
		log.debug(">>setThumbNail containerType id=" + containerTypeObj.getId() + " type=" + type + " fileStr=" + fileStr);
		File thumbNailImage = new File(fileStr);
		if(thumbNailImage!=null && thumbNailImage.exists() && thumbNailImage.isFile()){
			String filePath = thumbNailImage.getAbsolutePath();
			if (filePath != null) {
				ContentInfo thumbNailInfo = new ContentInfo();
		        thumbNailInfo.setFile(thumbNailImage);
		        ContentDataRequest dataRequest = new ContentDataRequest();
		        // The request takes its content manager id from the ContentInfo after the file has
		        // been set on it.
		        dataRequest.setContentManagerId(thumbNailInfo.getContentManagerId());
		        try {
		        	if(type.equals("ThumbnailFilePath")){
		        		ContainerTypeAdminServices.getInstance().setThumbnail(containerTypeObj.getId(), thumbNailInfo, dataRequest, ContainerTypeAdminConstants.ThumbnailSize.THUMBNAIL, session);
		        	}else{
		        		ContainerTypeAdminServices.getInstance().setThumbnail(containerTypeObj.getId(), thumbNailInfo, dataRequest, ContainerTypeAdminConstants.ThumbnailSize.PREVIEW, session);
		        	}
					// The type is reloaded after setting the image, so the caller works with the
					// server's current state.
					containerTypeObj = ContainerTypeAdminServices.getInstance().getContainerType(containerTypeObj.getId().asString(), session);
				} catch (BaseTeamsException e) {
					log.error("Exception occur while setting "+ type +" image<" +fileStr+ "> for container type ="+containerTypeObj.getName(),e);
				}
			}
		}else{
			log.warn(" ***************** Invalid image path <" +fileStr+ "> specified for '" +type+ "' in container type [" +containerTypeObj.getId().asString()+ "] **************");
		}
		return containerTypeObj;

	}

	/**
	 * Collects one line per problem and returns them as a single string, with an empty string
	 * meaning valid. Service failures inside a check are only logged, so that check adds no error.
	 * The model, inheritance, child-type and user-group checks run for every element; the
	 * single-parent, IsRoot and CanContainAssets checks run only for updates.
	 */
	private static String validateContainerType(ContainerType containerTypeObj, ContainerType containerTypeExisted, List<TeamsIdentifier> allLevelInheritedFields, List<TeamsIdentifier> oneLevelInheritedFields, List<String> allowedChildTypeIds, List<TeamsNumberIdentifier> allowableUserGroupIds, boolean isNew, SecuritySession session)  {

		StringBuffer errors = new StringBuffer();

		/*
		 * Metadata Model validation
		 */
			List<MetadataModel> modelsList = null;
			MetadataModel selectedModel = null;
			try {
				MetadataModel[] models = MetadataServices.getInstance().retrieveAllModels(session);
				modelsList = Arrays.asList(models);
			} catch (BaseTeamsException bte){
				log.error("Error while loading metadata models from the system: " +bte.getMessage());
			}

			if(containerTypeObj.getMetadataModelId()!=null){

				String metadataModelId = containerTypeObj.getMetadataModelId().asString();
				boolean modelIdExist = false;

				// Model ids are compared ignoring case. If several models match, the last match
				// becomes selectedModel.
				for(MetadataModel model : modelsList){
					if(metadataModelId.equalsIgnoreCase(model.getId().asString())){
						modelIdExist = true;
						selectedModel = model;
					}
				}

				if(modelIdExist){

					/*
					 * MetadataModelId can not be changed check for container type update if user is changing models
					 */
					if(!isNew && !metadataModelId.equals((containerTypeExisted.getMetadataModelId().asString()))){

						 try{
							 List<Container> containers = ContainerTypeAdminServices.getInstance().getAssociatedContainers(containerTypeObj.getId(), session);
							 if(containers!=null && containers.size()>0){

								 StringBuilder containersStr = new StringBuilder();

								 for(Container c : containers){
									 containersStr.append((c.getName()) + ", ");
								 }
								 // Only the final comma is removed, so "A, B, " becomes "A, B ".
								 if(containersStr.length()>1){
									 containersStr.delete(containersStr.length()-2, containersStr.length()-1);
								 }
								 errors.append("=>MetadataModelId can not be changed since '" +containersStr.toString()+ "' folders are already created wtih this folder type.\n");
							 }

						 } catch (BaseTeamsException e) {
							 log.error("BaseTeamsException while loading  AssociatedContainers for container type id "+containerTypeObj.getId());
						 }
					}

				}else{
					errors.append("=>Invalid MetadataModelId <" + metadataModelId + "> specified for Folder Type.\n");
				}

			}else{
				// A null model id yields a message naming the container type id.
				errors.append("=>Invalid MetadataModelId <" + containerTypeObj.getId() + "> specified for Folder Type.\n");
			}


			/*
			 *  validate for  RestrictedToHaveSingleParent property
			 *
			 *  - If the property 'RestrictedToHaveSingleParent' is updated to true from false AND current folder type is associated
			 *    with multiple parent folder types ,then we can not allow property change.
			 */
			if(!isNew){

				// Only a change of RestrictedToHaveSingleParent from false to true is checked;
				// setting it from true to false is always allowed.
				if(containerTypeObj.isRestrictedToHaveSingleParent() ==true && containerTypeExisted.isRestrictedToHaveSingleParent() ==false ){
					try{

						List<Container> containers = ContainerTypeAdminServices.getInstance().getAssociatedContainers(containerTypeExisted.getId(), session);
						 boolean differentTypeExisted = false;
						 String firstContainerType = null;
						 final String ROOT_TYPE = "ROOT";

						 StringBuffer parentFolders = new StringBuffer();
						 List<String> linkedParents = new ArrayList<String>();

						 // For each container of this type, the distinct container type ids of its
						 // parents are collected. A container with no parents is counted as the
						 // ROOT pseudo-type.
						 for(Container c : containers){
					    		 AssetDataLoadRequest req = new AssetDataLoadRequest();
					    		 List<Container> pCcontainers = ContainerServices.getInstance().getParentContainers(c.getTeamsId(), req, session);
					    		 //When there are no parent folders found, we need to consider folders which are being created under MY and Public, as ROOT type
					    		 if(pCcontainers==null || pCcontainers.size()==0){
					    			 if(firstContainerType==null){
					    				firstContainerType = ROOT_TYPE;
						    		 }else if(!firstContainerType.equals(ROOT_TYPE)){
						    		 }
						    		 differentTypeExisted = true;
						    		 if(!linkedParents.contains(ROOT_TYPE)){
						    			 linkedParents.add(ROOT_TYPE);
						    		 }
					    		 //Parents exist for folder created
					    		 }else{
						    		 for(Container pC : pCcontainers){
							    		 if(firstContainerType==null){
							    			firstContainerType = pC.getContainerTypeId().asString();
							    		 }else if(!firstContainerType.equals(pC.getContainerTypeId().asString())){
							    		 }
							    		 differentTypeExisted = true;
							    		 if(!linkedParents.contains(pC.getContainerTypeId().asString())){
							    			 linkedParents.add(pC.getContainerTypeId().asString());
							    		 }
						    		 }
					    		}
						 }
						 // The error needs at least two distinct parent kinds. For example one
						 // container at root and another under type X gives [ROOT, X] and the
						 // change is refused, while all containers under X gives [X] and it is
						 // allowed.
						 if(differentTypeExisted && linkedParents.size()>1){

							 for(String linkedParent : linkedParents){
								 parentFolders.append(linkedParent + ",");
							 }

							 // Removes the comma left after the last parent type id.
							 parentFolders.deleteCharAt(parentFolders.length() - 1);
							 errors.append("=>RestrictedToHaveSingleParent property can not be changed since instances of current folder type ["
									 + containerTypeObj.getId() + "] is associated with multiple parent folder types [" + parentFolders.toString() + "].\n");
						 }
					 } catch (BaseTeamsException e) {
						 log.error("BaseTeamsException while loading  AssociatedContainers for container type id "+containerTypeObj.getId());
					 }
				}



			/*
			 *  Validate IsRoot property
			 *
			 *   - If the property 'IsRoot' is updated to false from true, then instances of the current folder type
			 *     should not be used as direct child of My(Private) or Public folders.
			 *
			 *	The above validation is only applicable to update action, but not add action.
			 */
			if(containerTypeObj.isRoot() == false && containerTypeExisted.isRoot() == true){

				 try {

					 List<Container> links  =  ContainerTypeAdminServices.getInstance().getRootContainerLinksForContainerType(containerTypeObj.getId(),session);
					 if(links!=null && links.size()>0){
						 errors.append("=>IsRoot property can not be changed since folders with current folder type [" +containerTypeObj.getId()+ "] are already created as direct child of My(Private) or Public folders.\n");
					 }
				 } catch (BaseTeamsException e) {
					 log.error("BaseTeamsException while loading  ParentContainer for container type id "+containerTypeObj.getId());
				 }

			}


			/*
			 *  Validate CanContainAssets property
			 *
			 *   - If the property 'CanContainAssets' is updated to false from true, then there should not be any assets associated with current folder type
			 */
			if(containerTypeObj.isAssets() == false && containerTypeExisted.isAssets() == true){

				 try {

					 List<Asset> assets  =  ContainerTypeAdminServices.getInstance().getContainedAssets(containerTypeExisted.getId(),session);
					 if(assets!=null && assets.size()>0){
						 errors.append("=>CanContainAssets property can not be changed since it already contains assets.\n");
					 }
				 } catch (BaseTeamsException e) {
					 log.error("BaseTeamsException while loading  ParentContainer for container type id "+containerTypeObj.getId());
				 }

			}

		}

		/*
		 * Validate all level inheritance fields and one level inheritance fields against the fields of the selected model
		 */

		List<String> modelFields = new ArrayList<String>();
		// The preference defaults to "N", and only "Y" (any case) lets tabular model fields be
		// inherited.
		String ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES = Preferences.getPreference(
				"WEB", "ADMIN", "ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES", "N").trim();
		boolean allowTabularFields = ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES.equalsIgnoreCase("Y");
		// With no selected model, modelFields stays empty, so every listed inheritance field is
		// reported as invalid.
		if(selectedModel!=null){

			MetadataField[] fields = selectedModel.getAllMetadataFields();
			for(MetadataField field : fields){
				if((!allowTabularFields) && field.isTabular()){
					log.info("Skipping to add tabular field [" +field.getId()+ "] from Model [" +containerTypeObj.getMetadataModelId()+ "] to exclude it in All/One Level Inheritance."  );
				}else{
					modelFields.add(field.getId().asString());
				}
			}
		}

		List<String> allLevelSelectedFields = new ArrayList<String>();
		if(allLevelInheritedFields!=null & allLevelInheritedFields.size()>0){


			// Each field is checked against modelFields and against the asset id field. Every
			// field except the asset id field goes into allLevelSelectedFields, including fields
			// already reported invalid, so the one-level overlap check below still sees them.
			for(TeamsIdentifier allLevelInheritedField : allLevelInheritedFields){
				if(!modelFields.contains(allLevelInheritedField.asString())){
					if(allowTabularFields){
						errors.append("=>Invalid field <" + allLevelInheritedField
								+ "> is specified for AllLevelInheritance.\n");
					}
					else {
						errors.append("=>Invalid field(it might be tabular) <" + allLevelInheritedField
								+ "> is specified for AllLevelInheritance.\n");
					}
				}
				if(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID.equals(allLevelInheritedField)){
					errors.append("=>The field <" + allLevelInheritedField
							+ "> cannot be defined as inheritable and is specified for AllLevelInheritance.\n");
				}
				else{
					allLevelSelectedFields.add(allLevelInheritedField.asString());
				}
			}
		}


		if(oneLevelInheritedFields!=null){
			// Besides the same two checks, a field listed for both levels is refused. For example
			// F in both lists adds an error even though F is a valid model field.
			for(TeamsIdentifier oneLevelInheritedField : oneLevelInheritedFields){
				if(!modelFields.contains(oneLevelInheritedField.asString())){
					if(allowTabularFields){
						errors.append("=>Invalid field <" + oneLevelInheritedField
								+ "> is specified for OneLevelInheritance.\n");
					}
					else {
						errors.append("=>Invalid field(it might be tabular) <" + oneLevelInheritedField
								+ "> is specified for OneLevelInheritance.\n");
					}
				}
				if(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID.equals(oneLevelInheritedField)){
					errors.append("=>The field <" + oneLevelInheritedField
							+ "> cannot be defined as inheritable and is specified for OneLevelInheritance.\n");
				}
				if(allLevelSelectedFields.contains(oneLevelInheritedField.asString())){
					errors.append("=>OneLevel/AllLevelInheritance fields can not be changed since same field ["+oneLevelInheritedField+"] can not be assigned for one and all level inheritance.\n" );
				}
			}
		}

		/*
		 * Validate the ContainerType children
		 */

		if(containerTypeObj.isContainerChildrenRestricted()){
			List<String> allContainerTypeIds = new ArrayList<String> ();

			List<ContainerType> allContainerTypes = null;
			try{
				allContainerTypes = ContainerTypeAdminServices.getInstance().getAllContainerTypes(session);
			}catch(BaseTeamsException e){
				 log.error("BaseTeamsException while loading  all ContainerTypes for container type id "+containerTypeObj.getId());
			}

			if(allContainerTypes!=null){
				for(ContainerType containerTypeEx: allContainerTypes){
					allContainerTypeIds.add(containerTypeEx.getId().asString());
				}
			}


			if(allowedChildTypeIds!=null){
				// Ids are matched exactly, so letter case and surrounding whitespace must match an
				// existing type id.
				for(String allowedChildTypeId : allowedChildTypeIds){
					if(!allContainerTypeIds.contains(allowedChildTypeId)){
						 errors.append("=>Invalid AllowedChildType <" + allowedChildTypeId + "> is provided.\n");
					}
				}
			}


			/*
			 *  Reused ContainerTypes can not be deleted:
			 *  If we remove any existed container types from the AllowedchildChildType children list, then we need to
			 *  check ad-hoc if that container type instances used as child of current type.
			 *
			 */
			if(!isNew){


				// For updates, every existing type that is not in the allowed list is checked; the
				// type being updated is one of them. If folders of that type already exist under a
				// folder of this type, the change is refused. When the allowed list is null, every
				// existing type is checked.
				for(String containerTypeEx : allContainerTypeIds){

					boolean containerLinkExisted = false;
					if(allowedChildTypeIds!=null){
						if(!allowedChildTypeIds.contains(containerTypeEx)){
							 try{
								 containerLinkExisted = ContainerTypeAdminServices.getInstance().isRelationExistingForContainer(containerTypeObj.getId(), new TeamsIdentifier(containerTypeEx),session);
							 }catch(BaseTeamsException e){
								 log.error("BaseTeamsException while checking isRelationExistingForContainer for container type id "+containerTypeObj.getId());
							 }
						}
					}else{
						 try{
							 containerLinkExisted = ContainerTypeAdminServices.getInstance().isRelationExistingForContainer(containerTypeObj.getId(), new TeamsIdentifier(containerTypeEx),session);
						 }catch(BaseTeamsException e){
							 log.error("BaseTeamsException while checking isRelationExistingForContainer for container type id "+containerTypeObj.getId());
						 }
					}

					if(containerLinkExisted){
						errors.append("=>AllowedChildType can not be changed since folder type ["+containerTypeEx+"] has a folder created with current folder type ["+containerTypeObj.getId()+"] as parent.\n");
					}
				}
			}

		}

		/*
		 * Valid user groups
		 */
		if(allowableUserGroupIds!=null && allowableUserGroupIds.size()>0){

			UserGroup[] allUserGroups = null;

			try{
				allUserGroups =  UserGroupServices.getInstance().retrieveAllUserGroups(session);
			} catch(BaseTeamsException bte){
				log.error("Error while retrieving all UserGroups for container type id "+containerTypeObj.getId());
			}
			List<TeamsNumberIdentifier> allUserGroupIds = new ArrayList<TeamsNumberIdentifier> ();
			if(allUserGroups!=null){
				for(UserGroup ug : allUserGroups){
					allUserGroupIds.add(ug.getId());
				}
			}

			for(TeamsNumberIdentifier allowableUserGroup : allowableUserGroupIds){
				// Ids are compared with TeamsNumberIdentifier equality against the groups returned
				// by the service.
				if(!allUserGroupIds.contains(allowableUserGroup)){
					errors.append("=>Invalid AllowableUserGroupID<" + allowableUserGroup + "> is provided.\n");
				}
			}
		}
		return errors.toString();
	}

	 /**
	   * Prints the help command info.
	   * @param options
	   */
	  private static void printHelp(Options options) {
	    HelpFormatter hf = new HelpFormatter();
	    // Prints usage under the name "AdminUtility" with every option from buildCommandOptions.
	    hf.printHelp("AdminUtility", options);
	  }

	  /**
	   * Builds the options object for command line arguements.
	   * @return
	   */
	  @SuppressWarnings("static-access")
	private static Options buildCommandOptions() {
	    // OptionBuilder keeps static state, so each run of with-calls must end in create before
	    // the next option starts. All four options take one argument, and none is marked required
	    // here.
	    Options options = new Options();

	    OptionBuilder.withArgName( "eldanex user" );
	    OptionBuilder.hasArg();
	    OptionBuilder.withDescription( "Eldanex user to create" );
	    options.addOption(OptionBuilder.create("user"));

	    OptionBuilder.withArgName( "eldanex user password" );
	    OptionBuilder.hasArg();
	    OptionBuilder.withDescription( "Eldanex user password" );
	    options.addOption(OptionBuilder.create("password"));

	    OptionBuilder.withArgName( "parsing file" );
	    OptionBuilder.hasArg();
	    OptionBuilder.withDescription( "File to be parsed(which contains ContainerTypes)" );
	    options.addOption(OptionBuilder.create("file"));

	    OptionBuilder.withArgName( "delete" );
	    OptionBuilder.hasArg();
	    OptionBuilder.withDescription( "Mode to run utility accordingly (optional)" );
	    options.addOption(OptionBuilder.create("mode"));

	    return options;
	  }
}
