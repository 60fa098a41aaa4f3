/*
 * Publishes a managed directory as an expiring external download and e-mails the link to it.
 * executeTransformer drives the run: it maps the instance's argument values by number, loads the
 * directory, sets its expiration and downloadable flag, unzips the first zip file found there in
 * place, saves an EmailLinkEntity and then sends the notification. The argument numbers used are 1
 * from, 2 to, 3 cc, 4 subject, 5 body, 6 days available and 7 maximum hits. Any exception during a
 * run is logged and reported through the result rather than thrown.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.services.ManagedDirectoryServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.ManagedDirectoryTranformer;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.eldanex.server.transformer.Transformer;
import com.eldanex.server.transformer.entity.EmailLinkEntity;
import com.eldanex.server.transformer.entity.HibernateSessionUtil;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import com.eldanex.transformer.TransformerInstanceValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

import evsara.common.common.TForwardEmail;

/**
 * This class unzips the selected assets package in the managed directory,
 * stores the link details and e-mails an external download link.
 * 
 */
public class SendExternalAssetLinkTransformer implements ManagedDirectoryTranformer, Transformer {

	private static Logger log = Logger.getLogger(SendExternalAssetLinkTransformer.class);

	private ManagedDirectoryServices _managedDirectoryServices;

	// Transformer value map: {<Arg Number>, <Arg Value>}
	private Map<Integer, String> valueMap;

	private TransformerInfo info;

	public ManagedDirectoryTransformerResult executeTransformer(TeamsIdentifier mdId,
			TransformerInstance transformerInst, ServerPluginResources serverPluginResources)
			throws BaseTeamsException {

		log.debug(">> executeTransformer");
		ManagedDirectoryTransformerResult result = new ManagedDirectoryTransformerResult();
		result.setManagedDirectoryId(mdId);

		Session session = null;

		try {
			// The values come from this call's TransformerInstance, not from the valueMap built in
			// initialize.
			Map<Integer, String> transformerValueMap = handleParameterArgsAndSendDownloadURL(transformerInst);

			SecuritySession secSession = serverPluginResources.getSecuritySession();

			ManagedDirectory managedDirectory = getManagedDirectory(mdId, secSession);

			String daysAvail = transformerValueMap.get(6);
			// Argument 6 must parse as an int, or the NumberFormatException reaches the outer
			// catch and fails the run; values above 365 are capped, so "400" becomes "365".
			if (Integer.parseInt(daysAvail) > 365) {
				daysAvail = "365";
			}
			Integer expirationAfterDays = Integer.parseInt(daysAvail);
			Calendar curDate = Calendar.getInstance();

			Calendar toDate = Calendar.getInstance();
			// Expiration is counted from now: with 30 days the directory expires 30 calendar days
			// after this call.
			toDate.add(Calendar.DATE, expirationAfterDays);
			managedDirectory.setExpiration(toDate);
			managedDirectory.setDownloadable(true);

			// The directory update is stored before any zip is looked for, so it stays in place
			// even if a later step fails.
			getManagedDirectoryServices().updateManagedDirectory(managedDirectory, secSession);

			log.debug("Job ID: " + managedDirectory.getJobId());

			File zipFile = null;
			File managedDirFile = new File(managedDirectory.getFullyQualifiedPath());
			if (managedDirFile.isDirectory()) {
				// listFiles gives no guaranteed order, so when several zips exist, which one is
				// used is not fixed.
				for (File childFile : managedDirFile.listFiles()) {
					// Only the suffixes ".zip" and ".ZIP" match; a mixed-case name such as ".Zip"
					// is not found.
					if (!childFile.isDirectory() && (childFile.getName().endsWith(".zip") || childFile.getName().endsWith(".ZIP"))) {
						zipFile = childFile;
						break;
					}
				}
			} else {
				log.error("The path '" + managedDirectory.getFullyQualifiedPath() + "' is not a directory!");
			}

			if (zipFile != null && zipFile.exists()) {
				// Performing unzip in current managed directory
				unZip(zipFile.getAbsolutePath(), managedDirectory.getFullyQualifiedPath());

				// Reading assetProperties.xml file which is used to store in
				// database table.
				File file = null;
				String xmlContent = null;
				try {
					file = new File(managedDirectory.getFullyQualifiedPath() + "//" + "assetProperties.xml");
					// Only a missing file is tolerated here, leaving xmlContent null and the
					// stored asset bytes null; other IOExceptions reach the outer catch.
					xmlContent = FileUtils.readFileToString(file);
				} catch (FileNotFoundException fnf) {
					log.error("assetProperties.xml file not found...");
				}

				// Creating EmailLinkEntity Object
				EmailLinkEntity emailLinkEntity = new EmailLinkEntity();
				// The record uses the managed directory id as its key, so a second run on the same
				// directory targets the same record.
				emailLinkEntity.setId(managedDirectory.getManagedDirectoryId().getId());
				emailLinkEntity.setDaysAvail(Long.parseLong(daysAvail));
				emailLinkEntity
						.setEmailAddrs("TO: " + transformerValueMap.get(2) + ", CC: " + transformerValueMap.get(3));
				emailLinkEntity.setStartDate(curDate.getTime());
				emailLinkEntity.setEndDate(toDate.getTime());
				// Argument 7 must parse as a long, or the run fails before anything is saved or
				// sent.
				emailLinkEntity.setMaxHits(Long.parseLong(transformerValueMap.get(7)));
				emailLinkEntity.setCurrHits(0L);
				emailLinkEntity.setUserId(secSession.getUserId().getTeamsId());
				emailLinkEntity.setAssetObj(xmlContent != null ? xmlContent.getBytes() : null);

				// The session is flushed and closed in the finally block, which is where the
				// saveOrUpdate is pushed to the database.
				session = HibernateSessionUtil.getSessionFactory().openSession();
				session.saveOrUpdate(emailLinkEntity);

				// The mail goes out after the save is issued; if sending throws, the result is
				// marked failed although the session is still flushed in finally.
				sendNotification(transformerValueMap, mdId);
				result.setTransformationSuccessful(true);
			} else {
				// On this path the result is never marked successful.
				log.error("Could not find any zip files inside the directory '" + managedDirFile.getAbsolutePath()
						+ "'!");
			}

		} catch (Exception e) {
			log.error("Error Occurred", e);
			result.setTransformationSuccessful(false);
			// The same message key is used whatever step failed.
			result.setTransformationErrorMessageKey("Failed to set Expiration Date of Managed Directory.");
		} finally {
			if (session != null) {
				session.flush();
				session.close();
			}
		}

		log.debug("<< executeTransformer");

		return result;
	}

	protected ManagedDirectory getManagedDirectory(TeamsIdentifier mdId, SecuritySession secSession)
			throws BaseTeamsException {
		return getManagedDirectoryServices().retrieveManagedDirectory(mdId, secSession);
	}

	/**
	 * Lazily fetched and protected, so a subclass can supply other services.
	 */
	protected ManagedDirectoryServices getManagedDirectoryServices() {
		if (_managedDirectoryServices == null) {
			_managedDirectoryServices = ManagedDirectoryServices.getInstance();
		}
		return _managedDirectoryServices;
	}

	/**
	 * Must run before getValueMap or getTransformerInfo, which otherwise return null; each call
	 * replaces both fields.
	 */
	public void initialize(TransformerInfo transformerInfo, Map<String, String> configAttrMap) {
		log.debug(">> Initialize transformer");
		info = transformerInfo;
		valueMap = new HashMap<Integer, String>();
		for (TransformerArgument value : transformerInfo.getArguments()) {
			valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
		}
		log.debug(">> Transformer ValuMap is set");
	}

	public Map<Integer, String> getValueMap() {
		return valueMap;
	}

	public TransformerInfo getTransformerInfo() {
		return info;
	}

	/**
	 * A repeated argument number keeps the last value read; nothing is sent here despite the
	 * method's name.
	 */
	private Map<Integer, String> handleParameterArgsAndSendDownloadURL(TransformerInstance transformerInst)
			throws BaseTeamsException {
		log.debug(">>>handleParameterArgsAndSendDownloadURL");
		Map<Integer, String> transformerValueMap = new HashMap<Integer, String>();

		for (TransformerInstanceValue value : transformerInst.getAttributeValues()) {
			transformerValueMap.put(value.getArgumentNumber(), value.getValue());
		}

		log.debug("<<handleParameterArgsAndSendURL");
		return transformerValueMap;
	}

	private void sendNotification(Map<Integer, String> transformerValueMap, TeamsIdentifier mdmanagedDirectoryId) {

		String toEmail = transformerValueMap.get(2);
		String fromEmail = transformerValueMap.get(1);
		String ccEmail = transformerValueMap.get(3);
		String emailSubject = transformerValueMap.get(4);
		String emailBody = transformerValueMap.get(5);
		String daysAvail = transformerValueMap.get(6);
		// The same cap as in executeTransformer, so the days in the mail match the stored value.
		if (Integer.parseInt(daysAvail) > 365) {
			daysAvail = "365";
		}
		String emailServer = Preferences.getPreference("COMMON", "SERVER", "EMAIL_SERVER");
		String webURL = Preferences.getPreference("WEB_APPLICATIONS", "CONFIG", "WEB_APPS_BASE_URL");
		StringBuilder emailMessage = new StringBuilder();

		// Build the external download link
		String link = webURL + "/ExternalLinks/ExternalDownload?mId=" + mdmanagedDirectoryId.getId();
		emailMessage.append("Your Media Assets package are now available and can be accessed with the following link:\n\n");

		if (link.contains("www.")) {
			link = link.replace("www.", "");
		}

		emailMessage.append(link + "\n");
		emailMessage.append("\n\nMessage: " + emailBody);

		// Adding Days Available
		emailMessage.append("\n\nThis link is only valid for " + daysAvail + " days.");
		emailMessage.append("\n\n\nThank you,\nNorthwind Studio");

		TForwardEmail fEmail = new TForwardEmail();
		fEmail.setDestination(toEmail);
		fEmail.setCCDestination(ccEmail);
		fEmail.setFrom(fromEmail);
		fEmail.setSubject(emailSubject);
		fEmail.setBody(emailMessage.toString());
		fEmail.setServer(emailServer);
		fEmail.send();

		log.info("...Email has been sent to " + toEmail + " with subject " + emailSubject);

	}

	public void unZip(String zipFile, String outputFolder) {

		// Entry data is copied in 63-byte chunks until read returns -1 at the end of each entry.
		byte[] buffer = new byte[63];

		try {

			// create output directory if not exists
			File folder = new File(outputFolder);
			if (!folder.exists()) {
				// Only the last folder level is created. A missing parent folder makes the unzip
				// fail with an IOException, which fails the run.
				folder.mkdir();
			}

			// get the zip file content
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			// Get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String fileName = ze.getName();
				File newFile = null;

				// Both branches build the same path, so every entry lands at its own path under
				// outputFolder.
				if (fileName.equalsIgnoreCase("assetProperties.xml")) {
					newFile = new File(outputFolder + File.separator + fileName);
				} else {
					newFile = new File(outputFolder + File.separator + fileName);
				}

				// skip entries that would be written outside the output folder
				if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					// An entry name such as "../x" resolves outside the folder and is skipped,
					// while the other entries are still extracted.
					log.error("Skipping zip entry outside the output folder: " + fileName);
					ze = zis.getNextEntry();
					continue;
				}

				log.debug("file unzip : " + newFile.getAbsoluteFile());

				// create all non-exists folders
				// else you will hit FileNotFoundException for
				// compressed folder
				new File(newFile.getParent()).mkdirs();

				// Directory entries only create folders; no stream is opened for them.
				if (ze.isDirectory()) {
					newFile.mkdirs();
					ze = zis.getNextEntry();
					continue;
				}

				// An existing file of the same name is overwritten.
				FileOutputStream fos = new FileOutputStream(newFile);

				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				fos.close();
				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();
			log.debug("UnZipping Done..");

		} catch (IOException ex) {
			log.error("ERROR: while unzipping the file.....", ex);
			// Wrapping as RuntimeException lets executeTransformer's catch fail the run instead of
			// going on without the extracted files.
			throw new RuntimeException("Unzipping failed: " + zipFile, ex);
		}
	}

}
