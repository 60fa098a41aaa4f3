/*
 * Reads an XML file of asset elements and locks or unlocks metadata fields on those assets, as a
 * command-line tool. main parses the user, password and filename options and hands them to
 * process, which logs in, parses and validates the file against a local DTD, then handles each
 * asset element on its own. For each asset element, valid ids are collected, every listed field is
 * checked, and the fields are split by their lock attribute into a lock call and an unlock call.
 * The session opened at the start is logged out in a finally block, whether processing ends
 * normally or not.
 */
package com.eldanex.server.tools.lockunlockfields;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.AssetMetadataServices;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.AuthenticationServices;
import com.eldanex.xml.asset.LegacyDtdHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class is the entry point for locking and unlocking of Asset Metadata
 * Fields
 */

public class LockUnLockAssetFields {
	private static final Log log = LogFactory.getLog(LockUnLockAssetFields.class);

	public static void main(String[] args) {
		// Create all the options
		Options commandOptions = buildCommandOptions();
		// Parse the command line arguments

		CommandLineParser parser = new GnuParser();

		try {
			// build the command line
			CommandLine cmdLine = parser.parse(commandOptions, args);
			// Process asset field locking and unlocking
			if (cmdLine.hasOption("user") && cmdLine.hasOption("password") && cmdLine.hasOption("filename")) {
				new LockUnLockAssetFields().process(cmdLine.getOptionValue("user"),
						cmdLine.getOptionValue("password"), cmdLine.getOptionValue("filename"));
			} else {
				printHelp(commandOptions);
				System.exit(1);
			}
		} catch (Throwable t) {
			// Any failure from parsing or processing is only printed here, and System.exit is not
			// called, unlike the missing-option branch.
			t.printStackTrace();
		}
	}

	/**
	 * Print help message
	 * 
	 * @param options
	 *            command options
	 */
	private static void printHelp(Options options) {
		HelpFormatter hf = new HelpFormatter();
		hf.printHelp("LockUnLockAssetFields", options);
	}

	/**
	 * Creates the command line options
	 * 
	 * @return Command options
	 */
	private static Options buildCommandOptions() {
		Options options = new Options();

		// OptionBuilder keeps its settings in static state, and each create call uses them and
		// resets them, so each option's three settings must come right before its own create call.
		OptionBuilder.withArgName("Eldanex User");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Eldanex User");

		options.addOption(OptionBuilder.create("user"));

		OptionBuilder.withArgName("eldanex User Password");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Eldanex User password");

		options.addOption(OptionBuilder.create("password"));

		OptionBuilder.withArgName("Xml FileName");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Xml FileName which holds the assets and metadatafields info.");

		options.addOption(OptionBuilder.create("filename"));

		return options;
	}

	/**
	 * perform locking and unLocking of asset meta data fields
	 * 
	 * @param user
	 *            - user to log in as
	 * @param password
	 *            - password of the user
	 * @param xmlFileName
	 *            - xml file which holds the assets and metadata fields info
	 */

	public void process(String user, String password, String xmlFileName) throws BaseTeamsException {

		if (log.isInfoEnabled()) {
			log.info("Processing Asset Field Locking and UnLocking");
		}

		// Left null until login succeeds, so the finally block logs out only a session that was
		// actually opened.
		SecuritySession session = null;

		try {
			log.debug("Logging in...");
			
			session = AuthenticationServices.getInstance().login(user, password);
			
			log.info("Creating SAXBuilderObject...");
			
			// The true argument makes the parser validating, so a document that breaks its DTD
			// throws JDOMException.
			SAXBuilder builder = new SAXBuilder(true);

			// Every external entity, whatever its public or system id, resolves to the single DTD
			// file under the Teams home data folder.
			builder.setEntityResolver(new LockUnLockUtilityDtdResolver());

			
			LegacyDtdHandler dtdHandler = new LegacyDtdHandler();
			builder.setDTDHandler(dtdHandler);
			builder.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
			dtdHandler.setExpectResolvedPaths(false);
			log.info("Obtaining Xml File...");
			File xmlfile = new File(xmlFileName);
			
			
			
			log.info("Setting Xml File Folder");
			// For a bare name such as "fields.xml", getParentFile returns null, so the folder
			// passed here may be null.
			dtdHandler.setXmlFileFolder(xmlfile.getParentFile());

			
			log.info("Validating Xml File...");
			// The result of this first parse is thrown away; the call only makes validation errors
			// surface before any asset is touched.
			builder.build(xmlfile);

			Document doc = null;
			log.info("Preparing DocumentObject...");
			doc = builder.build(xmlfile);
			
			// Get root elemet of doc
			if (doc != null) {
				log.info("Obtaining root element....");
				Element root = doc.getRootElement();
				log.info("Retrieving Asset nodes....");
				List<Element> assetElementList = root.getChildren("asset");
				log.info("Looping through each asset element....");
				AssetServices assetServices = AssetServices.getInstance();
				AssetMetadataServices assetMetaDataServies = AssetMetadataServices.getInstance();
				// Asset elements are applied one at a time, so if a later element throws, the
				// changes already made for earlier elements stay in place.
				for (Element assetElement : assetElementList) {
					//get the current assetelement id and its field(s)
					log.info("Retrieving Id Elements from current asset element...");
					List<Element> idElementList = assetElement.getChildren("id");
					log.info("Retrieving Fields Elements from current asset element...");
					List<Element> fieldsElementList = assetElement.getChildren("fields");

					log.info("Declaring AssetIdentifier List...");
					List<AssetIdentifier> assetsList = new ArrayList<AssetIdentifier>();
					log.info("Declaring AssetIdentifier variable...");
					AssetIdentifier assetIdentifier = null;

					log.info("Looping through each ID node of asset element...");
					// Each id is loaded with its metadata, and only ids that return an asset join
					// assetsList; unknown ids are printed and skipped.
					for (Element idElement : idElementList) {

						//get asset id
						String assetId = idElement.getValue();
						log.info(("Obtained AssetID : " + assetId));
						log.info("Creating AssetIdentifier Object...");
						assetIdentifier = new AssetIdentifier(assetId);
						log.info("Retriving Asset Object Based on given Asst...");
						AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
						assetDataLoadRequest.setLoadMetadata(true);
						Asset currentAsset = assetServices.retrieveAsset(assetIdentifier, assetDataLoadRequest, session);
						log.info("Checking Asset is available or not...");
						if (currentAsset != null) {
							log.info("Adding AssetIdentifier to AssetList...");
							assetsList.add(assetIdentifier);
						} else {
							log.info(("Invalid Asset Id ... :" + assetId));
							System.out.println("Invalid Asset Id" + assetId);
							continue;
						}
					}
					log.info("Checking for valid assist list is available or not...");
					// If none of an element's ids resolve, that element's fields are not read and
					// no lock or unlock call is made.
					if (assetsList.size() > 0) {
						log.info("Declaring TeamsIdentifier Lists");
						List<TeamsIdentifier> lockedMetaDataFieldsList = new ArrayList<TeamsIdentifier>();
						List<TeamsIdentifier> unlockedMetaDataFieldsList = new ArrayList<TeamsIdentifier>();
						boolean isValidMetadataFields = true;

						log.info("Looping through each fields element");
						for (Element fieldsElement : fieldsElementList) {
							log.info("Retrieving field Element from current asset element");
							List<Element> fieldElementList = fieldsElement.getChildren("field");
							//Loop all the fields.
							log.info("Looping through each field element");
							for (Element fieldElement : fieldElementList) {
								// The fid is trimmed before it is used, so " 12 " and "12" name
								// the same field.
								String fieldId = fieldElement.getAttributeValue("fid").trim();
								log.info(("Obtained FieldID : " + fieldId));
								//get Meta data fields details.
								log.info("Retrieving meta data field information...");
								TeamsIdentifier metaDataFieldIdentifier = new TeamsIdentifier(fieldId);
								// Each field is checked against the last valid asset only. With
								// valid ids A and B, fields are looked up on B alone, yet the lock
								// and unlock calls later apply to both A and B.
								MetadataField metadataField = assetMetaDataServies.retrieveMetadataFieldForAsset(assetsList.get(assetsList.size() - 1),
										metaDataFieldIdentifier, session);
								log.info("Checking for valid meta data field...");
								// The lock attribute is trimmed and compared without regard to
								// case, so " True " locks the field, while any other value, such
								// as "false" or "yes", puts it on the unlock list.
								if (metadataField != null) {
									//prepare temp list if that meta data field is locked
									if (fieldElement.getAttributeValue("lock").trim().toUpperCase().compareTo("TRUE") == 0) {
										log.info("Preparing locked fields list");
										TeamsIdentifier lockedTeamsIdentifier = new TeamsIdentifier(fieldId);
										lockedMetaDataFieldsList.add(lockedTeamsIdentifier);
									}
									//prepare temp list if that meta data field is unlocked
									else {
										log.info("Preparing unlocked fields list");
										TeamsIdentifier unlockedTeamsIdentifier = new TeamsIdentifier(fieldId);
										unlockedMetaDataFieldsList.add(unlockedTeamsIdentifier);
									}
								}
								//Invalid meta data field
								else {
									log.info("Updating isValidMetadataFields value with 'false'...");
									isValidMetadataFields = false;
									log.info("Invalid Metadatafield...." + fieldId);
									// The break leaves only the current fields element, and later
									// fields elements are still scanned. The false flag, though,
									// stops every lock and unlock call for this asset element.
									break;
								}
							}
						}
						// Both calls run even when one list is empty. A field listed once with
						// lock true and once with lock false ends up in both lists, and the lock
						// call is made before the unlock call.
						if (isValidMetadataFields) {
							log.info("Creating instance of AssetMetadataServices.");
							AssetMetadataServices assetMetadataService = AssetMetadataServices.getInstance();
							log.info("Calling lockAssetMetadataFields method");
							assetMetadataService.lockAssetMetadataFields(assetsList, lockedMetaDataFieldsList, session);
							log.info("Calling unlockAssetMetadataFields method");
							assetMetadataService.unlockAssetMetadataFields(assetsList, unlockedMetaDataFieldsList, session);
						}

					}

				}
			}
		} catch (JDOMException je) {
			// Parse, IO and service errors all end processing of the rest of the file. They are
			// reported to the console and the log but are not rethrown, so process returns
			// normally.
			je.printStackTrace();
			System.out.println("JDOMException: Data parsing file is not well-formed or well written.");
			log.error("JDOMException: Data parsing file is not well-formed or well written.", je);
		} catch (IOException io) {
			io.printStackTrace();
			System.out.println("DOMException: Data parsing file is not exist");
			log.error("DOMException: Data parsing file is not exist.", io);
		} catch (BaseTeamsException e) {

			e.printStackTrace();
			System.out
					.println("Exception occurred while parsing data loader file might be due to bad contents or not well-formed.");
			log.error(
					"Exception occurred while parsing data loader file might be due to bad contents or not well-formed "
							+ e);
		} finally {
			// Runs after any exception as well, including unchecked ones that escape to main, so a
			// session that was opened is always closed.
			if ( session != null )
				AuthenticationServices.getInstance().logout(session);
		}
	}
}
