/*
 * Sends export content to a remote transcoding factory over HTTP as XML job messages: either one
 * transcode job per source file, or a single stitch (composite) job built from an edit-shot list.
 * After submission it hands the message ids to a timer service that tracks their status.
 * initialize must run first, because it fills the factory host, port, user, default factory name,
 * polling interval and the staging-area map that every later message reuses. transformJobContent
 * parses the pipe-delimited arguments with getFiles and getEditShots and resolves the factory and
 * destination from the delivery profile. It then builds messages through MessageHelper, posts them
 * with submitMessageHTTP and records each message uuid under its asset id. A failure during
 * submission is reported through fireEvent as an EXPORT_ERROR event over JMS, while success leads
 * to monitor, which fires EXPORT_STARTED before starting the status timer.
 */
package com.eldanex.server.video.transformer;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.AssetMetadataServices;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.encryption.common.EncryptionException;
import com.eldanex.common.encryption.encryption.EncryptDecrypt;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.video.DeliveryProfileDetail;
import com.eldanex.common.video.DeliveryProfileException;
import com.eldanex.common.video.DeliveryProfileHelper;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.utils.EventUtils;
import com.eldanex.export.ExportList;
import com.eldanex.export.services.TelestreamStitchingTranscodeStatusTimerServices;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseTransformer;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import net.telestream.mdml.Message;
import net.telestream.mdml.TimeValue;

import org.apache.log4j.Logger;

import evsara.common.common.TeamsException;

/**
 * Connection settings and the staging map are instance state set once by initialize and read by
 * every job, while everything specific to one job lives only in local variables and arguments.
 */
public class StitchTranscodeTransformer extends BaseTransformer implements ExportJobTransformer {
	/**
	 * Keys looked up in the configuration attribute map handed to initialize.
	 */
	public static final String ffDownloadPrefixParam = "DOWNLOAD_PREFIX";
	public static final String ffHostParam = "ffHost";
	public static final String ffStorageBaseParam = "STORAGE_BASE";
	public static final String ffUserParam = "ffUser";
	public static final String ffPortStrParam = "ffPort";
	public static final String ffFactoryNameParam = "ffFactoryName";
	public static final String ffFrameWidthParam = "FRAME_WIDTH";
	public static final String ffFrameHeightParam = "FRAME_HEIGHT";

	/**
	 * Metadata field ids read from the first asset when stitching; getMetadataCollection requests
	 * them, and transformJobContent requires width, height, frame rate and sample rate to be
	 * present.
	 */
	public static final String frameWidthFieldId = "ELDANEX.FIELD.VIDEO.INTERNAL.FRAME WIDTH";
	public static final String frameHeightFieldId = "ELDANEX.FIELD.VIDEO.INTERNAL.FRAME HEIGHT";
	public static final String frameRateFieldId = "ELDANEX.FIELD.VIDEO.INTERNAL.FRAME RATE";
	public static final String frameSampleRateFieldId = "ELDANEX.FIELD.VIDEO.INTERNAL.AUDIO SAMPLE RATE";
	public static final String frameAudioChannelsFieldId = "ELDANEX.FIELD.VIDEO.INTERNAL.AUDIO CHANNELS";

	/**
	 * Event ids recognised by fireEvent; both are raised under EXPORT_COMPONENT_ID, and any other
	 * id produces a default-constructed Event.
	 */
	public static final int EXPORT_STARTED = 3000703;
	public static final int EXPORT_ERROR = 3000705;
	public static final int EXPORT_COMPONENT_ID = 3000700;
	/**
	 * Separator of the count-prefixed argument strings; StringTokenizer drops empty tokens, so
	 * "2||a|b" still yields the count 2 and the files a and b.
	 */
	public static final String DELIM = "|";

	//Flip Factory Connectivity Parameters
	private String ffHost = "";
	/**
	 * Port of the factory's HTTP endpoint; submitMessageHTTP posts to it and monitor passes it on
	 * to the timer service.
	 */
	private int ffPort = 0;
	/**
	 * Default factory, used whenever the delivery profile yields no factory name.
	 */
	private String ffFactoryName = "";
	private String ffUser = "";
	/**
	 * Polling interval read from preferences (default 20000) and passed unchanged to the status
	 * timer service.
	 */
	private int interval;

	
	//source files Location
	HashMap<String, String> stagingAreaInfo = new HashMap<String, String>();
	
  // for debugging and monitoring of transformer processing
  private static final Logger _logger =
     Logger.getLogger(StitchTranscodeTransformer.class.getName());
	
	/**
	 * Argument definitions of the TransformerInfo given to initialize.
	 */
	private List<TransformerArgument> _defaultTransformerArguments;
	
	/**
	 * Initialize the transformer
	 */
	@Override
	public void initialize(TransformerInfo info,Map<String, String> configurationAttributesMap) {
		_logger.debug(">> Running Init for Composite Transformer.");
		_defaultTransformerArguments = info.getArguments();
		_logger.debug("transformJobContent :: initialize :: Get configuration Attributes");
		_logger.debug("transformJobContent :: initialize host:: " + configurationAttributesMap.get(ffHostParam));
		_logger.debug("transformJobContent :: initialize port:: " + configurationAttributesMap.get(ffPortStrParam));
		_logger.debug("transformJobContent :: initialize user:: " + configurationAttributesMap.get(ffUserParam));
		_logger.debug("transformJobContent :: initialize factory:: " + configurationAttributesMap.get(ffFactoryNameParam));
		this.ffHost = configurationAttributesMap.get(ffHostParam);
		// The port attribute must be present and numeric; otherwise the Integer constructor throws
		// NumberFormatException and initialize aborts.
		this.ffPort = new Integer(configurationAttributesMap.get(ffPortStrParam)).intValue();
		this.ffUser = configurationAttributesMap.get(ffUserParam);
		this.ffFactoryName = configurationAttributesMap.get(ffFactoryNameParam);

		// A non-numeric interval preference throws NumberFormatException here.
		interval = Integer.parseInt(Preferences.getPreference("EXPORT", "STITCHING", "INTERVAL", "20000"));
		

		//source information
		stagingAreaInfo.put("type", Preferences.getPreference("EXPORT", "TRANSFORMER_SOURCE", "TYPE"));
		//location of the file when it type =FTP or Folder
		if (stagingAreaInfo.get("type").equals("ftp")) {
			// For an ftp staging area the host, username, decrypted password and path are stored;
			// MessageHelper receives this map for every source file of every job.
			stagingAreaInfo.put("host", Preferences.getPreference("EXPORT", "TRANSFORMER_SOURCE", "HOST"));
		    stagingAreaInfo.put("username", Preferences.getPreference("EXPORT", "TRANSFORMER_SOURCE", "USERNAME"));			
		    try {
				stagingAreaInfo.put("password", EncryptDecrypt.decryptString(Preferences.getPreference("EXPORT", "TRANSFORMER_SOURCE", "PASSWORD")));
			} catch (EncryptionException e) {
				// A decryption failure becomes an unchecked exception, so initialize fails rather
				// than leaving an ftp map without a password.
				throw  new RuntimeException("Could not decrypt password");
			}	
			stagingAreaInfo.put("path", Preferences.getPreference("EXPORT", "TRANSFORMER_SOURCE", "PATH", ""));
		}
		else if (stagingAreaInfo.get("type").equals("file")) {
			// The file type reads its path from the EXPORT/TRANSFORMER section, not from
			// TRANSFORMER_SOURCE like the ftp entries.
			stagingAreaInfo.put("path", Preferences.getPreference("EXPORT", "TRANSFORMER","PATH", ""));
		} else {
			// Any other type is only logged; the map then holds just "type", and later jobs still
			// pass it on.
			_logger.error("Unknown Source type for Source files location");
		}			
		
		_logger.debug("transformJobContent :: initialize:: " + ffHost + " " + ffPort + " " + ffUser + " " + ffFactoryName);
		_logger.debug("<< Finished Init for Composite Transformer.");
	}


	/**
	 * Stitch and/or transcode assets specified in the assetList.
	 * 
	 * Arguments: source files list, destination files list, delivery profile name
	 * and, optionally, the edit shots list as a formatted string:
	 * count|shotId|inTime|outTime|shotId|inTime|outTime...
	 * Without the shots list the sources are only transcoded.
	 */
	@Override
	public ExportJobTransformationResult transformJobContent(List<File> transformedFiles,
      	  List<TransformerAssetWrapper> assetList, File exportXmlFile, File workingDir,
      	  List<TransformerArgument> argList, ExportList exportList, ServerPluginResources resources) throws BaseTeamsException {
		
		// The export list name serves as the export id for events and for monitoring.
		String exportId = new String(exportList.getName());
		String[] sourceList = (String[]) null;
		String[] destinationList = (String[]) null;
		HashMap<String, String> destinationInfo = new HashMap<String, String>();
		String[][] clipsList = (String[][]) null;
		String factoryName = null;

	    // The export gives the arguments' values (PerformExportJobTransformationTask sets them as
	    // their default values, in order); only the arguments given a value are passed on.
	    argList = argList.stream().filter(argument -> argument.getDefaultValue() != null).collect(Collectors.toList());
	    // After filtering, 3 arguments mean transcode only and 4 add a shots list; any other count
	    // fails here, before anything is submitted.
	    if (argList.size() < 3 || argList.size() > 4) {
	    	_logger.error("Wrong number of Arguments, 3 or 4 arguments are only allowed.");
	    	throw new BaseTeamsException("error.stitch.transformer.wrong.number.of.arguments",
				   "Flip Factory Message fild during creation.");
	    }
	    if (argList.size() == 3 || argList.size() == 4) {
	    	_logger.debug("transformJobContent :: number of arg's passed = " + argList.size());
	    	_logger.debug("transformJobContent :: source list = " + argList.get(0).getDefaultValue());
		    // Parsing errors from these calls are thrown before the try block below, so they reach
		    // the caller without an EXPORT_ERROR event.
		    sourceList = getFiles(argList.get(0).getDefaultValue());
	    	_logger.debug("transformJobContent :: destination list = " + argList.get(1).getDefaultValue());
		    destinationList = getFiles(argList.get(1).getDefaultValue());
	    	_logger.debug("transformJobContent :: profile name = " + argList.get(2).getDefaultValue());
		    // A null factory name (no transcode output, or a profile error) falls back to
		    // ffFactoryName further down, whereas a profile error in
		    // getDestinationInfoFromDeliveryProfile is thrown.
		    factoryName = getFactoryNameFromDeliveryProfile(argList.get(2).getDefaultValue());
		    destinationInfo = getDestinationInfoFromDeliveryProfile(argList.get(2).getDefaultValue());
	    }
	    if (argList.size() == 4) {
	    	_logger.debug("transformJobContent :: shots list = " + argList.get(3).getDefaultValue());
		    clipsList = getEditShots(argList.get(3).getDefaultValue());
	    }	    
	    	    
		//message uuids per asset id, handed to the monitor
		Hashtable uuidsByAssetId = new Hashtable();

		// From here any exception is caught below and turned into an EXPORT_ERROR event and a
		// false result; this includes the BaseTeamsExceptions for missing metadata and index
		// errors when destinationList or assetList is shorter than sourceList.
		try {
	    	TransformerAssetWrapper masterAsset = null;
			MetadataCollection mc = null;

			_logger.debug("transformJobContent :: Factory name= " + factoryName);
			if (factoryName == null) {
		  	factoryName = ffFactoryName; //local factory if no factory defined
			}
			_logger.debug("transformJobContent :: Factory name= " + factoryName);


			_logger.debug("transformJobContent :: exportListName :: " + exportList.getName());

			if (clipsList == null) {
				_logger.info("transformJobContent :: Transcode Only.");
				// One transcode message per source: source i goes to destinationList[i] and is
				// credited to assetList.get(i). For example, sources "2|a.mpg|b.mpg" with
				// destinations "2|a.wmv|b.wmv" send two messages. If a later post fails, the
				// earlier messages stay submitted.
				for(int i=0; i<sourceList.length; i++) {
					_logger.info("Transcoding source file- " + sourceList[i] + "- #: " + i);
	                MessageHelper composeHelper = new MessageHelper(ffUser, factoryName, ffHost, Integer.toString(ffPort),
												   sourceList[i], stagingAreaInfo, destinationList[i], destinationInfo, false);		
					submitMessageHTTP(composeHelper.buildTranscodeMessage()); 
					
					masterAsset = assetList.get(i);

					String assetId = masterAsset.getAsset().getAssetId().asString();
					String uuid = composeHelper.getMessage().getUuid();
					// Two sources of the same asset id put both uuids into one list under that
					// key.
					if (uuidsByAssetId.containsKey(assetId)){
						ArrayList list = (ArrayList) uuidsByAssetId.get(assetId);
						list.add(uuid);
					} else {
						ArrayList a = new ArrayList();
						a.add(uuid);
						uuidsByAssetId.put(assetId, a);
					}
				}
			}
			else {
				_logger.info("transformJobContent ::  Stitching.");
				// Stitching uses only the first asset's metadata and the first source and
				// destination entries; further list entries play no part in this branch.
				masterAsset = assetList.get(0);
 	            mc = getMetadataCollection(masterAsset.getAsset().getAssetId(), resources.getSecuritySession());

				// These defaults are always overwritten below, because each required field must be
				// present or the branch throws.
				int frameWidth = 640;
				int frameHeight = 480;
				float frameRate = 25;
				int numberOfChannels = 2;
				int sampleRate = 31000;

				// Width is rejected only when the value is missing; height, frame rate and sample
				// rate are also rejected when the value reports isNullValue.
				if (mc.getValueForField(new TeamsIdentifier(frameWidthFieldId)) == null) { 
					_logger.error("Metadata filed \"frameWidth\" required for stitching is null");  
					throw new BaseTeamsException("error.stitch.transformer.event.width",
					   "Metadata filed -frameWidth- required for stitching is invalid");
				}
				_logger.debug("transformJobContent :: getting ELDANEX.FIELD.VIDEO.INTERNAL.FRAME WIDTH");
				frameWidth = mc.getValueForField(new TeamsIdentifier(frameWidthFieldId)).getIntValue(); 						
				_logger.debug("transformJobContent :: frameWidth = " + frameWidth);
				if (mc.getValueForField(new TeamsIdentifier(frameHeightFieldId)).isNullValue() || 
				    mc.getValueForField(new TeamsIdentifier(frameHeightFieldId)) == null) { 
					_logger.error("Metadata filed \"frameHeight\" required for stitching is null.");  
					throw new BaseTeamsException("error.stitch.transformer.event.height",
								   "Metadata filed -frameHeight- required for stitching is invalid");
				}
				_logger.debug("transformJobContent :: getting ELDANEX.FIELD.VIDEO.INTERNAL.FRAME HEIGHT");
				frameHeight = mc.getValueForField(new TeamsIdentifier(frameHeightFieldId)).getIntValue(); 
				_logger.debug("transformJobContent :: frameHeight = " + frameHeight);
				if (mc.getValueForField(new TeamsIdentifier(frameRateFieldId)).isNullValue() || 
	    			mc.getValueForField(new TeamsIdentifier(frameRateFieldId)) == null) { 
					_logger.error("Metadata filed \"frameRate\" required for stitching is null.");  
					throw new BaseTeamsException("error.stitch.transformer.event.frameRate",
							"Metadata filed -frameRate- required for stitching is invalid");
				} 
				_logger.debug("transformJobContent :: getting ELDANEX.FIELD.VIDEO.INTERNAL.FRAME RATE");
				frameRate = mc.getValueForField(new TeamsIdentifier(frameRateFieldId)).getFloatValue(); 
				_logger.debug("transformJobContent :: frameRate = " + frameRate);
	    		if (mc.getValueForField(new TeamsIdentifier(frameSampleRateFieldId)).isNullValue() || 
	    			mc.getValueForField(new TeamsIdentifier(frameSampleRateFieldId)) == null) { 
					_logger.error("Metadata filed \"sampleRate\" required for stitching is null.");  
					throw new BaseTeamsException("error.stitch.transformer.event.sampleRate",
								   "Metadata filed -sampleRate- required for stitching is invalid");
	    		}
				_logger.debug("transformJobContent :: getting ELDANEX.FIELD.VIDEO.INTERNAL.AUDIO SAMPLE RATE");
				// The channel count is fixed at 2; no channel metadata is read.
				numberOfChannels = 2;
				sampleRate = mc.getValueForField(new TeamsIdentifier(frameSampleRateFieldId)).getIntValue(); 
				_logger.debug("transformJobContent :: sampleRate = " + sampleRate);
				// Total length of all shots at the asset's frame rate, sent as the composite
				// duration; a shot whose out time precedes its in time throws here.
				String duration = getDuration(clipsList, frameRate);

				_logger.debug("Adding video shots to the request.");
	            MessageHelper composeHelper = new MessageHelper(ffUser, factoryName, ffHost, Integer.toString(ffPort),
							   sourceList[0], stagingAreaInfo, destinationList[0], destinationInfo, true);		
			    // One composite message carries every shot, so a single uuid covers the whole
			    // stitch.
			    submitMessageHTTP(composeHelper.buildCompositeMessage(duration,Integer.toString(frameWidth),Integer.toString(frameHeight),
			    						Float.toString(frameRate), Integer.toString(numberOfChannels), Integer.toString(sampleRate), clipsList));
			    
			    masterAsset = assetList.get(0);
			    ArrayList a = new ArrayList();
			    a.add(composeHelper.getMessage().getUuid());
			    // The map key is the first asset's id, as in the transcode branch.
			    uuidsByAssetId.put(masterAsset.getAsset().getAssetId().asString(), a);
			}
		} catch (Exception e) {
			// The security session's user becomes the event's user; fireEvent refuses a null user
			// id.
			String eldanexUserId= resources.getSecuritySession().getUserId().asString();
			_logger.error("Transformer failed :: Eldanex user ID = " + eldanexUserId + " - " + e, e);
	        try {
				_logger.debug("Trying to log failure event with EXPORT_ERROR: " + EXPORT_ERROR);
				// The export id is passed both as the event's asset id and as its asset name, with
				// the exception text as the message.
				fireEvent(exportId, EXPORT_ERROR, exportId, e.getLocalizedMessage(), eldanexUserId);
				_logger.debug("Failure event logged successfully, EXPORT_ERROR: " + EXPORT_ERROR);
	        } catch (TeamsException te) {
	        	_logger.error("Could not log failure event : " + te, te);
	        	te.printStackTrace();
				// When even the error event cannot be sent, the outcome changes from a false
				// result to a thrown BaseTeamsException.
				throw new BaseTeamsException("error.stitch.transformer.event.create",
						   "Failed to register an event for this job id = " + exportId);
	        } 
			// Monitoring is skipped on this path, so no message that was already submitted is
			// watched.
			return new ExportJobTransformationResult(false);
		}

		// Reached only when every message was posted; errors from monitor propagate rather than
		// producing a false result.
		monitor(interval, uuidsByAssetId, exportId, resources);

		return new ExportJobTransformationResult(true);
	}

	/**
	 * Parses "count|shotId|in|out|..." into a count-by-3 array of shot id, in time and out time;
	 * for example "2|7|00:00:01.0|00:00:03.0|5|00:00:04.0|00:00:06.0" gives two rows. A count of 0
	 * only logs and yields an empty, non-null array, which still selects the stitching branch and
	 * sums to a zero duration. Fewer triples than the count throws BaseTeamsException. More
	 * triples overrun the array, and a token count not divisible by three runs out of tokens, both
	 * as runtime exceptions.
	 */
	public String[][] getEditShots(String shotsArgument) throws BaseTeamsException {
		_logger.debug(">>getEditShots");
		StringTokenizer st = new StringTokenizer(shotsArgument, DELIM, false);
		// A missing or non-numeric leading count throws NoSuchElementException or
		// NumberFormatException.
		int numberOfShots = new Integer(st.nextToken()).intValue();
		if (numberOfShots == 0 ) {_logger.info("getClipsList :: No stitching requisted");}
		String[][] editShotsObject = new String[numberOfShots][3];
		int currentShot = 0;
		while (st.hasMoreTokens()) {
			editShotsObject[currentShot][0] = st.nextToken(); //Shot Id
			editShotsObject[currentShot][1] = st.nextToken(); //in time
			editShotsObject[currentShot][2] = st.nextToken(); //out Time
			_logger.debug("getEditShots :: " + currentShot);
			currentShot++;
		}
		if (numberOfShots != currentShot) {
			_logger.error("Invalid Shots list String, please verify that Shots list count is correct and match number of shots.");
			throw new BaseTeamsException("error.stitch.transformer.invalid.shots.list",
							   "Invalid Shots list format");
		}		
		_logger.debug("<<getEditShots");
		return editShotsObject;
	}

	/**
	 * Sums out minus in over all shots, converting each time code with TimeValue at the given
	 * frame rate, and returns the total as a time code. In main's list the spans are 2, 2, 12 and
	 * 2 seconds, so the total is 18 seconds, and a repeated shot counts each time. Equal in and
	 * out times add zero.
	 */
	public String getDuration(String[][] shotsList, double frameRate) throws BaseTeamsException {

		_logger.debug(">>getDuration");
		long duration = 0;
		for (int i=0; i<shotsList.length; i++) {
			long inTime = new TimeValue(shotsList[i][1],frameRate).getTime();
			long outTime = new TimeValue(shotsList[i][2],frameRate).getTime();
			// A shot whose out time is before its in time is rejected, reported by its zero-based
			// index.
			if (outTime < inTime){
				_logger.error("Video shot # " + i + "is invalid.");
				throw new BaseTeamsException("error.stitch.transformer.invalid.video.shots",
								   "Video shot # " + i + "is invalid.");
			}
			duration += outTime-inTime;
		}
		TimeValue totalDuration = new TimeValue(duration);
		_logger.debug("Total Duration calculated = " +  totalDuration.toTimeCode());
		_logger.debug("<<getDuration");

		return totalDuration.toTimeCode();
	}


	/**
	 * Parses "count|file|file..." into an array of exactly count paths; for example
	 * "2|temp99/dest.mpg|temp99/dest.mpg" returns both entries, with duplicates kept. A count of 0
	 * throws BaseTeamsException. Fewer paths than the count throws after the loop, while more
	 * paths overrun the array with an index error.
	 */
	public String[] getFiles(String filesArgument) throws BaseTeamsException {
		_logger.debug(">>getFiles");
		StringTokenizer st = new StringTokenizer(filesArgument, DELIM, false);
		int numberOfFiles = new Integer(st.nextToken()).intValue();
		if (numberOfFiles == 0 ) {
			_logger.error("getFiles :: No files available");
			throw new BaseTeamsException("error.stitch.transformer.no.files.passed",
							   "Files list contains no files.");
		}

		String[] filesObject = new String[numberOfFiles];
		int currentFile = 0;
		while (st.hasMoreTokens()) {
			filesObject[currentFile] = st.nextToken();
			_logger.debug("getFiles :: " + filesObject[currentFile]);
			currentFile++;
		}
		_logger.debug("<<getFiles");
		// The check runs after the loop, so a short list is detected only once every token has
		// been read.
		if (numberOfFiles != currentFile) {
			_logger.error("Invalid Files list String, please verify that files list count match number of files");
			throw new BaseTeamsException("error.stitch.transformer.invalid.files.list",
							   "Invalid Shots list format");
		}
		return filesObject;
	}

	/**
	 * Returns just the leading count of a delimited list without checking it against the entries;
	 * an empty string throws NoSuchElementException.
	 */
	public int getCount(String list) {
		StringTokenizer st = new StringTokenizer(list, DELIM, false);
		return new Integer(st.nextToken()).intValue();
	}

	/**
	 * Submit a message to the factory by HTTP.
	 */
	public void submitMessageHTTP(Message message) throws BaseTeamsException { 
		try { 
			_logger.debug(">>submitMessageHTTP");
			URL method = new URL("http", ffHost, ffPort, "/Procedure?method=submitMessage" );
			_logger.debug("Try to connect to Factory, request URL = " + method +".....");
			URLConnection connection = method.openConnection();
			_logger.debug("Connected to " + method);
			connection.setUseCaches(false); 
			connection.setDoInput(true); 
			connection.setDoOutput(true);
			
			// The request method and headers must be set before connect, since URLConnection
			// rejects such changes once connected.
			if (connection instanceof HttpURLConnection) 
				((HttpURLConnection) connection).setRequestMethod("POST"); 
			
			String xml = message.serialize(); 
			byte[] bytes = xml.getBytes("UTF8"); 
			connection.setRequestProperty("Content-Type", "text/xml"); 
			// Content-Length is the byte count of the UTF-8 encoding rather than the string
			// length, so non-ASCII characters are counted correctly.
			connection.setRequestProperty("Content-Length", Integer.toString(bytes.length)); 
			connection.connect(); 
			OutputStream out = connection.getOutputStream(); 
			out.write(bytes); 
			out.close(); 
			// Reading the content type makes the connection fetch the response headers before the
			// body is read.
			connection.getContentType(); 
			// The reply body is read up to the advertised length and then dropped; a reply
			// without that header is not read.
			int capacity = connection.getContentLength(); 
			if (capacity < 0) 
				capacity = 0; 
			bytes = new byte[capacity]; 
			int total = 0; int length = 0; 
			// For an HTTP error status getInputStream throws IOException, which the catch below
			// turns into a BaseTeamsException, so a rejected submission fails the job.
			InputStream in = connection.getInputStream(); 
			// The loop ends when the advertised length is filled or the stream ends early; while
			// it runs the requested length is positive, so a read cannot keep returning zero.
			while (total < capacity && length != -1) { 
				length = in.read(bytes, total, capacity-total); 
				if (length > 0) 
					total += length; 
			} 
			_logger.debug("<<submitMessageHTTP");
			return; 
		} catch(Exception e) { 
			// Every failure, from building the URL to reading the reply, is reported as one submit
			// error; the original exception reaches only the stack trace.
			_logger.debug("Error during submitting the message to Flip Factory.");
			e.printStackTrace();
			throw new BaseTeamsException("error.stitch.transformer.submit.message.failed",
							   "Error during submitting the message to Flip Factory.");
		} 
	}

	/**
	 * Fires EXPORT_STARTED for the export, then registers the uuid map with the status timer
	 * service, passing the interval, the user and the factory host and port. The event comes
	 * first: if it cannot be sent, the timer is never started and a BaseTeamsException is thrown.
	 * Any Throwable from the timer service, errors included, is wrapped the same way.
	 */
	public void monitor(int interval, Hashtable uuidsByAssetId, String exportId, ServerPluginResources resources) throws BaseTeamsException {
		_logger.debug(">>monitor");

        String eldanexUserId = resources.getSecuritySession().getUserId().asString();  
        _logger.debug("monitor :: Eldanex user ID = " + eldanexUserId);
        try {
			fireEvent(exportId, EXPORT_STARTED, exportId, null, eldanexUserId);
		} catch (TeamsException te) {
			_logger.error("ejbTimeout()::", te);
			te.printStackTrace();
			throw new BaseTeamsException("error.stitch.transformer.event.create",
							   "Failed to register an event for this job id = " + exportId);
		}

		try {
	      TelestreamStitchingTranscodeStatusTimerServices.getInstance().monitorTelestreamStitchingTranscodeContent(
                                                        interval,
										uuidsByAssetId, exportId, 
										eldanexUserId, ffHost, ffPort); 
   	    } catch (Throwable rte) {
            _logger.error("While invocating TelestreamStitchingTranscodeStatusTimerServices: Export ID ="+ exportId, rte);  
	        rte.printStackTrace();
				throw new BaseTeamsException("error.stitch.transformer.timer.service.create",
							   "Failed to montitor this job id = " + exportId);
        }
		_logger.debug("<<monitor");
	}

	/**
	 * Returns the factory name of the profile's first output when the profile includes
	 * transcoding, otherwise null. A DeliveryProfileException also yields null, so the caller
	 * falls back to ffFactoryName instead of failing.
	 */
	public String getFactoryNameFromDeliveryProfile(String profileName){
		_logger.debug(">>getFactoryNameFromDeliveryProfile");
		String factoryName = null;

		try {

		DeliveryProfileDetail delProfileDetail 
		= DeliveryProfileHelper.getDeliveryProfileDetailForProfileName(profileName);

		//check that delivery profile has transcoding
		 if (delProfileDetail.includesTranscode()){
	        //get Factory name from first Transcode output
		   factoryName = delProfileDetail.getOutputs()[0].getFormatFactoryName();
		 }
	    }
		catch (DeliveryProfileException e) {
			_logger.error("error while getting Factory name from delivery profile");
			return null;
		}

		_logger.debug("<getFactoryNameFromDeliveryProfile :: " + factoryName);
		_logger.debug("<<getFactoryNameFromDeliveryProfile12345");
		return factoryName;
	}

	/**
	 * Builds the destination map for MessageHelper from the profile's first output, using its
	 * file, ftp or grassValley parameters (type compared ignoring case) and always adding a "type"
	 * entry holding the profile's content location. A profile error is thrown as
	 * BaseTeamsException outside the submission try, so it aborts the job without an event.
	 */
	public HashMap getDestinationInfoFromDeliveryProfile(String profileName)
	    throws BaseTeamsException{
		_logger.debug(">>getDestinationInfoFromDeliveryProfile");
		HashMap<String, String> destinationInfo = new HashMap<String, String>();

		try {
			DeliveryProfileDetail delProfileDetail 
		      = DeliveryProfileHelper.getDeliveryProfileDetailForProfileName(profileName);
			String destType = delProfileDetail.getExportTo().getContentLocation();
			// Destination parameters from the profile are copied when the location is "file", "ftp"
			// or "grassValley"; for other types the map holds just "type".
			if (destType.equalsIgnoreCase("file") || destType.equalsIgnoreCase("ftp")
					|| destType.equalsIgnoreCase("grassValley")) {

	 		  if (destType.equalsIgnoreCase("file"))
			    destinationInfo = delProfileDetail.getOutputs()[0].getDeliveryProfileOutputFile().getParms();
	 		  else if (destType.equalsIgnoreCase("ftp"))
                destinationInfo = delProfileDetail.getOutputs()[0].getDeliveryProfileOutputftp().getParms();
	 		  else if (destType.equalsIgnoreCase("grassValley"))
                destinationInfo = delProfileDetail.getOutputs()[0].getDeliveryProfileOutputGV().getParms();
			
			}
			destinationInfo.put("type", destType);
			//keep the password out of the log
			HashMap<String, String> loggedInfo = new HashMap<String, String>(destinationInfo);
			loggedInfo.remove("password");
			_logger.info("Destination info : " + loggedInfo);
		} catch (DeliveryProfileException e) {
			_logger.error("error while getting Factory name from delivery profile");
			throw new BaseTeamsException("error.stitch.transformer.delivery.profile.error",
					   "error while getting Factory name from delivery profile");
		}
		_logger.debug("<<getDestinationInfoFromDeliveryProfile");

		return destinationInfo;

	}

		/**
		 * Sends one event map to the "TEAMS/events" destination through JmsUtil; both callers pass
		 * the export id as asset id and name. For EXPORT_STARTED and EXPORT_ERROR the event is a
		 * JOB-context event under EXPORT_COMPONENT_ID, with the id as its identifier and the
		 * message attached, while other ids send a default Event. A null asset or user id throws
		 * before anything is sent, and a send failure is rethrown as TeamsException.
		 */
		public void fireEvent(String assetId, int eventId, String assetName, String eventMessage, String userId)
			throws TeamsException {
			_logger.debug(">>fireEvent");

			Event event = new Event(); 

			if (assetId == null || userId == null){
				throw new TeamsException("Asset id and User id cannot be null"); 
			}
			if (eventId == EXPORT_STARTED || eventId == EXPORT_ERROR ){
				event = new Event(EventConstants.EventContextType.JOB, EXPORT_COMPONENT_ID, new TeamsIdentifier(Integer.toString(eventId)));
		        event.setObjectData(assetId, assetName, "JOB");
		        event.setMessage(eventMessage);
			}
	        try {
		        Map<String, Object> eventMap = EventUtils.createEventMap(event, userId);
		        List<Map<String, Object>> eventList = new ArrayList<Map<String, Object>>(1);
		        eventList.add(eventMap);
		        JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, 
		                                     "TEAMS/events", 
		                                     "Teams Event", 
		                                     eventList, 
		                                     true);
		      } catch (BaseTeamsException e) {
		       _logger.error("Sending event = " + eventId + " failed.");
		       throw new TeamsException(e);
		      }

			 _logger.debug("<<fireEvent");
		}

		/**
		 * Fetches only the five listed fields for the asset under the caller's security session.
		 * Any failure, checked or unchecked, becomes a BaseTeamsException, which
		 * transformJobContent's catch reports as an export error.
		 */
		public MetadataCollection getMetadataCollection(AssetIdentifier assetId, SecuritySession securitySession) throws BaseTeamsException{
			TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[] {
			MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE, 
    		new TeamsIdentifier(frameWidthFieldId),
    		new TeamsIdentifier(frameHeightFieldId),
    		new TeamsIdentifier(frameRateFieldId),
    		new TeamsIdentifier(frameSampleRateFieldId)};

		    MetadataCollection assetMetadata = null;
		    try {
		      assetMetadata = AssetMetadataServices.getInstance().retrieveMetadataForAsset(
		                                              assetId, metadataFieldIds, securitySession);      
		      
		      return assetMetadata;
		    } catch (Exception e) {
      		  _logger.error("Exception occurred while getting asset metadata to prepare for content delivery: " + e, e);
      		  throw new BaseTeamsException("error.stitch.transformer.metadata.collection.error",
								   "An error occurred while getting asset metadata to prepare for content delivery. ");
			}
		}

		/**
		 * Manual driver: it sets the connection fields directly instead of calling initialize,
		 * then parses sample shots and file lists and computes the duration. It next builds a
		 * composite message for the first ftp source and destination, posts it to the configured
		 * host and prints the serialized message. It fires no events and starts no monitoring.
		 */
		public static void main(String[] cmdArgs) {
			try {	
					
				String[] args = new String[5];
				args[0] = "demo";
				args[1] = "Eldanex_Export";
				args[3] = "factory-host.example";
				args[4] = "9000";


			//test source and destination info as from Telestream Transcoding profile
				HashMap<String,String> sourceInfoFtp = new HashMap<String,String>();
				sourceInfoFtp.put("type", "ftp"); 
				sourceInfoFtp.put("host", "ftp-staging.example");
				sourceInfoFtp.put("username", "ftpuser");
				sourceInfoFtp.put("password", "PASSWORD_PLACEHOLDER");
				sourceInfoFtp.put("path", "");
				HashMap<String,String> sourceInfoLocal = new HashMap<String,String>();
				sourceInfoLocal.put("type", "Local Folder"); 

				HashMap<String,String> destinationInfoFtp = new HashMap<String,String>();
				destinationInfoFtp.put("type", "ftp"); 
				destinationInfoFtp.put("hostname", "ftp-staging.example");
				destinationInfoFtp.put("username", "ftpuser");
				destinationInfoFtp.put("password", "PASSWORD_PLACEHOLDER");
				destinationInfoFtp.put("path", "ff_test_factory99");
				HashMap<String,String> destinationInfoLocal = new HashMap<String,String>();
				destinationInfoLocal.put("type", "Local Folder"); 

				StitchTranscodeTransformer stitchTranscodeTransformer = new StitchTranscodeTransformer();
				stitchTranscodeTransformer.ffHost = "factory-host.example";
				stitchTranscodeTransformer.ffPort = 9000;
				stitchTranscodeTransformer.ffFactoryName = "Eldanex_Export";
				stitchTranscodeTransformer.ffUser = "demo";

				String shotsString = "4|3|00:00:01.0|00:00:03.0|2|00:00:04.0|00:00:06.0|1|00:00:08.0|00:00:20.0|4|00:00:01.0|00:00:03.0";


				String sourceStringFtp = "1|source/bla/Picture_002.mpg";
				String sourceStringLocal = "1|c:\\Picture_002.mpg";
				String destinationStringFtp = "2|temp99/dest.mpg|temp99/dest.mpg";
				String destinationStringLocal = "2|C:\\temp\\dest.wmv|C:\\temp\\dest.wmv";

			    String[][] shots = stitchTranscodeTransformer.getEditShots(shotsString);

				// The local-path lists go through getFiles only for parsing; their results are not
				// kept.
				stitchTranscodeTransformer.getFiles(sourceStringLocal);
				String[] sourceFilesFtp = stitchTranscodeTransformer.getFiles(sourceStringFtp);
				stitchTranscodeTransformer.getFiles(destinationStringLocal);
				String[] destinationFilesFtp = stitchTranscodeTransformer.getFiles(destinationStringFtp);

				MessageHelper composeHelper = null;

				String duration = stitchTranscodeTransformer.getDuration(shots, 25d); 

				System.out.println("duration"+ stitchTranscodeTransformer.getDuration(shots,Double.valueOf("25")));
				composeHelper = new MessageHelper(args[0], args[1], args[3], args[4],
								   sourceFilesFtp[0], sourceInfoFtp, destinationFilesFtp[0], destinationInfoFtp, true);		

				// The composite settings here are literals (640x480, 25 fps, one channel, 32000)
				// rather than values from asset metadata.
				stitchTranscodeTransformer.submitMessageHTTP(composeHelper.buildCompositeMessage(duration, "640", "480",
							"25", "1", "32000", shots)); 
				Hashtable<String,String> uuidsByAssetId = new Hashtable<String,String>();
				uuidsByAssetId.put("123", composeHelper.getMessage().getUuid()); 
				System.out.println("MESSAGE:: " + composeHelper.getMessage().serialize());
				System.out.println("message sent");

				} catch (Exception e) {
					e.printStackTrace();
				}

		}
	}
