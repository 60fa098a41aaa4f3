/*
 * Bundles an asset with the files handed to a transformer: its master file and supporting files.
 * It can also hold the database character set, an output file name, the original working-area
 * copies of those files, an export element, and preview and thumbnail files in the working
 * directory. Each overloaded constructor fills a different subset of these and leaves the rest
 * null, and the setters can fill them later. No method copies or checks its arguments, so any list
 * passed in stays shared with the caller.
 */
package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.export.ExportElement;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * wrapper for asset and its associated files  
 *
 */
public class TransformerAssetWrapper         
{
   private Asset _asset;
   /**
    * The file given to the transformer; no setter replaces it or the supporting files after
    * construction.
    */
   private File _masterFile;
   private List<File> _supportingFiles;
   private String _dbCharacterSet;
   private String _outputFileName;
   /**
    * Only the two constructors that take working-area files, or the setters, assign this;
    * otherwise it is null.
    */
   private File _originalWorkingAreaMasterFile;
   private List<File> _originalWorkingAreaSupportingFiles;
   /**
    * Defaults to true and no constructor changes it, so a wrapper counts as a master until
    * setIsMaster(false) is called.
    */
   private boolean _isMaster = true;
   private ExportElement _exportElement;
   private File workingDirectoryPreviewFile;
   private File workingDirectoryThumbnailFile;
   
   /**
    * Leaves the working-area files, export element, and preview and thumbnail files null.
    */
   public TransformerAssetWrapper(Asset asset, File masterFile,
            List<File> supportingFiles, String dbCharacterSet, String outputFileName)
   {
      super();
      this._asset = asset;
      this._masterFile = masterFile;
      this._supportingFiles = supportingFiles;
      this._dbCharacterSet = dbCharacterSet;
      this._outputFileName = outputFileName;
   }
   
   public TransformerAssetWrapper(Asset asset, File masterFile,
            List<File> supportingFiles, String dbCharacterSet)
   {
      super();
      this._asset = asset;
      this._masterFile = masterFile;
      this._supportingFiles = supportingFiles;
      this._dbCharacterSet = dbCharacterSet;
   }
   
   /**
    * Leaves the character set and output file name null, so callers reading them must allow for
    * that.
    */
   public TransformerAssetWrapper(Asset asset, File masterFile,
            List<File> supportingFiles)
   {
      super();
      this._asset = asset;
      this._masterFile = masterFile;
      this._supportingFiles = supportingFiles;
   }
   
   
   
   public TransformerAssetWrapper(Asset asset, File masterFile,
            List<File> supportingFiles, File originalWorkingAreaMasterFile,
            List<File> originalWorkingAreaSupportingFile)
   {
      super();
      this._asset = asset;
      this._masterFile = masterFile;
      this._supportingFiles = supportingFiles;
      this._originalWorkingAreaMasterFile = originalWorkingAreaMasterFile;
      this._originalWorkingAreaSupportingFiles = originalWorkingAreaSupportingFile;
   }
   
   /**
    * Same as the constructor above, plus the export element, which no other constructor sets.
    */
   public TransformerAssetWrapper(Asset asset, File masterFile,
			List<File> supportingFiles, File originalWorkingAreaMasterFile,
			List<File> originalWorkingAreaSupportingFile,
			ExportElement exportElement) {
		super();
		this._asset = asset;
		this._masterFile = masterFile;
		this._supportingFiles = supportingFiles;
		this._originalWorkingAreaMasterFile = originalWorkingAreaMasterFile;
		this._originalWorkingAreaSupportingFiles = originalWorkingAreaSupportingFile;
		this._exportElement = exportElement;
	}

	/**
    * @return the asset
    */
   public Asset getAsset()
   {
      return _asset;
   }
   /**
    * @param asset the asset to set
    */
   public void setAsset(Asset asset)
   {
      this._asset = asset;
   }
   /**
    * @return the masterFile
    */
   public File getMasterFile()
   {
      return _masterFile;
   }
   
   /**
    * @return the supportingFiles
    */
   public List<File> getSupportingFiles()
   {
      // Returns the stored list itself, so changes made through it are seen by every holder of
      // this wrapper and by the code that built it.
      return _supportingFiles;
   }
   
   
   
   /**
    * 
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      // Reflection prints every field, including the asset, both file lists and the export
      // element.
      return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
   }
   
   public void setDbCharacterSet(String characterSet)
   {
      this._dbCharacterSet = characterSet;
   }
   
   public String getDbCharacterSet()
   {
      return this._dbCharacterSet;
   }
   
   public void setOutputFileName(String outputFileName)
   {
      this._outputFileName = outputFileName;
   }
   
   public String getOutputFileName()
   {
      return this._outputFileName;
   }
   
   public File getOriginalWorkingAreaMasterFile()
   {
      return _originalWorkingAreaMasterFile;
   }

   public void setOriginalWorkingAreaMasterFile(File workingAreaMasterFile)
   {
      this._originalWorkingAreaMasterFile = workingAreaMasterFile;
   }

   public List<File> getOriginalWorkingAreaSupportingFiles()
   {
      return _originalWorkingAreaSupportingFiles;
   }

   public void setOriginalWorkingAreaSupportingFiles(
            List<File> workingAreaSupportingFile)
   {
      this._originalWorkingAreaSupportingFiles = workingAreaSupportingFile;
   }
   
   public boolean getIsMaster()
   {
       return _isMaster;
   }
   
   public void setIsMaster(boolean isMaster)
   {
      this._isMaster = isMaster;
   }

	public ExportElement getExportElement() {
		return _exportElement;
	}

	/**
	 * The only way to attach an export element to a wrapper built by one of the first four
	 * constructors.
	 */
	public void setExportElement(ExportElement exportElement) {
		this._exportElement = exportElement;
	}

	public File getWorkingDirectoryPreviewFile() {
		return workingDirectoryPreviewFile;
	}

	public void setWorkingDirectoryPreviewFile(File workingDirectoryPreviewFile) {
		this.workingDirectoryPreviewFile = workingDirectoryPreviewFile;
	}

	public File getWorkingDirectoryThumbnailFile() {
		return workingDirectoryThumbnailFile;
	}

	public void setWorkingDirectoryThumbnailFile(File workingDirectoryThumbnailFile) {
		this.workingDirectoryThumbnailFile = workingDirectoryThumbnailFile;
	}
}
