package com.eldanex.server.tools.imageprocessing;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.options.PropertyOptions;
import com.eldanex.asset.Asset;
import com.eldanex.asset.metadata.services.AssetMetadataServices;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a helper class for an ImageTransformer.  It has functionality for generating 
 * thumbnail, preview and FPO rendition images for image assets.
 */
public class GenerateAlternateImageHelper
{
	protected static final Log log = LogFactory.getLog(GenerateAlternateImageHelper.class);
	
	//Preferences
	protected static final String[] DEFAULT_THUMBNAIL_ARGS = StringUtils.split(
		Preferences.getPreference("IMAGE", "CONFIG", "IMAGEMAGICK_THUMBNAIL_SETTINGS"), ' ');
	protected static final String[] DEFAULT_SCREENRES_ARGS = StringUtils.split(
		Preferences.getPreference("IMAGE", "CONFIG", "IMAGEMAGICK_PREVIEW_SETTINGS"), ' ');
	protected static final String ASSET_SOURCE = Preferences.getPreference("IMAGE", "FPO", "FPO_XMP_ASSET_SOURCE", "Eldanex DAM");
	protected static final String ASSET_TYPE = Preferences.getPreference("IMAGE", "FPO", "FPO_XMP_ASSET_TYPE", "Eldanex DAM FPO");
	protected static final String DUBLIN_DESCRIPTION = Preferences.getPreference("IMAGE", "FPO", "FPO_XMP_DUBLIN_CORE_DESCRIPTION", "Eldanex DAM FPO");

	//Constants
	protected static final String GET_XMP_APP = ConfigurationUtil.expandConfigVariables(Preferences.getPreference("IMAGE", "FPO", "GET_XMP_APP", "getXMP"));
	protected static final String PUT_XMP_APP = ConfigurationUtil.expandConfigVariables(Preferences.getPreference("IMAGE", "FPO", "PUT_XMP_APP", "putXMP"));
	protected static final String NS_ELDANEX = "http://ns.weldero.com/eldanex/";
	protected static final String PREFIX_ELDANEX = "Eldanex";
	protected static final String ASSET_SOURCE_PROPERTY = "AssetSource";
	protected static final String ASSET_TYPE_PROPERTY = "AssetType";
	protected static final String ASSET_ID_PROPERTY = "AssetID";
	protected static final String MASTER_FILENAME_PROPERTY = "MasterAssetName";
	protected static final String TRANFORMER_ARG_XMP_NAMESPACE = "XMP_NAMESPACE";
	protected static final String TRANFORMER_ARG_XMP_MAPPING = "XMP_MAPPING";
	protected static final String TRANFORMER_ARG_XMP_PREFIX_KEY = "ns_prefix";
	protected static final String TRANFORMER_ARG_XMP_URI_KEY = "ns_uri";
	protected static final String TRANFORMER_ARG_ELDANEX_FIELD_ID_KEY = "fieldID";
	protected static final String TRANFORMER_ARG_XMP_XPATH_KEY = "xpath";
	protected static final String WATERMARK_APP = ConfigurationUtil.expandConfigVariables(
			Preferences.getPreference("IMAGE", "FPO", "WATERMARK_APP", "ApplyWatermarkToFPO.bat"));
	
	//Creation state
	protected String _imageEditorExecutable;
	protected String _originalImageEditorExecutable;
	protected String _mimeType;
	protected TeamsIdentifier _contentManagerId;
	protected boolean _useImageMagick;    
	//Rendition state
	protected String _renditionSettingsString = null;
	protected String[] _defaultFPOArgs = null;
	
	protected  java.util.List<TransformerArgument> _transformerArgumentList;
	protected  SecuritySession _securitySession;

	//Size to use for buffering process output.
	private static int max_Buffer_size = Preferences.getIntPreference("COMMON", "SERVER", "MAX_BUFFER_SIZE",100)*1024;

	/**
	 * A null map or a missing key leaves the content manager unset, so commonInit falls back to
	 * the preference default.
	 */
	public void init(String imageEditorExecutable, Map<String, String> configurationAttributesMap, String mimeType)
	{
		_imageEditorExecutable = imageEditorExecutable;
		_mimeType = mimeType;
		
		if(configurationAttributesMap != null)
		{
			if(configurationAttributesMap.containsKey("CONTENT_MANAGER_ID"))
			{
				_contentManagerId = new TeamsIdentifier(configurationAttributesMap.get("CONTENT_MANAGER_ID"));
				if(log.isInfoEnabled())
				{
					log.info("Content manager id set to " + _contentManagerId);
				}
			}
		}				
		
		commonInit();
	}
	
	public void init(String imageEditorExecutable, String mimetype, TeamsIdentifier contentManagerID)
	{
	    _imageEditorExecutable = imageEditorExecutable;
	    _mimeType = mimetype;
	    _contentManagerId = contentManagerID;
	    commonInit();
	}
	
	/**
	 * This resets the XMP arguments and the security session, so setXMPArgs and setSecuritySession
	 * must be called after any init.
	 */
	private void commonInit()
	{
	    _transformerArgumentList = null;
	    _securitySession = null;
      _useImageMagick = false;
	    if (_mimeType == null)
	    {
	      // Just default to jpeg
	        log.warn("No configured mime type attribute found - defaulting to image/jpeg");
	        _mimeType = "image/jpeg";
	    }
			if (_contentManagerId == null)
			{
	      String renditionContentMgrId = Preferences.getPreference(
	        "IMPORT",
	        "SERVER",
	        "RENDITION_CONTENT_MANAGER_ID",
	        "ELDANEX.CONTENT.FILESYSTEM");
	      
	      _contentManagerId = new TeamsIdentifier(renditionContentMgrId);
			}
	}

    /**
	 * @return Returns the imageEditorExecutable.
	 */
	public String getimageEditorExecutable()
	{    
	    return _imageEditorExecutable;
	}
	
	/**
	 * @param executable The imageEditorExecutable to set.
	 */
	public void setImageEditorExecutable(String executable)
	{    
	    _imageEditorExecutable = executable;
	}
	
	/**
	 * This targets the setting for the rendition type that we want.  
	 * @param renditionSettingString
	 */
	public void setRenditionImageEditorSettingsString(String renditionSettingString)
	{
		    _renditionSettingsString = renditionSettingString;
			//get the preference string
			String preferenceString = Preferences.getPreference("IMAGE", "FPO", renditionSettingString);
			//Log an error if this is not set.  Otherwise assign it to a String array
			if(preferenceString != null && preferenceString.length()> 0)
			{
				// If the preference is empty, the previous _defaultFPOArgs value is kept; it is
				// not cleared.
				_defaultFPOArgs = StringUtils.split(preferenceString, ' ');
			}
			else
			{
				log.error(renditionSettingString + " not set in Tresource!");
			}
	}	

	/**
	 * This method sets aside the TransformerArgumentList for use in the FPO XMP.
	 * @param transformerArgumentList
	 */
	public void setXMPArgs(java.util.List<TransformerArgument> transformerArgumentList)
	{
		_transformerArgumentList = transformerArgumentList;
	}
	
	/**
	 * This method sets aside the SecuritySession for use in the FPO XMP.
	 * @param securitySession
	 */
	public void setSecuritySession(SecuritySession securitySession)
	{
		_securitySession = securitySession;
	}

	public File generateImageForImport(Asset asset, File sourceFile,
			File workingDir, String contentKind, String[] args) 
			throws BaseTeamsException
	{
    log.debug(">>generateImageForImport");

    // For source names with non-ASCII characters:
    // 1. The source file is renamed to Image-<original file name hashcode>-<timestamp>
    //    and the FPO to fpo-<original file name hashcode>-<timestamp>.
    // 2. The source filename is restored after processing.
    // 3. The FPO output is named after the original file with a "-S-F.jpg" suffix.
    String ext = FilenameUtils.getExtension(sourceFile.getName());
    
    String destName = FilenameUtils.getBaseName(sourceFile.getName());
    // Name of the FPO output file
    String fpoFileName = destName + "-S-F.jpg";
    // Only the base name is tested, so a non-ASCII extension alone does not trigger the renaming
    // path.
    boolean containsNonAsciiChar = true;
    
    CharsetEncoder encoder =
        Charset.forName("ASCII").newEncoder();
    if (encoder.canEncode(destName))
    {
      containsNonAsciiChar = false;
    }
    
    // Used only with non-ASCII characters
    String destAsciiName = null;
    File asciiNameFile =  null;
    String path = null;
    String originalName =  null;
    String fpoAsciiFileName = null;
    // Used only with non-ASCII characters to know if delete or rename
    boolean fileRenamedOrCopied = false;
    
    
    if(containsNonAsciiChar)
    {
      originalName = FilenameUtils.getName(sourceFile.getName());
      path = FilenameUtils.getFullPath(sourceFile.getAbsolutePath());
      // Example: "Bild.tif" with hashCode 12345 at time 1700000000000 gives
      // "Image-12345-1700000000000.tif" in the same folder. hashCode can be negative, which yields
      // "Image--12345-...".
      destAsciiName = "Image-" + originalName.hashCode() + "-" + System.currentTimeMillis();
      asciiNameFile = new File(path, destAsciiName + "." + ext);
      fileRenamedOrCopied = FileUtils.renameOrCopyFile(path, originalName, asciiNameFile.getName());
    
      // Replace occurrences of the original filename in the args list with the ASCII name.
      for(int i = 0; i < args.length; i++)
      {
        String str = args[i];
        if(str.contains(sourceFile.getName()))
        {
          args[i] = str.replace(sourceFile.getName(), asciiNameFile.getName());
        }      
      }

      // This name gets no extension and is used only as the FPO output name inside
      // writeWatermarkToFile.
      fpoAsciiFileName = "fpo-" + originalName.hashCode() + "-" + System.currentTimeMillis();


    } // end if(containsNonAsciiChar)
    
   
  	/*
  	 * The name of the output file:
  	 *
  	 * if this is for a rendition request  
  	 *   name = <assetid>.fpo.jpg
  	 * else
  	 *   thumbnail name = <base name of the original name>-T.jpg
  	 *   preview name = <base name of the original name>-S.jpg
  	 */
    if (contentKind.equals("THUMBNAIL"))
    {
      destName = destName + "-T.jpg";
      if(containsNonAsciiChar) 
      {
        destAsciiName = destAsciiName + "-T.jpg";
      }
    }
    else if (contentKind.equals("PREVIEW"))
    {
      destName = destName + "-S.jpg";
      if(containsNonAsciiChar)
      {
        destAsciiName = destAsciiName + "-S.jpg";
      }
    }
    else if (contentKind.equals("RENDITION"))
    {
      asset.setContentType("BITMAP");     
      destName = asset.getAssetId().toString() + ".fpo.jpg";
      if(containsNonAsciiChar)
      {
        // The asset id is taken to be ASCII, so the rendition name is the same on both paths.
        destAsciiName = asset.getAssetId().toString()  + ".fpo.jpg";
      }
    }
    else
    {
      throw new BaseTeamsException("message.error.import.image.transformation-failed", "Invalid ContentKind: " + contentKind);
    }
  	
    //generate the image file.
    File outputFile = null;
    File outputFile1 = null;
    
    if(containsNonAsciiChar)
    {     
      try
      {
        outputFile1 = generateImageFile(asciiNameFile, workingDir, destAsciiName, args);
        if(contentKind.equals("RENDITION"))
        {        
          //apply watermark and XMP to FPO
          outputFile1 = writeWatermarkToFile(outputFile1, fpoAsciiFileName);
          writeXMPtoFPOFile(asset, sourceFile, outputFile1);
          // The FPO is renamed after the original master file.
          outputFile =  new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), 
                                 FilenameConflictUtils.validateFilenameForPathTraversal(fpoFileName));
        }
        else
        {
          // The image editor picks the extension, so it is read from the real output and appended
          // to the original-based name. For example, "Bild-T.jpg" plus "jpg" gives
          // "Bild-T.jpg.jpg".
          ext = FilenameUtils.getExtension(outputFile1.getName());
          outputFile =  new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir), 
                                 FilenameConflictUtils.validateFilenameForPathTraversal(destName + "." + ext));
        }
      }
      finally
      {
        
          // Rename the original input file back to as it was
        if(fileRenamedOrCopied)
        {       
          // either delete the copy or rename the 'ascii' file name to the original file
          if (sourceFile.exists())
            asciiNameFile.delete();
          else
          	FileUtils.renameOrCopyFile(path, asciiNameFile.getName(), originalName);
        }

        // When this point is reached through an exception, outputFile is still null, so no
        // rename is done and the original exception is kept.
        if(outputFile1 != null && outputFile != null)
          outputFile1.renameTo(outputFile);   
      }
      
    }
    else
    { 
      outputFile = generateImageFile(sourceFile, workingDir, destName, args);
      if(contentKind.equals("RENDITION"))
      {        
        //apply watermark and XMP to FPO
        outputFile = writeWatermarkToFile(outputFile, fpoFileName);
        writeXMPtoFPOFile(asset, sourceFile, outputFile);
      }   
    }
  		
    //set the new file in the asset.
    RenditionContentInfo renditionContentInfo = asset.getRenditionContent();
    if (renditionContentInfo == null)
    {
  		renditionContentInfo = new RenditionContentInfo();
  		asset.setRenditionContent(renditionContentInfo);
    }
  
    ContentInfo contentInfo = new ContentInfo();
    contentInfo.setFile(outputFile);
    contentInfo.setMimeType(_mimeType);
    contentInfo.setName(outputFile.getName());
    // The rendition is flagged as a temporary file, and it is stored in the content manager chosen
    // at init.
    contentInfo.getContentData().setTempFile(true);        
    contentInfo.setContentManagerId(_contentManagerId);
    contentInfo.setContentKind(contentKind);
    
    // Only the three kinds checked above reach this point, so exactly one slot is set.
    if (contentKind.equals("THUMBNAIL"))
    {
  		renditionContentInfo.setThumbnailContent(contentInfo);
    }
    else if (contentKind.equals("PREVIEW"))
    {
      renditionContentInfo.setPreviewContent(contentInfo);
    }
    else if (contentKind.equals("RENDITION"))
    {
      renditionContentInfo.setFPOContent(contentInfo);
    }
    log.debug("<<generateImageForImport");
    return outputFile;
	}
	
	/**
	 * Generate an image from the given file.  Check for any failure that may have
	 * occurred in the image transform execution.
	 * @param sourceFile File of the base file to generate the output from.
	 * @param destDir destination folder where the output file will be placed.
	 * @param destBaseName the base filename for the destination file will be derived from this.  The actual name of 
	 * the output will be <destBaseName><something>.<something>.
	 * @param args arguments to transformer command line 
	 * @return the generated output file
	 * @throws BaseTeamsException if there are any errors generating the file or execing the transformer.
	 */
	public File generateImageFile(File sourceFile, File destDir, String destBaseName, String[] args) throws BaseTeamsException
	{
		log.trace(">>generateImageFile()");
	    log.debug(">>generateImageFile");
	    
		// One slot for the executable name and one for the output base name.
		String[] command = new String[ args.length + 2];
			
		command[0] = _imageEditorExecutable;

		// The output is given as a base name inside the destination folder.
		System.arraycopy(args, 0, command, 1, args.length);
		File tempBaseFile = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(destDir), 
		                             FilenameConflictUtils.validateFilenameForPathTraversal(destBaseName));
		
		// The output argument is the absolute path of the base name, not a full filename; the
		// image editor decides the final name and extension, which is why the folder is searched
		// afterwards.
		command[command.length  -1 ] = tempBaseFile.getAbsolutePath();
			
		if (log.isDebugEnabled())
		{
			log.debug("imageEditorExecutable: " + command[0]);
			// command[1] is the first caller argument, which is assumed here to be the source
			// file. sourceFile itself is never added to the command.
			log.debug("SourceFile: " + command[1]);
			log.debug("DestDir: " + destDir.getAbsolutePath());
			dumpImageMagickCommandArray(command);
		}

		File destFile = null;
		ProcessResult result = null;
		try
		{
			result = ProcessUtils.execCommand(command, destDir, TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT, max_Buffer_size);
			// A non-zero exit code is only logged; the call still succeeds as long as a matching
			// output file can be found in destDir.
			if(result.getExitValue() != 0)
			{
				log.warn("Image Transformation process returned code " + result.getExitValue());
			}
			
			//since we don't know exactly what the resulting filename will be, we must find it in the folder.
			File f = null;
			File[] subFiles = destDir.listFiles();
			if (subFiles != null)
			{
				for (int i = 0; i < subFiles.length; i++)
				{
					// The folder listing order is whatever the file system returns, so the first
					// name starting with destBaseName wins; another file in the working folder
					// with the same prefix can be picked instead of the real output.
					if (subFiles[i].getName().startsWith(destBaseName) )
					{
						f = subFiles[i];
						break;
					}
				}

				// Fallback for an output named <base name>####.<extension>: the extension is taken
				// from destBaseName itself, so for a base name like "x-T.jpg" this matches any
				// file starting with "x-T" and ending with "jpg".
				if(f == null) //it may have the form <base name>####.<extension>
				{
					for (int i = 0; i < subFiles.length; i++)
					{
						if (subFiles[i].getName().startsWith(FilenameUtils.removeExtension(destBaseName)) 
							&& subFiles[i].getName().endsWith(FilenameUtils.getExtension(destBaseName)))
						{
							f = subFiles[i];
							break;
						}
					}
				}
			}
				
			if(f == null)
			{
				String msg = "Can't find transformed output file that has a name that starts with \"" + destBaseName 
				+ "\" in folder " + destDir.getAbsolutePath();
				log.warn(msg);
				throw new BaseTeamsException("message.error.import.image.transformation-failed",msg ); 
			}
			
			if (log.isDebugEnabled())
			{
			    log.debug("Found output file " + f.getAbsolutePath());
			}
			
			destFile = f;
			
		}
		catch (Exception e)
		{
			StringBuilder builder = new StringBuilder("An error occurred executing image transformation.");
			builder.append("(Exception: " +e.getMessage() +")");
			String commandList = command == null? "" : StringUtils.join(command, ",");
			builder.append(" Command was [").append(commandList).append("].");
			
			
			if(result != null)
			{
				String stdOut = result.getStandardOutContents();
				String stdErr = result.getStandardErrContents();
				
				if(stdOut != null)
				{
					builder.append(" Standard Output [").append(stdOut).append("].");
				}
				if(stdErr != null)
				{
					builder.append(" Standard Error [").append(stdErr).append("].");
				}
			}
			
			throw new BaseTeamsException("message.error.transformation-failed",builder.toString(), e);
		}
	
		log.trace("<<generateImageFile()");
		log.debug("<<generateImageFile");
		
		return destFile;
	}

	private void dumpImageMagickCommandArray(String[] commandArray)
	{
		if(log.isDebugEnabled())
		{
			if(commandArray == null)
			{
				log.debug("ImageTransformation commands [null].");
			}
			else
			{
				log.debug("ImageTransformation commands [" + StringUtils.join(commandArray, ",") + "].");
			}
		}
	}
	
	/**
	 * Write Metadata tags to the FPO file
	 *  
	 * @param asset Eldanex Asset
	 * @param originalFile the original file whose name is recorded in the metadata
	 * @param fpoFile the FPO file to write the metadata to
	 * @exception BaseTeamsException
	 */
	public void writeXMPtoFPOFile(Asset asset, File originalFile, File fpoFile) throws BaseTeamsException
	{
    log.debug(">>writeXMPtoFPOFile");
		try
		{
		  XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
		  registry.registerNamespace(NS_ELDANEX, PREFIX_ELDANEX);			
			
		  // The XMP scratch file has a fixed name in the FPO folder, so concurrent FPO jobs
		  // sharing a folder overwrite each other's data.
		  File xmpFile = new File(fpoFile.getParent(), "fpoxmp.xml");
		  String [] getcommand = new String[] {GET_XMP_APP, fpoFile.getAbsolutePath(), xmpFile.getAbsolutePath()};			  
			ProcessResult result = ProcessUtils.execCommand(getcommand, fpoFile.getParentFile(), true, true, TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT,max_Buffer_size);
			
			if(result.getExitValue() != 0)
			{
			  throw new BaseTeamsException("message.error.transformation-failed", GET_XMP_APP + "Error: " + result.getStandardErrContents());
			}
			
	    FileInputStream stream = new FileInputStream(xmpFile);
	    XMPMeta meta = null;
	    
	    //parse the XMP Data if it is available, otherwise create empty XMP object.
	    if(stream.available() > 0)
	    {	    
	  			meta = XMPMetaFactory.parse(stream); 	    	
	    }
	    else
	    {
	  			meta = XMPMetaFactory.create();
	    }
	    	    
	    stream.close();
	  
			// The Eldanex properties are overwritten on every call, while the dc:description
			// alternative gets another item appended.
			meta.setProperty(NS_ELDANEX, ASSET_SOURCE_PROPERTY, ASSET_SOURCE);
			meta.setProperty(NS_ELDANEX, ASSET_TYPE_PROPERTY, ASSET_TYPE);
			meta.setProperty(NS_ELDANEX, MASTER_FILENAME_PROPERTY, originalFile.getName());
			
			meta.setProperty(NS_ELDANEX, ASSET_ID_PROPERTY, asset.getAssetId().toString());
				
			// add description	
		  meta.appendArrayItem("http://purl.org/dc/elements/1.1/", "description", new PropertyOptions().setArrayAlternate(true), 
		  		                                                DUBLIN_DESCRIPTION, 
		  		                                                null);

		  // Custom mapping failures are logged inside writeCustomXMP and do not abort the FPO.
		  writeCustomXMP(asset, meta);

			//now write file to temp location
			String newXMP = XMPMetaFactory.serializeToString(meta, null);
			FileWriter outXMP = new FileWriter(xmpFile);
			outXMP.write(newXMP);
			outXMP.close();
			
			//Now put the XMP back in the file
			String [] putcommand = new String[] {PUT_XMP_APP, "fpoxmp.xml", fpoFile.getAbsolutePath()};
			result = ProcessUtils.execCommand(putcommand, fpoFile.getParentFile(), true, true, TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT,max_Buffer_size);
							
			if(result.getExitValue() != 0)
			{
			  throw new BaseTeamsException("message.error.transformation-failed", PUT_XMP_APP + "Error: " + result.getStandardErrContents());
			}									
		}
		catch (IOException e)
		{
      throw new BaseTeamsException("message.error.import.fpo-transformation-failed", "XMP ERROR: " + e.getMessage());
		}			
		catch (XMPException e)
		{
      throw new BaseTeamsException("message.error.import.fpo-transformation-failed", "XMP ERROR: " + e.getMessage());
		}			
		

    log.debug("<<writeXMPtoFPOFile");

	}
	
	public File writeWatermarkToFile(File imageFile, String fpoFileName) throws BaseTeamsException
	{
	  log.debug(">>writeWatermarkToFile");
	  
	  // The default "ApplyWatermarkToFPO.bat" means this is null only if expandConfigVariables
	  // returns null.
	  if(WATERMARK_APP == null)
	  {
	    throw new BaseTeamsException("message.error.import.fpo-transformation-failed", 
	      "Cannot generate Watermark.  Watermark executable not configured.  See transform_config_attr table.");
	  }
	  
		File watermarkedOutputFile = null;

		// The third slot is filled below with the "WM-" prefixed output path next to the input
		// image.
		String[] command = new String[]{WATERMARK_APP, imageFile.getAbsolutePath(), null};
		watermarkedOutputFile = new File(imageFile.getParent(), "WM-" + imageFile.getName());
		command[2] = watermarkedOutputFile.getAbsolutePath();
		ProcessResult result = null;

		try
		{
			result = ProcessUtils.execCommand(command, imageFile.getParentFile(), true, true, TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT,max_Buffer_size);
			// The process must both exit with 0 and produce the output file; either failure is
			// reported with the command and the process output.
			if(result.getExitValue() != 0 || !watermarkedOutputFile.exists())
			{
				throw new BaseTeamsException("message.error.import.fpo-transformation-failed", 
					"");
			}
		}
		catch (Exception e)
		{
			StringBuilder builder = new StringBuilder("An error occurred executing ImageMagick watermark.");
			String commandList = command == null? "" : StringUtils.join(command, ",");
			builder.append(" Command was [").append(commandList).append("].");

			if(result != null)
			{
				String stdOut = result.getStandardOutContents();
				String stdErr = result.getStandardErrContents();

				if(stdOut != null)
				{
					builder.append(" Standard Output [").append(stdOut).append("].");
				}
				if(stdErr != null)
				{
					builder.append(" Standard Error [").append(stdErr).append("].");
				}
			}

			throw new BaseTeamsException("message.error.import.fpo-transformation-failed", builder.toString(), e);
		}
        
		File fpoFile = null;
		// The output is known to exist here, because the check above throws otherwise. The input
		// image is left in place, and renameTo's result is ignored.
		if(watermarkedOutputFile.exists())
		{
			// Rename the watermarked file to the given FPO file name.
			fpoFile = new File(watermarkedOutputFile.getParent(), fpoFileName);
			watermarkedOutputFile.renameTo(fpoFile);
		}		
		

    log.debug("<<writeWatermarkToFile");
	  return fpoFile;
	}

	/**
	 * Write custom metadata from TransformerArguments to FPO xmp.
	 * 
	 * @param asset Eldanex Asset
	 * @param meta XMPMeta to write metadata to
	 * @throws XMPException XMPException
	 */
	public void writeCustomXMP(Asset asset, XMPMeta meta) throws XMPException 
		{
    log.debug(">>writeCustomXMP");
		try
		{
		// setXMPArgs must be called first; without it, no custom properties are added, but the FPO
		// still proceeds.
		if (_transformerArgumentList == null)
		{
			log.error("GenerateAlternateImageHelper::writeCustomXMP() - " +"Cannot set custom XMP metadata as _transformerArgumentList is not set");
			return;
		}
		
		XMPSchemaRegistry registry = XMPMetaFactory.getSchemaRegistry();
	
		// Create a map to hold the namespaces being added to the metadata
		Map<Integer, String[]> namespaceMap = new HashMap<Integer, String[]>();
		// Create a map to hold the property/fieldID for each of the custom xmp
		Map<Integer, String[]> xmpPropertyMap = new HashMap<Integer, String[]>();
				
		ListIterator<TransformerArgument> iterator = _transformerArgumentList.listIterator();
		
		while(iterator.hasNext())
		{
			TransformerArgument arg = iterator.next();
			
			String name = arg.getName();
			
			// Arguments are grouped by argument number. A NAMESPACE group pairs ns_prefix and
			// ns_uri into [prefix, uri], and a MAPPING group pairs xpath and fieldID into [xpath,
			// fieldID].
			if (name.equalsIgnoreCase(TRANFORMER_ARG_XMP_NAMESPACE))
			{
				populateTransformerArgumentMap(namespaceMap, arg, TRANFORMER_ARG_XMP_PREFIX_KEY, 
																													TRANFORMER_ARG_XMP_URI_KEY);
			}
			
			if (name.equalsIgnoreCase(TRANFORMER_ARG_XMP_MAPPING))
			{
				populateTransformerArgumentMap(xmpPropertyMap, arg, TRANFORMER_ARG_XMP_XPATH_KEY, 
																													TRANFORMER_ARG_ELDANEX_FIELD_ID_KEY);
			}
		}
		
		Map<String, String> prefixToURIMap = new HashMap<String, String>();
		// Register the namespaces with prefixes if there's any
		Set<Integer> namespaces = namespaceMap.keySet();
		Iterator<Integer> nsIter = namespaces.iterator();
		while (nsIter.hasNext())
		{
			Integer key = nsIter.next();
			String[] namespaceArray = namespaceMap.get(key);
			// A group missing either option leaves a null in its array, and that null is passed to
			// registerNamespace.
			registry.registerNamespace(namespaceArray[1], namespaceArray[0]);
			
			// Keep the prefix to URI mapping for the lookups below
			prefixToURIMap.put(namespaceArray[0], namespaceArray[1]);
		}
		
		
		MetadataCollection metadata = asset.getMetadata();
		
		// Retrieve the mapped fields using the security session if one is set
		if (_securitySession != null)
		{
			List<TeamsIdentifier> metadataFields = new Vector<TeamsIdentifier>();
			
			Set<Integer> argNumbers = xmpPropertyMap.keySet();
			Iterator<Integer> argNumberIter = argNumbers.iterator();
			while (argNumberIter.hasNext())
			{
				Integer key = argNumberIter.next();
				String[] propertyArray = xmpPropertyMap.get(key);
				String metadataFieldID = propertyArray[1];
				metadataFields.add(new TeamsIdentifier(metadataFieldID));
			}
		
			TeamsIdentifier[] fieldIds = metadataFields.toArray(new TeamsIdentifier[metadataFields.size()]);
				
			metadata = AssetMetadataServices.getInstance().retrieveMetadataForAsset(asset.getAssetId(), fieldIds, _securitySession);
		}
		if (metadata == null)
		{
			log.warn("Cannot put custom XMP into XMP of FPO.  No metadata for the specified fields was found.");
			return;
		}
		
		
		// HashMap key order is not the argument order, so the order in which mappings are handled
		// is not fixed.
		Set<Integer> properties = xmpPropertyMap.keySet();
		Iterator<Integer> propertyIter = properties.iterator();
		while (propertyIter.hasNext())
		{
			Integer key = propertyIter.next();
			String[] propertyArray = xmpPropertyMap.get(key);
			String xpath = propertyArray[0];
			String metadataFieldID = propertyArray[1];
			
			String originalXPath = xpath;
			
			// XPath must start with //
			if (!xpath.startsWith("//"))
			{
				log.error(originalXPath + " is not a valid xpath for custom FPO metadata.  Format should be '//prefix:propertyname'");
				continue;
			}
			
			xpath = xpath.substring(2,xpath.length());
			String[] parts = xpath.split(":");	
			
			if (parts.length != 2)
			{
				log.error(originalXPath + " is not a valid xpath for custom FPO metadata.  Format should be '//prefix:propertyname'");
				continue;
			}
			
			String xpathPrefix = parts[0];
			String propertyName = parts[1];
			 
			MetadataValue metadataValue = metadata.getValueForField(new TeamsIdentifier(metadataFieldID));
			if (metadataValue == null)
			{
				log.warn("Could not add custom metadata to FPO XMP.  Metadata value '" + metadataFieldID + "' was not found");
				continue;
			}

			if (metadataValue.getStringValue() == null)
			{
				log.warn("Could not add custom metadata to FPO XMP.  Metadata value '" + metadataFieldID + "' could not be converted to String");
				continue;
			}
			
			String uri = prefixToURIMap.get(xpathPrefix);
			if (uri == null)
			{
				log.warn("Could not add custom metadata to FPO XMP.  Prefix '" + xpathPrefix + "' not registered with a URI");
				continue;
			}
			
			// The prefix must be declared by an XMP_NAMESPACE argument in the same list; prefixes
			// registered elsewhere are not looked up.
			meta.setProperty(uri, propertyName, metadataValue.getStringValue());
		}
			
		}
		catch (XMPException xmpExp)
		{
			log.error("XMP Library Exception writing custom metadata to FPO.  Exception message is " + xmpExp.getMessage());
		}
		catch (BaseTeamsException e)
		{
			// Errors getting the metadata are only logged.
			log.error("Exception occurred getting metadata for custom XMP in FPO.  Exception message is " + e.getMessage());
		}
		
		log.debug("<<writeCustomXMP");
			
	}

	
	/**
	 * This fills slot 0 when the option equals key and slot 1 when it equals value,
	 * case-insensitively. Several arguments with the same number build up one pair, and a later
	 * argument overwrites an earlier one in the same slot.
	 */
	private void populateTransformerArgumentMap(Map<Integer, String[]> argumentMap, TransformerArgument arg,
			String key, String value)
	{
    log.debug(">>populateTransformerArgumentMap");
		Integer argNumber = arg.getArgumentNumber();
		String[] keyValueArray = null;
		
		if (argumentMap.containsKey(argNumber))
		{
			keyValueArray = argumentMap.get(argNumber);
		}
		else
		{
			keyValueArray = new String[2];
			argumentMap.put(argNumber,keyValueArray);
		}
		
		if (arg.getArgumentOption().equalsIgnoreCase(key))
		{
			keyValueArray[0] = arg.getDefaultValue();
		}
		
		if (arg.getArgumentOption().equalsIgnoreCase(value))
		{
			keyValueArray[1] = arg.getDefaultValue();
		}		
    log.debug("<<populateTransformerArgumentMap");
		
	}
	
  /**
   * Get arguments based on extension
   * @param component
   * @param key
   * @param name
   * @param ext
   * @return
   * @throws BaseTeamsException
   */
  public String[] getExtensionBasedArgs(String component, String key, String name, String ext) throws BaseTeamsException
  {
    log.debug(">>getExtensionBasedArgs");
    String argString = null;
    if(ext != null)
    { 
      // The extension-specific preference is tried first. For example, ext "tif" with name "X"
      // looks up "TIF_X".
      argString = Preferences.getPreference(component, key, ext.toUpperCase() + "_" + name, true);
    }

    // A blank extension-specific value falls back to the generic preference name.
    if((argString == null) || ( "".equals(argString.trim())))
    {
      argString = Preferences.getPreference(component, key, name);
    }

    if(argString != null)
    {
      // The value is split on single spaces, so doubled spaces yield empty arguments.
      String[] args = argString.split(" ");
      log.debug("<<getExtensionBasedArgs");
      return args;
    }
    else
    {
      throw new BaseTeamsException("message.error.import.image.transformation-failed", name + " not set in Tresource!");
    }   
  }
}
