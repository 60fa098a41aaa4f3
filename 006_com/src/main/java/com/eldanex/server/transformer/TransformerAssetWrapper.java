/*
 * Bundles what a transform needs about one asset: the asset, its master and supporting files, and
 * optional extras such as a database character set, an output file name, copies from the original
 * working area and an export element. Each constructor fills a different subset of the fields and
 * leaves the rest null. The setters let callers fill in the optional fields later. The master file
 * and supporting files have no setters, so they can only be set through a constructor.
 */
package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.export.ExportElement;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Simple wrapper class used to pass the asset and files
 * over to the transform
 * 
 */
public class TransformerAssetWrapper {
    private Asset _asset;
    private File _masterFile;
    /**
     * Each constructor stores the list reference as passed, so later changes the caller makes to
     * that list show through getSupportingFiles.
     */
    private List<File> _supportingFiles;
    /**
     * Only the first two constructors set this; with the others it stays null until
     * setDbCharacterSet is called.
     */
    private String _dbCharacterSet;
    /**
     * Only the five-argument String constructor sets this; otherwise it is null until
     * setOutputFileName.
     */
    private String _outputFileName;
    
    /**
     * These two fields are set only by the constructors that take original working area files;
     * elsewhere they start null.
     */
    private File _originalWorkingAreaMasterFile;
    private List<File> _originalWorkingAreaSupportingFiles;
    
    /**
     * Starts as true, and no constructor takes a value for it, so only setIsMaster can make it
     * false.
     */
    private boolean _isMaster = true;
    
    /**
     * Only the six-argument constructor sets this; the other constructors leave it null.
     */
    private ExportElement _exportElement;
    
    public TransformerAssetWrapper(Asset asset, File masterFile, List<File> supportingFiles, 
    		String dbCharacterSet, String outputFileName) {
    	setAsset(asset);
    	this._masterFile = masterFile;
    	this._supportingFiles = supportingFiles;
    	setDbCharacterSet(dbCharacterSet);
    	this._outputFileName = outputFileName;
    }
    
    /**
     * Same as the five-argument String constructor except that the output file name is left null.
     */
    public TransformerAssetWrapper(Asset asset, File masterFile, List<File> supportingFiles, 
            String dbCharacterSet) {
        setAsset(asset);
        this._masterFile = masterFile;
        this._supportingFiles = supportingFiles;
        setDbCharacterSet(dbCharacterSet);
    }
    
    public TransformerAssetWrapper(Asset asset, File masterFile, List<File> supportingFiles) {
        setAsset(asset);
        this._masterFile = masterFile;
        this._supportingFiles = supportingFiles;
    }
    
    /**
     * The String and File overloads differ by type at the fourth position, so passing a null there
     * needs a cast to pick one.
     */
    public TransformerAssetWrapper(Asset asset, File masterFile, List<File> supportingFiles, 
    		File originalWorkingAreaMasterFile, List<File> originalWorkingAreaSupportingFiles) {
        setAsset(asset);
        this._masterFile = masterFile;
        this._supportingFiles = supportingFiles;
        this._originalWorkingAreaMasterFile = originalWorkingAreaMasterFile;
        this._originalWorkingAreaSupportingFiles = originalWorkingAreaSupportingFiles;
    }
    
 public TransformerAssetWrapper(Asset asset, File masterFile, List<File> supportingFiles, 
    		File originalWorkingAreaMasterFile, List<File> originalWorkingAreaSupportingFiles, ExportElement exportElement) {
        setAsset(asset);
        this._masterFile = masterFile;
        this._supportingFiles = supportingFiles;
        this._originalWorkingAreaMasterFile = originalWorkingAreaMasterFile;
        this._originalWorkingAreaSupportingFiles = originalWorkingAreaSupportingFiles;
        this._exportElement = exportElement;
    }
 
    /**
	 * @return the asset
	 */
	public Asset getAsset() {
		return _asset;
	}

	/**
	 * @param asset the asset to set
	 */
	public void setAsset(Asset asset) {
		this._asset = asset;
	}
    
    /**
	 * @return the masterFile
	 */
	public File getMasterFile() {
		return _masterFile;
	}

	/**
	 * @return the supportingFiles
	 */
	public List<File> getSupportingFiles() {
		return _supportingFiles;
	}
	
	public String toString() {
        // Fields are read by reflection, so a field added later shows up in the output without any
        // change here.
        return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
    }
    
    public void setDbCharacterSet(String dbCharacterSet) {
    	_dbCharacterSet = dbCharacterSet;
    }
    
    public String getDbCharacterSet() {
    	return _dbCharacterSet;
    }
    
    public void setOutputFileName(String outputFileName) {
    	_outputFileName = outputFileName;
    }
    
    public String getOutputFileName() {
    	return _outputFileName;
    }

	/**
	 * @return the originalWorkingAreaMasterFile
	 */
	public File getOriginalWorkingAreaMasterFile() {
		return _originalWorkingAreaMasterFile;
	}

	/**
	 * @param originalWorkingAreaMasterFile the originalWorkingAreaMasterFile to set
	 */
	public void setOriginalWorkingAreaMasterFile(File originalWorkingAreaMasterFile) {
		this._originalWorkingAreaMasterFile = originalWorkingAreaMasterFile;
	}

	/**
	 * @return the originalWorkingAreaSupportingFiles
	 */
	public List<File> getOriginalWorkingAreaSupportingFiles() {
		return _originalWorkingAreaSupportingFiles;
	}

	/**
	 * @param originalWorkingAreaSupportingFiles the originalWorkingAreaSupportingFiles to set
	 */
	public void setOriginalWorkingAreaSupportingFiles(List<File> originalWorkingAreaSupportingFiles) {
		this._originalWorkingAreaSupportingFiles = originalWorkingAreaSupportingFiles;
	}
	
	/**
	 * @return the isMaster
	 */
	public boolean getIsMaster() {
		return _isMaster;
	}

	/**
	 * @param isMaster the isMaster to set
	 */
	public void setIsMaster(boolean isMaster) {
		this._isMaster = isMaster;
	}

	/**
	 * @return the exportElement
	 */
	public ExportElement getExportElement() {
		return _exportElement;
	}

	/**
	 * @param exportElement the exportElement to set
	 */
	public void setExportElement(ExportElement exportElement) {
		this._exportElement = exportElement;
	}
}
