package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.internal.FilenameSanitizer;
import com.eldanex.common.io.FileUtils;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportList;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.ExportJobTransformationResult;
import com.eldanex.server.transformer.ExportJobTransformer;
import com.eldanex.server.transformer.TransformerAssetWrapper;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This transformer is used to rename files at the end of the transformation process, with file names
 * following the format used for Hightail (base name, transformer instance name and extension).
 * This transformer is meant to run at the end of the transformation process so that no other
 * transformer renames the files further.
 */
public class HightailNamingTransformer implements ExportJobTransformer
{
	private static final Log log = LogFactory.getLog(HightailNamingTransformer.class);

	private TransformerInfo _info = null;

	
	/**
	 * Initialize required params
	 */
	public void initialize(TransformerInfo info, Map<String, String> instanceConfigurationParamMap)
	{
		_info = info;		
	}
	
	
	/**
	 * Transform when a job is exported.
	 */
	public ExportJobTransformationResult transformJobContent(List<File> transformedFiles, List<TransformerAssetWrapper> assetList, File exportXmlFile, 
			File workingDir, List<TransformerArgument> argList, ExportList exportList, ServerPluginResources resources) throws BaseTeamsException
	{
		log.trace(">>>TransformJobContent");

		boolean success = true;
		// The result always reports success; a rename failure only leaves that file under its old
		// name.
		ExportJobTransformationResult transformResult = new ExportJobTransformationResult(success);
		
		List<File> ourTransformedFiles = new ArrayList<File>();
		Map<String, String> renameFileMap = new HashMap<String, String>();

		for (File origFile : transformedFiles) {
			boolean foundMatch = false;

			for (TransformerAssetWrapper assetWrapper : assetList) {
				File wrapperFile = assetWrapper.getMasterFile();
				
				// Files are matched with a simple equals, not by canonical path.
				if (!origFile.equals(wrapperFile)) {
					continue;
				}
				
				String transformerName = lookupTransformerInstanceName(assetWrapper, resources);
				if (transformerName != null) {
					if (log.isInfoEnabled()) {
						log.info("File " + origFile.getName() + " transformed with " + transformerName);
					}
					ourTransformedFiles.add(renameFile(transformerName, origFile, assetWrapper, renameFileMap));
					foundMatch = true;
				}
				
				// Only the first wrapper whose master file equals this file is used. If its
				// transformer name cannot be found, the file falls through to the unmatched path
				// and is kept as is.
				break;
			}
			
			if (!foundMatch) {
				log.warn("Unable to find TransformerAssetWrapper matching file " + origFile.getName());
				// An unmatched file is still returned under its current name, so no file is
				// dropped from the result.
				ourTransformedFiles.add(origFile);
			}
		}


		// Edit assetProperties.xml file, which still contains references to the original (before we renamed them) file names
		if (exportXmlFile != null && !renameFileMap.isEmpty()) {
			updateAssetPropertiesFile(exportXmlFile, renameFileMap);
		}


		transformResult.setTransformedFiles(ourTransformedFiles);
		log.trace("<<<TransformJobContent");
		
		//Return the transformation result
		return transformResult;
	}


	/**
	 * Renames the incoming file to the name format baseName-transformerName.ext
	 * 
	 * @param renameFileMap a Map that contains filename mappings for all files we rename.  To be used later for syncing up assetProperties.xml file.
	 * @return the renamed file, or the original file if renaming failed
	 */
	private File renameFile(String transformerName, File origFile, TransformerAssetWrapper wrapper, Map<String, String> renameFileMap) {
		String originalName = FilenameUtils.getName(origFile.getName());
		String baseName = null;
		
		//If this is a video CLIP file, we need to use the asset name to create file name.
		Asset asset = wrapper.getAsset();
		// Video clips take the asset name, because the file name alone does not give the clip's
		// name. Otherwise the original working-area master name is preferred over the current file
		// name.
		if(asset!= null 
				&& "VIDEO".equalsIgnoreCase(asset.getContentType())
				&& "CLIP".equalsIgnoreCase(asset.getContentSubType())
				&& asset.getName()!=null) {
			baseName = asset.getName();
		}
		else if (wrapper.getOriginalWorkingAreaMasterFile() != null) {
			baseName = FilenameUtils.getBaseName(wrapper.getOriginalWorkingAreaMasterFile().getName());
		} else {
			baseName = FilenameUtils.getBaseName(origFile.getName());
		}
		
		String ext = FilenameUtils.getExtension(origFile.getName());		
		String basePath = FilenameUtils.getFullPath(origFile.getAbsolutePath());
		// For example, base "photo", transformer "Web" and extension "jpg" give "photo-Web.jpg". A
		// file with no extension ends in a trailing ".".
		String newName = baseName + "-" + transformerName + "." + ext;

		FilenameSanitizer sanitizer = FilenameSanitizer.getInstance();
		// The name is sanitized after it is built, since the asset name and transformer name may
		// contain characters that are not allowed in file names.
		String sanitizedName = sanitizer.sanitize(newName);
		
		File newFile = new File(basePath, sanitizedName);
		
		// Existing names in the directory are collected only on a clash, and the unique name is
		// built from the already sanitized name.
		if(newFile.exists()){
			//We need to generate a unique file name to resolve the conflict
			log.info("File with name :"+ newFile.getName()+" already exists. Generating unique file name..");
			String generatedFileName = FilenameConflictUtils.generateUniqueFilename(newFile.getName(), FilenameConflictUtils.collectFilenames(new File(basePath)));
			log.info("Generated filename after conflict resolution:"+ generatedFileName);
			newFile = new File(basePath, generatedFileName);
		}

		// Only a successful rename or copy is recorded in the map, so the XML update only touches
		// files that really changed name.
		boolean fileRenamedOrCopied = FileUtils.renameOrCopyFile(basePath, originalName, newFile.getName());
		if (fileRenamedOrCopied) {
			renameFileMap.put(originalName, newFile.getName());
			return newFile;
		} else {
			log.warn("Unable to rename file " + origFile.getName());
			return origFile;
		}
	}
	
	
	/**
	 * Returns null if the export element, its export transformer, the transformer id or the stored
	 * instance is missing. The caller then leaves the file unrenamed.
	 */
	private String lookupTransformerInstanceName(TransformerAssetWrapper wrapper, ServerPluginResources resources) throws BaseTeamsException {
		TeamsIdentifier transformerId = null;
		
		if (wrapper.getExportElement() != null && wrapper.getExportElement().getExportTransformer() != null && 
				wrapper.getExportElement().getExportTransformer().getTransformerId() != null) {
			transformerId = wrapper.getExportElement().getExportTransformer().getTransformerId();
		}
		
		if (transformerId == null) {
			return null;
		}

		StorageContext storageContext = resources.getStorageContext();
		TransformerInstance instance = 
				TransformerInstanceStorageManager.getInstance().retrieveTransformerInstanceById(transformerId, storageContext);
		
		if (instance != null) {
			return instance.getName();
		} else {
			return null;
		}
	}
	
	
	/**
	 * Rename file references within the assetProperties.xml file as necessary
	 * @param exportXmlFile the assetProperties.xml file to update
	 * @param renameFileMap mapping of original file names to new file names
	 */
	private void updateAssetPropertiesFile(File exportXmlFile, Map<String, String> renameFileMap) {
		
		// We prepare a list of replacement values for our file names, each holding a regex pattern
		// and its replacement string.
		List<FilenameReplacementProperties> replacementPropList = buildReplacementProperties(renameFileMap);

		try {
			String entityPrefix = "<!ENTITY";
			
			BufferedReader reader = new BufferedReader(new FileReader(exportXmlFile));
			StringBuilder outputBuf = new StringBuilder(1024);
			String line;
		    while ((line = reader.readLine()) != null) {
		    	
		    	// If this line contains a reference to any of our ENTITY tags, we replace the file
		    	// name with the new file name.
		    	if (line.startsWith(entityPrefix)) { 
			    	for (FilenameReplacementProperties replacementProp : replacementPropList) {
			    		
			    		// Each rename is applied at most once in the whole file; once a pattern
			    		// has matched a line it is skipped for every later line.
			    		if (!replacementProp.isFound()) {
				    		String newLine = line.replaceAll(replacementProp.getPattern(), replacementProp.getReplacement());
				    		if (!newLine.equals(line)) {
				    			replacementProp.setFound(true);
				    			line = newLine;
				    			// Stop after the first rename that changes this line, so one
				    			// entity line is rewritten for a single file name only.
				    			break;
				    		}
			    		}
			    	}
		    	}
		    	
		    	
		    	outputBuf.append(line);
		    	// Every line is written back with a CRLF ending, whatever line endings the file
		    	// had before.
		    	outputBuf.append("\r\n");
		    }
		    reader.close();
		    
		    
		    // The file is rewritten in place only after it has been read fully into memory, so a
		    // read error leaves it untouched.
		    FileWriter writer = new FileWriter(exportXmlFile);
		    writer.write(outputBuf.toString());
		    writer.close();
		    
		} catch (Exception e) {
			// A failure is logged and swallowed, so the export goes on even if assetProperties.xml
			// still names the old files.
			log.error("Unable to perform filename updates on assetProperties.xml file", e);
		}
	}


	/**
	 * Holds one file rename, together with a flag that records whether it has already been applied
	 * to a line.
	 */
	private static class FilenameReplacementProperties {
		
		private String _originalName;
		private String _newName;
		private String _pattern;
		private String _replacement;
		private boolean _found = false;
		
		public FilenameReplacementProperties(String originalName, String newName, String pattern, String replacement) {
			_originalName = originalName;
			_newName = newName;
			_pattern = pattern;
			_replacement = replacement;
		}

		public String getOriginalName() {
			return _originalName;
		}

		public void setOriginalName(String originalName) {
			this._originalName = originalName;
		}

		public String getNewName() {
			return _newName;
		}

		public void setNewName(String newName) {
			this._newName = newName;
		}

		public String getPattern() {
			return _pattern;
		}

		public void setPattern(String pattern) {
			this._pattern = pattern;
		}

		public String getReplacement() {
			return _replacement;
		}

		public void setReplacement(String replacement) {
			this._replacement = replacement;
		}

		public boolean isFound() {
			return _found;
		}

		public void setFound(boolean found) {
			this._found = found;
		}
	}
	
	/**
	 * Builds one pattern and replacement pair for each renamed file. These are used to rewrite the
	 * SYSTEM file reference inside an unparsed ENTITY declaration.
	 */
	private List<FilenameReplacementProperties> buildReplacementProperties(Map<String, String> renameFileMap) {
		List<FilenameReplacementProperties> propList = new ArrayList<FilenameReplacementProperties>();
		
		for (Map.Entry<String, String> entry : renameFileMap.entrySet()) {
			
			String origName = entry.getKey();
			String newName = entry.getValue();
			
			// Quote the old name so regex characters in it, such as "." or "(", match literally.
			String escapedOrig = Pattern.quote(origName);
			// Escape "$" and "\" in the new name so replaceAll does not read them as group
			// references.
			String escapedNew = Matcher.quoteReplacement(newName);
			
			StringBuilder regexExpression = new StringBuilder(128);
			// Group 1 keeps everything from "<!ENTITY" up to SYSTEM, and group 3 keeps everything
			// after NDATA. Only the quoted name between them changes. For example, SYSTEM "a.jpg"
			// NDATA becomes SYSTEM "a-Web.jpg" NDATA.
			regexExpression.append("(<!");
			regexExpression.append("ENTITY");
			regexExpression.append(".*)(");
			regexExpression.append("SYSTEM");
			regexExpression.append("\\s+\\\"");
			regexExpression.append(escapedOrig);
			regexExpression.append("\\\"\\s+");
			regexExpression.append("NDATA");
			regexExpression.append(")(.*>)");
			
			StringBuilder replacementExpression = new StringBuilder(128);
			replacementExpression.append("$1");
			replacementExpression.append("SYSTEM");
			replacementExpression.append(" \"");
			replacementExpression.append(escapedNew);
			replacementExpression.append("\" ");
			replacementExpression.append("NDATA");
			replacementExpression.append("$3");
			
			propList.add(new FilenameReplacementProperties(origName, newName, 
					regexExpression.toString(),replacementExpression.toString()));
		}
		
		return propList;
	}


}
