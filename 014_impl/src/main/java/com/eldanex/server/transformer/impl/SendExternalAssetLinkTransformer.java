/*
 * Turns a managed directory into a time-limited external download and emails its link.
 * executeTransformer reads the per-run argument values into a map keyed by argument number: 1
 * from, 2 to, 3 cc, 4 subject, 5 body, 6 days available, 7 maximum hits. It sets the directory's
 * expiration and downloadable flag, then finds a zip in the directory and extracts it there with
 * unZip. It stores an EmailLinkEntity built from the values and the extracted assetProperties.xml,
 * then calls sendNotification. Any exception along the way is caught, and the returned result is
 * marked unsuccessful.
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

public class SendExternalAssetLinkTransformer implements
		ManagedDirectoryTranformer, Transformer {
	// log4j logger
	private static Logger log = Logger
			.getLogger(SendExternalAssetLinkTransformer.class);

	/**
	 * Created lazily by getManagedDirectoryServices, so subclasses and callers should go through
	 * that getter rather than the field.
	 */
	private ManagedDirectoryServices _managedDirectoryServices;
	/**
	 * Built by initialize from the configured argument options; it is separate from the per-run
	 * values that executeTransformer reads.
	 */
	private Map<Integer, String> valueMap;
	private TransformerInfo info;

	/**
	 * Success is set only on the path where a zip was found, extracted, persisted and mailed; a
	 * missing zip leaves the result at its default without an error key.
	 */
	@Override
	public ManagedDirectoryTransformerResult executeTransformer(
			TeamsIdentifier managedDirectoryId,
			TransformerInstance transformerInstance,
			ServerPluginResources serverPluginResources)
			throws BaseTeamsException {
		log.debug(">> executeTransformer");
		ManagedDirectoryTransformerResult namedLocationTransformerResult = new ManagedDirectoryTransformerResult();
		namedLocationTransformerResult.setManagedDirectoryId(managedDirectoryId);
		
		Session hibernateSession = null;

		try {
			// Handle parameterArgs
			Map<Integer, String> transformerValueMap = this
					.handleParameterArgsAndSendDownloadURL(transformerInstance);

			SecuritySession securitySession = serverPluginResources
					.getSecuritySession();

			ManagedDirectory managedDirectory = getManagedDirectory(
					managedDirectoryId, securitySession);

			// The value is only capped above. For example, "400" becomes "365", while a null or
			// non-numeric value makes parseInt throw, which the outer catch turns into a failed
			// result.
			String daysAvailable = transformerValueMap.get(6);
			if(Integer.parseInt(daysAvailable) > 365){
				daysAvailable = "365";
			}
			Integer days = Integer.parseInt(daysAvailable);
			// today and expiration are both taken now, so the stored start and end dates differ by
			// exactly the capped number of days.
			Calendar today = Calendar.getInstance();
			Calendar expiration = Calendar.getInstance();
			expiration.add(Calendar.DATE, days);
			managedDirectory.setExpiration(expiration);
			managedDirectory.setDownloadable(true);
			// The directory is updated before any zip is looked for, so the expiration and
			// downloadable flag stay set even if the later steps fail.
			this.getManagedDirectoryServices().updateManagedDirectory(
					managedDirectory, securitySession);

			log.debug("Job ID: " + managedDirectory.getJobId());

			File downloadZip = null;

			File jobFolder = new File(managedDirectory.getFullyQualifiedPath());

			if (jobFolder.isDirectory()) {
				// Takes the first matching file in listFiles order, which is not sorted. Only the
				// exact suffixes ".zip" and ".ZIP" match, so a name ending in ".Zip" is skipped.
				for (File file : jobFolder.listFiles()) {
					if (!file.isDirectory()) {
						if ((file.getName().endsWith(".zip"))
								|| (file.getName().endsWith(".ZIP"))) {
							downloadZip = file;
							break;
						}
					}
				}
			} else {
				log.error("The path '" + managedDirectory.getFullyQualifiedPath() + "' is not a directory!");
			}

			if ((downloadZip != null) && (downloadZip.exists())) {
				// Extracts into the same directory that holds the zip, so assetProperties.xml is
				// expected at the top level of the archive.
				this.unZip(downloadZip.getAbsolutePath(), managedDirectory.getFullyQualifiedPath());

				File propertiesXML = null;
				String xmlString = null;
				try {
					propertiesXML = new File(managedDirectory.getFullyQualifiedPath() + "//" + "assetProperties.xml");
					// If the file is missing, the catch leaves xmlString null, and the entity is
					// saved with a null asset object instead of failing the run.
					xmlString = FileUtils.readFileToString(propertiesXML);
				} catch (FileNotFoundException fnf) {
					log.error("assetProperties.xml file not found...");
				}
				
				EmailLinkEntity emailLinkEntity = new EmailLinkEntity();
				// The entity shares its id with the managed directory, which is also the mId in
				// the emailed URL, so saveOrUpdate overwrites an earlier link for the same
				// directory.
				emailLinkEntity.setId(managedDirectory.getManagedDirectoryId().getId());
				emailLinkEntity.setDaysAvail(Long.parseLong(daysAvailable));
				emailLinkEntity.setEmailAddrs("TO: " + transformerValueMap.get(2) + ", CC: " + transformerValueMap.get(3));
				emailLinkEntity.setStartDate(today.getTime());
				emailLinkEntity.setEndDate(expiration.getTime());
				// A null or non-numeric maximum-hits value throws here, before the session is
				// opened or any mail is sent.
				emailLinkEntity.setMaxHits(Long.parseLong(transformerValueMap.get(7)));
				emailLinkEntity.setCurrHits(0L);
				emailLinkEntity.setUserId(securitySession.getUserId().getTeamsId());
				
				if(xmlString != null){
					log.error("xmlString " + xmlString.getBytes() );
					log.error("xmlString " + xmlString + "");
				}
				emailLinkEntity.setAssetObj(xmlString!=null ? xmlString.getBytes() : null);
				
				// This session is opened only on the zip path, which is why the finally block
				// checks for null before flushing and closing it.
				hibernateSession = HibernateSessionUtil.getSessionFactory().openSession();
				hibernateSession.saveOrUpdate(emailLinkEntity);
				
				// The mail goes out after saveOrUpdate but before the finally flush, so a flush
				// failure can still follow a sent email.
				sendNotification(transformerValueMap, managedDirectoryId);
				
				namedLocationTransformerResult.setTransformationSuccessful(true);
			} else {
				log.error("Could not find any zip files inside the directory '"
						+ jobFolder.getAbsolutePath() + "'!");
			}
		} catch (Exception e) {
			log.error("Error Occurred", e);
			namedLocationTransformerResult.setTransformationSuccessful(false);
			namedLocationTransformerResult.setTransformationErrorMessageKey("Failed to set Expiration Date of Managed Directory.");
		} finally {
			if (hibernateSession != null) {
				hibernateSession.flush();
				hibernateSession.close();
			}
		}
		log.debug("<< executeTransformer");
		return namedLocationTransformerResult;
	}

	protected ManagedDirectory getManagedDirectory(
			TeamsIdentifier managedDirectoryId, SecuritySession securitySession)
			throws BaseTeamsException {
		ManagedDirectory managedDirectory = this.getManagedDirectoryServices()
				.retrieveManagedDirectory(managedDirectoryId, securitySession);
		return managedDirectory;
	}

	/**
	 * Resolves the singleton on first use and reuses it afterwards.
	 */
	protected ManagedDirectoryServices getManagedDirectoryServices() {
		if (_managedDirectoryServices == null)
			_managedDirectoryServices = ManagedDirectoryServices.getInstance();
		return _managedDirectoryServices;
	}

	/**
	 * If two arguments share a number, the later one in the list replaces the earlier one in
	 * valueMap.
	 */
	public void initialize(TransformerInfo info,
			Map<String, String> configurationAttributesMap) {
		log.debug(">> Initialize transformer");
		this.info = info;

		valueMap = new HashMap<Integer, String>();
		for (TransformerArgument value : info.getArguments())
			valueMap.put(value.getArgumentNumber(), value.getArgumentOption());
		log.debug(">> Transformer ValuMap is set");
	}

	public Map<Integer, String> getValueMap() {
		return valueMap;
	}

	public TransformerInfo getTransformerInfo() {
		return info;
	}

	/**
	 * Get all parameterArgs and configure values
	 * */
	private Map<Integer, String> handleParameterArgsAndSendDownloadURL(
			TransformerInstance transformerInstance)
			throws BaseTeamsException {
		log.debug(">>>handleParameterArgsAndSendDownloadURL");

		// Handling Parameterized Argumets
		Map<Integer, String> transformerValueMap = new HashMap<Integer, String>();

		// Keyed by argument number, so a repeated number keeps only its last value.
		for (TransformerInstanceValue value : transformerInstance
				.getAttributeValues()) {
			transformerValueMap.put(value.getArgumentNumber(), value.getValue());
		}

		log.debug("<<handleParameterArgsAndSendURL");
		return transformerValueMap;
	}
	
	/**
	 * Reads the same numbered values as executeTransformer and applies the same 365-day cap, so
	 * the stated validity matches the stored expiration.
	 */
	private void sendNotification(Map<Integer, String> transformerValueMap, TeamsIdentifier managedDirectory)
	{
		String toAddress = transformerValueMap.get(2);
		String fromAddress = transformerValueMap.get(1);
		String ccAddress = transformerValueMap.get(3);
		String subject = transformerValueMap.get(4);
		String body = transformerValueMap.get(5);
		String availDays = transformerValueMap.get(6);
		
		if(Integer.parseInt(availDays) > 365){
			availDays = "365";
		}

		// Both the mail server and the base URL come from shared preferences, not from the
		// transformer arguments.
		String mailServerName = Preferences.getPreference("COMMON",
				"SERVER", "EMAIL_SERVER");

		String webURL = Preferences.getPreference("WEB_APPLICATIONS", 
				"CONFIG", "WEB_APPS_BASE_URL");
		
		StringBuilder bodyEmail = new StringBuilder();
		// The directory id passed in becomes the mId query parameter that identifies the stored
		// link.
		String url = webURL + "/ExternalLinks/ExternalDownload?mId=" + managedDirectory.getId();
		bodyEmail.append("Your Media Assets package are now available and can be accessed with the following link:\n\n");
		
		if(url.contains("www.")){
			url = url.replace("www.", "");
		}
		
		bodyEmail.append(url + "\n");
		bodyEmail.append("\n\nMessage: " + body);
		bodyEmail.append("\n\nThis link is only valid for " + availDays + " days.");
		bodyEmail.append("\n\n\nThank you,\nContoso Studios");
		
		TForwardEmail fEmail = new TForwardEmail();
		fEmail.setDestination(toAddress);
		fEmail.setCCDestination(ccAddress);
		fEmail.setFrom(fromAddress);
		fEmail.setSubject(subject);
		fEmail.setBody(bodyEmail.toString());
		fEmail.setServer(mailServerName);
		
		// Any exception thrown by send propagates to executeTransformer, which reports the whole
		// run as failed even though the entity is already saved.
		fEmail.send(); // send message
		log.info("...Email has been sent to " + toAddress + " with subject " + subject);
	}
	
	/**
	 * Errors are logged and rethrown, so the caller reports the run as failed.
	 */
	public void unZip(String zipFile, String outputFolder) {

		// Each entry is copied in chunks of at most this buffer's length.
		byte[] buffer = new byte[63];

		try {

			// create output directory is not exists
			File folder = new File(outputFolder);
			// mkdir creates only the last path element, so a missing parent leaves the folder
			// absent and the later writes fail.
			if (!folder.exists()) {
				folder.mkdir();
			}

			// get the zip file content
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
			// get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();

			while (ze != null) {

				String fileName = ze.getName();
				File newFile = null;

				// Both branches resolve the name the same way, so every entry, including
				// assetProperties.xml, lands relative to outputFolder.
				if (fileName.equalsIgnoreCase("assetProperties.xml")) {
					newFile = new File(outputFolder + File.separator + fileName);
				} else {
					newFile = new File(outputFolder + File.separator + fileName);
				}

				// skip entries that would be written outside the output folder
				if (!newFile.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					log.error("Skipping zip entry outside the output folder: " + fileName);
					ze = zis.getNextEntry();
					continue;
				}
				log.debug("file unzip : " + newFile.getAbsoluteFile());

				// Directory entries only create folders and then advance to the next entry without
				// writing any bytes.
				if (ze.isDirectory()) {
					newFile.mkdirs();
					ze = zis.getNextEntry();
					continue;
				}

				// create all non exists folders
				// else you will hit FileNotFoundException for compressed folder
				new File(newFile.getParent()).mkdirs();

				FileOutputStream fos = new FileOutputStream(newFile);

				int len;
				// read returns -1 at the end of the current entry, which ends the loop for that
				// file only.
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				fos.close();
				ze = zis.getNextEntry();
			}

			// The streams are closed only when the loop finishes normally; an exception skips
			// these calls.
			zis.closeEntry();
			zis.close();
			log.debug("UnZipping Done..");
		} catch (IOException ex) {
			log.error("ERROR: while unzipping the file.....", ex);
			// Wrapping the IOException unchecked lets it pass the method's signature;
			// executeTransformer's catch of Exception then records the run as failed.
			throw new RuntimeException("Unzipping failed: " + zipFile, ex);
		}
	}
}
