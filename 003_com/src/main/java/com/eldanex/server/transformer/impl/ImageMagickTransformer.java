package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.lang.ProcessResult;
import com.eldanex.common.lang.ProcessUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.DomainValue;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.metadata.task.RetrieveDomainValuesTask;
import com.eldanex.server.tools.imageprocessing.ImageMagickCommandsHelper;
import com.eldanex.server.transformer.BaseImageTransformer;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.ExportTransformer;
import com.eldanex.server.transformer.ImportTransformationResult;
import com.eldanex.server.transformer.ImportTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * Transformer wrapper for ImageMagick, used for import and export
 * transformations and for extracting bitmap metadata.
 * </p>
 * 
 */
public class ImageMagickTransformer extends BaseImageTransformer implements
        ImportTransformer, ExportTransformer {

    /**
     * The logger object
     */
    private static final Logger log = Logger
            .getLogger(ImageMagickTransformer.class);

    
    /**
     * Read once when the class loads; the preference is in kilobytes and becomes a byte count, so
     * the default of 100 gives 102400 bytes of captured process output.
     */
    private static int max_Buffer_size = 
    	 Preferences.getIntPreference("COMMON","SERVER", "MAX_BUFFER_SIZE", 100)*1024;


    
    /* Color map lookup - from domain field value to display value */
    protected Map<String,String> _colorValueMap;

    /* Color depth lookup - from domain field value to display value */
    protected Map<String,String> _colorDepthMap;

    /* Orientation lookup - from domain field value to display value */
	protected Map<String,String> _orientationValueMap;

    public static final TeamsIdentifier METADATA_DOMAIN_ID__BITMAP_COLOR_DEPTH = 
        new TeamsIdentifier("ELDANEX.DOMAIN.BITMAP_COLOR_DEPTHS");

    public static final TeamsIdentifier METADATA_DOMAIN_ID__BITMAP_COLOR_MAP = 
        new TeamsIdentifier("ELDANEX.DOMAIN.BITMAP_COLOR_MAP");
    

    public static final TeamsIdentifier METADATA_DOMAIN_ID__BITMAP_COLOR_ORIENTATIONS = 
        new TeamsIdentifier("ELDANEX.DOMAIN.BITMAP_ORIENTATIONS");


    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.transformer.BaseImageTransformer#initialize(com.eldanex.transformer.TransformerInfo,
     *      java.util.Map)
     */
    @Override
    public void initialize(final TransformerInfo info,
            final Map<String, String> configurationAttributesMap) {
        super.initialize(info, configurationAttributesMap);
        
        
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.transformer.BaseImageTransformer#setImportArgs(String, String,
     *      String)
     */
    @Override
    protected void setImportArgs(String contentKind, String sourceFileAbsPath, String extension) 
		throws BaseTeamsException {

        String setting = null;
        if ("THUMBNAIL".equals(contentKind)) {
            setting = "IMAGEMAGICK_THUMBNAIL_SETTINGS";
        }
        else { // Default to preview
            setting = "IMAGEMAGICK_PREVIEW_SETTINGS";
        }
        
        // The configured arguments for the content kind are looked up by file extension; the
        // returned array is edited in place below, so the input path goes into the helper's array
        // itself.
        final String[] args = _helper.getExtensionBasedArgs("IMAGE", "CONFIG", setting, extension);
        
        String[] fullArgs = new String[args.length + 1];
        // Prefixing the extension (for example "jpg:/tmp/a.jpg") names the input format to
        // ImageMagick explicitly; with a null extension the bare path is used.
        fullArgs[0] = (extension == null) ? sourceFileAbsPath : extension + ":" + sourceFileAbsPath;
           
        boolean fileNameProvided = false; 
        
        //Create Argument Array for ImageMagick
        for(int i=0;i<args.length;i++)
        {
        	// A configured argument may hold the "input-file#" marker to fix where the input goes;
        	// only the first marker in each argument is replaced.
        	if(args[i].contains("input-file#"))
        	{
        		// quoteReplacement stops '$' or '\' in the path from being read as regex group
        		// references. This branch always adds the extension prefix, so a null extension
        		// gives "null:<path>".
        		args[i] = args[i].replaceFirst("input-file#",Matcher.quoteReplacement(extension + ":" + sourceFileAbsPath));
        		
        		fileNameProvided = true;
        	}
        }
        
        // With no marker in any argument, the input path becomes the first argument, ahead of
        // every configured argument.
        if(!fileNameProvided)
        {
        	fullArgs[0] = (extension == null) ? sourceFileAbsPath : extension + ":" + sourceFileAbsPath;
        
        	System.arraycopy(args, 0, fullArgs, 1, args.length);
        	
        	this.args = fullArgs;
        }
        else
        {
        	this.args = args;
        }
       
    }
    

    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.transformer.BaseImageTransformer#setExportArgs(ArrayList)
     */
    @Override
    protected void setExportArgs(ArrayList<String> commandList) 
    {
    	
        String[] argAsString=new String[2];
        
        // Construct ImageMagick command string
        argAsString =
            ImageMagickCommandsHelper.constructCommand(commandList);
        
        // Element 0 of the helper's result is the output extension and element 1 is the argument
        // string that is tokenized below.
        _exportOutputExtension = argAsString[0];
        
        //get Extension
        String fileExtension = FilenameUtils.getExtension(_assetWrapper.getMasterFile().getAbsolutePath());
        
        //Replace Environment variables
        String [] imArgArray = replaceEnvVariable(argAsString[1], _assetWrapper.getMasterFile());
        
        this.args = imArgArray;
        
    }

    
    /**
     * Loads the bitmap colour map, colour depth and orientation lookup domains
     * and then runs the import transformation.
     * 
     * @param assetWrapper
     *            asset wrapper object containing file and asset information for
     *            the files to transform
     * @param workingDir
     *            working directory (temporary)
     * @param argList
     *            the argument list to pass to the transformer, in the form it
     *            will be passed to the transformer
     * @param resources
     *            common server objects and interfaces, typically for use in
     *            communicating with the server
     * @return results of the import transformation
     * @throws com.eldanex.common.exception.BaseTeamsException
     *             on execution errors
     */
    @Override
    public ImportTransformationResult transformAssetForImport(
            final TransformerAssetWrapper assetWrapper, 
            final File workingDir, 
            final List<TransformerArgument> argList, 
            final ServerPluginResources resources) 
              throws BaseTeamsException {

        RetrieveDomainValuesTask retrieveLookupDomainValuesTask = 
             new RetrieveDomainValuesTask( new TeamsIdentifier [] {
                              METADATA_DOMAIN_ID__BITMAP_COLOR_DEPTH,
                              METADATA_DOMAIN_ID__BITMAP_COLOR_MAP,
                              METADATA_DOMAIN_ID__BITMAP_COLOR_ORIENTATIONS});

        // All three lookup domains are fetched in one task call. If the map comes back null, the
        // three lookup maps keep whatever values an earlier call on this instance left in them.
        TeamsIdMap teamsIdMap = (TeamsIdMap)retrieveLookupDomainValuesTask.execute(
                                                   new TaskRequest(resources.getStorageContext()), 
                                                   resources.getSecuritySession()).
                                                      getResultObject();

        if(null != teamsIdMap)
        {
       		_colorDepthMap = constructDomainValues(teamsIdMap,
        		METADATA_DOMAIN_ID__BITMAP_COLOR_DEPTH);
       		
       		_colorValueMap = constructDomainValues(teamsIdMap,
        	    		METADATA_DOMAIN_ID__BITMAP_COLOR_MAP);
       		
       		_orientationValueMap = constructDomainValues(teamsIdMap,
        	    	 METADATA_DOMAIN_ID__BITMAP_COLOR_ORIENTATIONS);
        }
        
        // invoke the super-class method
        return super.transformAssetForImport(assetWrapper, workingDir, argList,
                         resources);
    }
    
    /**
     * Builds a map from field value to display value for the given lookup domain.
     * 
     * @param teamsIdMap the retrieved domain values
     * @param fieldId the lookup domain id
     * @return the value map, or null if the domain has no values
     */
    private Map<String,String> constructDomainValues(TeamsIdMap teamsIdMap, TeamsIdentifier fieldId) {

        // The domain values may be null; then the method returns null, and extractMetadata treats
        // a null map as "accept any value".
        DomainValue[] values = (DomainValue[])(DomainValue[])teamsIdMap.getAssociatedObjectForTeamsId(fieldId);

        Map<String, String> valueMap = null;

        if(null != values)
        {
        	for(DomainValue value:values)
        	{
        		if(null == valueMap)
        		{
        			// The map is created only once a value exists, so a present but empty array
        			// also yields null rather than an empty map.
        			valueMap = new HashMap<String,String>(values.length);
        		}
        	
        		// Keys are the field values in string form so they can be matched against
        		// ImageMagick's text output; a repeated field value keeps the last display value.
        		valueMap.put(value.getFieldValue().toString(), value.getDisplayValue());
        	}
        }

        return valueMap;
    }


    /**
     * 
     * Extracts width, height, resolution, colour map, colour depth and
     * orientation of the image and adds them to the asset metadata.
     * 
     * @param asset asset object to which the metadata should be added
     * @param file the image file to read
     * @throws com.eldanex.common.exception.BaseTeamsException
     *             if an error occurs
     */
    @Override
    protected void extractMetadata(Asset asset, File file) throws BaseTeamsException {
        if (log.isDebugEnabled()) {
            log.debug(">>extractMetadata()");
        }

        // ImageMagick cannot process files whose names
        // contain non-ASCII characters. Original file name will be preserved.
        // And the renaming or copying operation will only be performed
        // when the input file name indeed contains non-ASCII characters.
        // Rename file if necessary, so its name does no contain
        // non-ASCII characters.

        boolean containsNonAsciiChar = false;
        String originalName = null;
        File asciiNameFile = null;
        String basePath = null;
        
        // This starts as true so the restore step in the finally block depends only on
        // containsNonAsciiChar when no rename was tried.
        boolean fileRenamedOrCopied = true;

        CharsetEncoder encoder = Charset.forName("ASCII").newEncoder();
       
        // Only the base name is checked; a non-ASCII extension does not trigger the rename.
        if (!encoder.canEncode(FilenameUtils.getBaseName(file.getName())))
            containsNonAsciiChar = true; //flag set to true indicating name 

        File inputFile = null;

        if (containsNonAsciiChar) 
        	{
	            // File name contains non-ASCII character(s).
	            // Rename/copy it by Hashing the name and storing it in the same directory
	            // with an ASCII name.
            
	            String ext = FilenameUtils.getExtension(file.getName());
	            originalName = FilenameUtils.getName(file.getName());       
	      		basePath = FilenameUtils.getFullPath(file.getAbsolutePath());
            
	            // The new name combines the original name's hash with the current time to make a
	            // collision with an existing file in the same directory unlikely.
	            asciiNameFile = new File(basePath, "ImageTransform" + originalName.hashCode() 
	            		                            + "-" + System.currentTimeMillis() 
	            		                            + "." + ext);
	            
	            //Rename or Copy File
	            fileRenamedOrCopied = FileUtils.renameOrCopyFile(basePath, originalName, asciiNameFile.getName());
            
	            // If the rename or copy fails, the original non-ASCII file is passed to
	            // ImageMagick anyway.
	            if (fileRenamedOrCopied)
	            	inputFile = asciiNameFile;
        	}
        
        // This is reached when no rename was needed or the rename failed.
        if(inputFile == null)
        {
        	 inputFile = file;
                   
        }
    
        //Construct command
        String[] command = new String[] {_transformerExecutable, "-ping", 
        		inputFile.getAbsolutePath(), "-units" ,"PixelsPerInch",
        		"-format", "\" %w \\n %h \\n %x \\n %[colorspace] \\n %[depth] \\n %[orientation]\"", 
        		"info:"};
        
    	//Execute Command
        try {
            // Output is captured up to max_Buffer_size bytes and the call is bounded by the
            // default transformer timeout.
            ProcessResult result =
                ProcessUtils.execCommand(command, null, true, false, TransformerConstants.DEFAULT_TRANSFORMER_TIMEOUT,max_Buffer_size);
            
		    	

            // Retrieve output string from command output stream
            String stdout = result.getStandardOutContents();

            if (stdout == null || stdout.length() == 0) {
                log.error("No output returned from imagemagick metadata call");
                return;
            }
            
            // Read the command output line by line
           BufferedReader inReader =
                new BufferedReader(new StringReader(stdout), stdout.length());

            // Get the current collection of metadata
            MetadataCollection mc = asset.getMetadata();

            // if none exist create one
            if (mc == null) {
                mc = new MetadataCollection();
                asset.setMetadata(mc);
            }
            

            String line = null;
            
            // The format string begins with a quote followed by a space before "%w", so the first
            // line holds the width after the quote, which the numeric parse skips. Any missing line makes
            // readLine return null, and the resulting NullPointerException becomes a
            // BaseTeamsException.
            line = inReader.readLine().trim();
            
            //get width
            extractMetadataValue(line, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_WIDTH, true, mc);

            //get height
            line = inReader.readLine().trim();
            extractMetadataValue(line, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_HEIGHT, true, mc);


            //get dpi
            line = inReader.readLine().trim();
            // The x resolution is printed with its unit after a space, for example "72
            // PixelsPerInch", so only the text before the first space is kept. With no space,
            // the whole line is kept.
            extractMetadataValue(line.indexOf(' ') < 0 ? line : line.substring(0, line.indexOf(' ')), MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_RESOLUTION, true, mc);

            //get colour map
            line = inReader.readLine().trim();            
            // Place original colorspace information into asset metadata 
            if(_colorValueMap == null || _colorValueMap.containsKey(line)) {
                
                // When the map is null, the printed value is stored as it is. A present key whose
                // display value is null stores a null
                // value.
                String value = _colorValueMap == null ? line : _colorValueMap.get(line);
                
                extractMetadataValue(value, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_MAP, false, mc);
            }
            else {
                log.warn("Ignoring invalid colour map value: "+line);
            }
            
            //get colour depth
            
            line = inReader.readLine().trim();  
            if((_colorDepthMap == null) || (_colorDepthMap.containsKey(line))) {
            	                
            	String value = _colorDepthMap == null ? line : _colorDepthMap.get(line);
               
            	extractMetadataValue(value, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_DEPTH, false, mc);
            }
            else {
                log.warn("Ignoring invalid colour depth value: "+line);
            }
            
            // get image orientation.
            line = inReader.readLine().trim();            
            // Place original orientation information into asset metadata 
            if(_orientationValueMap == null || _orientationValueMap.containsKey(line)) {
                
                String value = _orientationValueMap == null ? line : _orientationValueMap.get(line);
                extractMetadataValue(value, MetadataFieldConstants.METADATA_FIELD_ID__ORIENTATION, false, mc);
            }
            else {
                log.warn("Ignoring invalid colour map value: "+line);
            }
            
        }
        catch (Exception e) 
        {
            throw new BaseTeamsException(
                "message.error.import.transformation-failed",
                "An error occurred executing the imagemagick command: " + e, e);
        }
        finally
        {

        	// Restore original file name if it was renamed
        	if (containsNonAsciiChar && fileRenamedOrCopied) {
        		// If the original file still exists, the ASCII-named file was a copy and is
        		// deleted; otherwise it was a rename and is moved back to the original name.
        		if (file.exists())
        			//Delete ASCII renamed file
        			asciiNameFile.delete();
        		else
        			//use filename rather than path
        			FileUtils.renameOrCopyFile(basePath, asciiNameFile.getName(), originalName);

        	}

        }
        
        if (log.isDebugEnabled()) {
            log.debug("<<extractMetadata()");
        }

    }

    /**
     * The first value set for a field wins; later calls for a field already in the collection
     * change nothing. A null value with isNumeric set throws from the matcher.
     */
    protected void extractMetadataValue(String value, TeamsIdentifier fieldId, boolean isNumeric, MetadataCollection mc) {

       //add field if not present
       if(mc.findElementById(fieldId) == null) {
          MetadataField mf = new MetadataField(fieldId);
          
          if(isNumeric){
        	// The first number in the text is taken, for example "300.5 dots" gives 300.5; text
        	// with no digits stores a null value.
        	Pattern pattern = Pattern.compile("\\d+(\\.\\d+)?");
            Matcher matcher = pattern.matcher(value);
            boolean matchFound = matcher.find();  
            String numericValue="";
          
            if(matchFound)
            {
            	numericValue=value.substring(matcher.start(),matcher.end());
            	mf.setValue(Double.valueOf(numericValue));
            	
            }
            else
            {
            	mf.setValue(null);
            }
                
          }
          else{
            mf.setValue(value);
          }
         mc.addMetadataElement(mf);
       }
       else if (log.isDebugEnabled()) {
                log.debug("Metadata collection already contains a value for field "+fieldId);
       }
       
  }



    /*
     * (non-Javadoc)
     * 
     * @see com.eldanex.server.transformer.ExportTransformer#transformAssetForExport(com.eldanex.server.transformer.TransformerAssetWrapper,
     *      java.io.File, java.util.List,
     *      com.eldanex.server.common.plugin.ServerPluginResources)
     */
    @Override
    public ExportTransformationResult transformAssetForExport(
            TransformerAssetWrapper assetWrapper, File workingDir,
            List<TransformerArgument> argList, ServerPluginResources resources)
            throws BaseTeamsException {
        // invoke the super-class method
        return super.transformAssetForExport(assetWrapper, workingDir, argList,
                resources);
    }
    
    /*
     *  Replace environment variables in ImageMagick command and also construct the 
     *  argument String Array
     */
    private String[] replaceEnvVariable(String argArray, File inputFile)
    {
    	log.debug(">>replaceEnvVariable");
    	
    	// Each token is expanded separately, so a ${...} variable cannot add new argument tokens.
    	List<String> imArgList = ImageMagickCommandsHelper.tokenizeArgs(argArray);
    	  	
    	String[] imArgArray = new String[imArgList.size()];
    	int i=0;
    	boolean replacedIpFile = false;
       	String ext = FilenameUtils.getExtension(inputFile.getName());
    	
    	
    	for(String str:imArgList)
    	{
    		Pattern p = Pattern.compile("\\$\\{.*?\\}");
			String replacedStr = str;
    		Matcher m = p.matcher(str);
			
			while(m.find())
			{
			     // The matcher runs over the unmodified token while replacements are applied to
			     // the copy; quote and quoteReplacement keep regex characters in the variable name
			     // and its value literal.
			     replacedStr = replacedStr.replaceAll(Pattern.quote(m.group()),
			    		 							Matcher.quoteReplacement(ConfigurationUtil.expandConfigVariables(m.group())));
			}
			
			if(replacedStr.contains("input-file#"))
	        {
				
				// If the base class set _renamedFileName, it replaces the master file's own name,
				// but the directory and extension still come from the master file.
				replacedStr = replacedStr.replaceFirst("input-file#",
											Matcher.quoteReplacement(ext + ":" +  FilenameUtils.getFullPath(inputFile.getAbsolutePath()).concat(_renamedFileName == null ? inputFile.getName() : _renamedFileName)));
	        	replacedIpFile = true;
	        	
	        }
			
	        imArgArray[i++] = replacedStr;			
    	}
    	
		// With no "input-file#" marker in any token, the input goes first, as in setImportArgs.
		if(!replacedIpFile)
        {
        	
        	
			String[] tempArray = new String[imArgArray.length + 1];
        	tempArray[0] = ext + ":" +  FilenameUtils.getFullPath(inputFile.getAbsolutePath()).concat(_renamedFileName == null ? inputFile.getName() : _renamedFileName);        	
        	System.arraycopy(imArgArray, 0, tempArray, 1, imArgArray.length);
        	
        	imArgArray = tempArray;
        }
    	
		
    	log.debug("<<replaceEnvVariable");
    	
    	return imArgArray;
    	
    	
    }



}
