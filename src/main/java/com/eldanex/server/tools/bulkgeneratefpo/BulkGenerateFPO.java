/*
 * Command-line tool that finds bitmap assets with no FPO rendition and creates one for each with
 * an image-editor transformer. main parses the options and calls process, which checks the
 * FPO_GENERATION preference, checks that the working directory exists, sets up the shared helper,
 * logs in, and logs out in a finally block once a session exists. performBulkFPOGeneration gets
 * the candidates from getImageAssetsWithoutFPORenditions, then loads each asset and hands it to
 * generateFPOForAsset, logging a failed asset and moving on to the next. The instance fields are
 * set in process and read by the later methods, so process must run first.
 */
package com.eldanex.server.tools.bulkgeneratefpo;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.content.services.AssetContentServices;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.metadata.services.AssetMetadataServices;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.AssetServices;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.MimeType;
import com.eldanex.content.MimeTypes;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.content.services.ContentServices;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.services.AssetSearchServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.services.AuthenticationServices;
import com.eldanex.server.tools.imageprocessing.GenerateAlternateImageHelper;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.services.TransformerServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkGenerateFPO
{
	private static final Log log = LogFactory.getLog(BulkGenerateFPO.class);

	/**
	 * Parent of the per-asset temporary subdirectories; set by process before any asset is
	 * handled.
	 */
	private File _workingDirectory;
	private TeamsIdentifier _contentManagerID;
	/**
	 * Created and initialised once in process, then given fresh transformer settings and the
	 * session for every asset in generateFPOForAsset.
	 */
	private GenerateAlternateImageHelper _helper;
	
	public void process(String user, String password, String path, TeamsIdentifier contentManagerID) throws BaseTeamsException
	{
		// check if FPO_GENERATION is on
		if(!Preferences.getPreference("IMAGE", "FPO", "FPO_GENERATION").equalsIgnoreCase("ON"))
		{
			// Thrown unless the preference equals "ON", ignoring case, so nothing is searched or
			// logged in while generation is switched off.
			throw new BaseTeamsException("message.error.common.invalid-configuration", 
											"Cannot generate FPOs when FPO_GENERATION in config file is off.           " + 
											"Set FPO_GENERATION to ON before runing this utility");
		}
		 
		if (log.isInfoEnabled())
			log.info("Processing bulk generate fpo request for user " + user + " in dir " + path);
		log.debug(">>process");
		
		SecuritySession _session = null;
		_workingDirectory = new File(path);
		if (!_workingDirectory.exists())
		{
			log.error("Invalid directory: " + _workingDirectory.getAbsolutePath());
			throw new BaseTeamsException("message.error.common.file-not-found", 
											"Invalid directory: " + _workingDirectory.getAbsolutePath());
		}

		_contentManagerID = contentManagerID;
		_helper = new GenerateAlternateImageHelper();
		// Set up before login; the content manager id is null when main gets no contentMgrID
		// option.
		_helper.init("", "image/jpeg", _contentManagerID);
		
		try
		{
			log.debug("Logging in...");
			_session = AuthenticationServices.getInstance().login(user, password);

			performBulkFPOGeneration(_session);
		}
		catch (BaseTeamsException e)
		{
			throw e;
		}
		finally
		{
			// Logout sits in finally so the session is released even when processing throws after
			// a successful login.
			if (_session != null)
				AuthenticationServices.getInstance().logout(_session);
		}
		
		log.debug("<<process");
	}

	/**
	 * Declares no checked exception: if building the candidate list fails, it logs the message and
	 * returns, and process then ends normally.
	 */
	private void performBulkFPOGeneration(SecuritySession session)
	{
		log.debug(">>performBulkFPOGeneration");
		List<AssetIdentifier> assetList = null;
		
		try
		{
			assetList = getImageAssetsWithoutFPORenditions(session);
		}
		catch (Exception e)
		{
			log.error("Failed getting list of assets: " + e.getMessage());
			return;
		}

		for (ListIterator<AssetIdentifier> iter = assetList.listIterator(); iter.hasNext();)
		{
			AssetIdentifier assetId = iter.next();
			// Null entries in the list are skipped.
			if (assetId == null)
				continue;

			// Each asset has its own try, so a BaseTeamsException for one asset is logged and the
			// loop goes on with the rest.
			try
			{
				AssetDataLoadRequest loadRequest = new AssetDataLoadRequest();
				Asset asset = AssetServices.getInstance().retrieveAsset(assetId, loadRequest, session);
				generateFPOForAsset(asset, session);
				System.out.println("FPO generated for Asset '" + asset.getName() + "' with ID: " + assetId);
			}
			catch (BaseTeamsException ex)
			{
				log.error("Failed to generate fpo for assetID= " + assetId.asString() + " Error: " + ex.getDebugMessage());
			}
		}
		
		log.debug("<<performBulkFPOGeneration");
	}

	/**
	 * Pages through every asset whose content type is BITMAP and keeps those that have no FPO
	 * content and whose MIME type is marked as generating FPOs.
	 */
	@SuppressWarnings("unchecked")
	private List<AssetIdentifier> getImageAssetsWithoutFPORenditions(SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>getImageAssetsWithoutFPORenditions");
		
		MimeTypes mimeTypes = null;
		mimeTypes = ContentServices.getInstance().retrieveAllMimeTypes(session);
		
		Search allImageTypesSearch = new Search();
		allImageTypesSearch.setIsInternal(true);
		allImageTypesSearch.addCondition(new SearchMetadataCondition(
				MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_TYPE,
				SearchConstants.OPERATOR_ID__CHAR_IS,
				"BITMAP"));
		allImageTypesSearch.setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);
		SearchResultSummary allImageTypesSearchSummary = 
			AssetSearchServices.getInstance().runAssetSearch(allImageTypesSearch, 0, session);
		// The hit count sets where paging stops; ids are read from the stored result set by its id
		// rather than from this summary.
		long imageCount = allImageTypesSearchSummary.getHitCount();

		List<AssetIdentifier> imagesWithoutFPO = new ArrayList<AssetIdentifier>();
		// Positions are 1-based and inclusive, in batches of 1000: with 2500 hits the ranges are
		// 1–1000, 1001–2000 and 2001–2500, after which startPosition is 2501 and the loop ends.
		// With zero hits the loop never runs and an empty list is returned.
		int endPosition = 1000;
		int startPosition = 1;
		while (startPosition <= imageCount)
		{
			if (endPosition > imageCount)
				endPosition = (int)imageCount;
			AssetIdentifier[] imageAssetIds = AssetServices.getInstance().retrieveAssetIdsFromResultSet(
					allImageTypesSearchSummary.getId(), 
					startPosition, 
					endPosition, 
					session);
			startPosition = endPosition + 1;
			
			TeamsIdentifier[] fieldIds = { MetadataFieldConstants.METADATA_FIELD_ID__MIME_TYPE,
					MetadataFieldConstants.METADATA_FIELD_ID__RENDITION_TYPE };

			MetadataCollection[] metadataCollection = AssetMetadataServices.getInstance().retrieveMetadataForAssets(
																				imageAssetIds, fieldIds, null, session);
			for (int i = 0; i < imageAssetIds.length; i++)
			{
				// Metadata is read at the same index as the id array, so the two arrays are
				// assumed to be in the same order.
				MetadataCollection assetMetadata = metadataCollection[i];
				boolean hasFPO = false;

				// FPO presence is found by asking for the FPO content as a byte array, one request
				// per asset; no FPO content, or a null result, counts as missing.
				RenditionLoadRequest loadRequest = new RenditionLoadRequest();
				loadRequest.setLoadFPO(true);
				loadRequest.setRequestedFormat(ContentData.ContentDataSource.BYTE_ARRAY);
				RenditionContentInfo info = AssetContentServices.getInstance().retrieveRenditionContent(imageAssetIds[i], loadRequest, null, session);
				if (info != null && info.getFPOContent() != null)
					hasFPO = true;

				if (!hasFPO)
				{
					String mimeTypeString = assetMetadata.getValueForField(MetadataFieldConstants.METADATA_FIELD_ID__MIME_TYPE).getStringValue();
					MimeType assetMimeType = mimeTypes.getMimeTypeByName(mimeTypeString);
					// A MIME type name not found in the full list of types is skipped, as is a
					// type that is not flagged to generate FPOs.
					if(assetMimeType != null && assetMimeType.getGeneratesFpo())
					{
						imagesWithoutFPO.add(imageAssetIds[i]);
					}
				}
			}
			endPosition += 1000;
		}
		
		log.debug("<<getImageAssetsWithoutFPORenditions");
		return imagesWithoutFPO;
	}

	private void generateFPOForAsset(Asset asset, SecuritySession session) throws BaseTeamsException
	{
		File assetFile = null;
		File fpoFile = null;
		File subDir = null;
		log.debug(">>generateFPOForAsset");
		try
		{
			// The asset id plus the current time in milliseconds keeps each run's subdirectory
			// name apart; mkdir fails if the name already exists or the parent is missing, and
			// that ends this asset with an exception.
			String subdirName = "fpo-" + asset.getAssetId().asString() + '-' + System.currentTimeMillis();
			subDir = new File(_workingDirectory, subdirName);
			if (!subDir.mkdir())
			{
				throw new BaseTeamsException("message.error.common.filesystem-error", 
												"Unable to create directory " + subDir.getAbsolutePath());
			}

			// - download the asset to a file
			AssetContentLoadRequest req = new AssetContentLoadRequest();
			// The master content is written as a file into the new subdirectory, which the finally
			// block removes later.
			req.setLoadMasterContent(true);
			req.setRequestedFormat(ContentData.ContentDataSource.FILE);
			req.setDestinationDirectory(subDir);
			
			AssetContentInfo info = AssetContentServices.getInstance().retrieveAssetContent(asset.getAssetId(), req, null, session);
			assetFile = info.getMasterContent().getFile();

			// The asset is locked only after the download, but the finally block calls unlockAsset
			// even when the failure came before this point.
			AssetServices.getInstance().lockAsset(asset.getAssetId(), session);

			//- look up the ImageMagick FPO transformer and configure the helper with it
			TransformerInfo transInfo = TransformerServices.getInstance().retrieveTransformerInfoById(new TeamsIdentifier("ELDANEX.TRANSFORMER.FPO_IMAGEMAGICK"), session);

			// The helper takes its arguments and executable from the FPO transformer record, so
			// the command it runs can be changed there without touching this code.
			_helper.setXMPArgs(transInfo.getArguments());
			_helper.setSecuritySession(session);
			_helper.setImageEditorExecutable(transInfo.getExecutable());
			_helper.setRenditionImageEditorSettingsString("IMAGEMAGICK_FPO_SETTINGS");
			// The extension of the downloaded file; for example, "/work/fpo-x/pic.tif" gives
			// "tif". It picks the extension-specific settings and becomes the format prefix of the
			// input argument.
			String ext = FilenameUtils.getExtension(assetFile.getAbsolutePath());
			
			String[] args = _helper.getExtensionBasedArgs("IMAGE","FPO", "IMAGEMAGICK_FPO_SETTINGS", ext);
			String[] args1 = new String[args.length + 1];
			boolean fileNameProvided = false;
			for (int i=0; i<args.length; i++)
			{
				// Every argument that contains the placeholder has its first occurrence replaced,
				// so "input-file#" becomes "tif:/work/fpo-x/pic.tif". quoteReplacement stops "$"
				// or "\" in the path from being read as group references.
				if(args[i].contains("input-file#"))
				{
					// replace the input file placeholder with the asset file
					args[i] = args[i].replaceFirst("input-file#", Matcher.quoteReplacement(ext + ":" + assetFile.getAbsolutePath()));
					fileNameProvided = true;
				}
			}
			// When no argument names the input, the prefixed path goes first and the settings
			// follow it, in the array sized one larger earlier.
			if(!fileNameProvided)
			{
				// file name token not provided, create a new array with file name at 0th index
				args1[0] = ext == null ? assetFile.getAbsolutePath() : ext + ":" + assetFile.getAbsolutePath();
				System.arraycopy(args, 0, args1, 1, args.length);
				args = args1;
			}
			
			// The returned file is kept only so the finally block can delete it.
			fpoFile = _helper.generateImageForImport(asset, assetFile, subDir, "RENDITION", args);

			AssetContentServices.getInstance().saveRenditionContentInfo(asset.getAssetId(), asset.getRenditionContent(), null, session);
		}
		finally
		{
			AssetServices.getInstance().unlockAsset(asset.getAssetId(), session);

			// Cleanup failures are only logged, so they never hide an exception thrown in the try
			// block.
			if (assetFile != null && !assetFile.delete())
				log.warn("Unable to delete file " + assetFile.getAbsolutePath());

			if (fpoFile != null && fpoFile.exists() && !fpoFile.delete())
				log.warn("Unable to delete file " + fpoFile.getAbsolutePath());

			if (subDir != null)
				deleteDirectory(subDir);

			log.debug("<<generateFPOForAsset");
		}
	}

	/**
	 * Exit status is 1 when user, password or dir is missing, 3 on a parse error and 4 on a
	 * BaseTeamsException; on success main simply returns.
	 */
	public static void main(String[] args)
	{
		Options commandOptions = buildCommandOptions();
		CommandLineParser parser = new GnuParser();

		try
		{
			// parse the command line arguments
			CommandLine cmdLine = parser.parse(commandOptions, args);

			// check for required arguments
			if (!cmdLine.hasOption("user") || !cmdLine.hasOption("password") || !cmdLine.hasOption("dir"))
			{
				printHelp(commandOptions);
				System.exit(1);
			}

			TeamsIdentifier contentMgrID = null;
			// Optional; without it a null id goes on to process and the helper.
			if (cmdLine.hasOption("contentMgrID"))
				contentMgrID = new TeamsIdentifier(cmdLine.getOptionValue("contentMgrID"));
			
			BulkGenerateFPO bulkGenerateFPO = new BulkGenerateFPO();
			bulkGenerateFPO.process(cmdLine.getOptionValue("user"), 
							cmdLine.getOptionValue("password"), 
							cmdLine.getOptionValue("dir"), 
							contentMgrID);
		}
		catch (ParseException e)
		{
			log.error("An error occurred during parsing: " + e, e);
			System.out.println("Invalid command");
			printHelp(commandOptions);
			System.exit(3);
		}
		catch (BaseTeamsException e)
		{
			LogUtils.logException(e);
			System.exit(4);
		}
	}

	private static void printHelp(Options options)
	{
		HelpFormatter hf = new HelpFormatter();
		hf.printHelp("BulkImport", options);
	}

	/**
	 * OptionBuilder keeps its settings in static state until create, so each option's calls must
	 * stay together and end with create. Every option takes one value; which ones are required is
	 * checked in main, not here.
	 */
	@SuppressWarnings("static-access")
	private static Options buildCommandOptions()
	{
		Options options = new Options();

		OptionBuilder.withArgName("eldanex user");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Eldanex user to perform job.");
		options.addOption(OptionBuilder.create("user"));

		OptionBuilder.withArgName("eldanex user password");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Eldanex user password");
		options.addOption(OptionBuilder.create("password"));

		OptionBuilder.withArgName("directory");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("Working directory for FPO generation.  Directory should be empty.");
		options.addOption(OptionBuilder.create("dir"));

	
		OptionBuilder.withArgName("content manager id");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("content manager ID to use (optional)");
		options.addOption(OptionBuilder.create("contentMgrID"));

	
		return options;
	}

	/**
	 * Recursively deletes a directory even if it contains files or directories
	 */
	public static boolean deleteDirectory(File path)
	{
		if (path.exists()) {
			File[] files = path.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isDirectory())
				deleteDirectory(files[i]);
			else
				files[i].delete();
		}
		}
		return (path.delete());
	}

}
