package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.common.util.CommonToStringStyle;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Wraps an asset for a transformer to use during transformation.
 * 
 */
public class TransformerAssetWrapper
{

	/** The _asset. */
	private Asset _asset;

	/**
	 * The master file.
	 */
	private File _masterFile;

	/**
	 * The supporting files.
	 */
	private List<File> _supportingFiles;

	/** The _db character set. */
	private String _dbCharacterSet;

	/**
	 * Optional; only the five-argument constructor and the setter assign it, so it is null
	 * otherwise.
	 */
	private String _outputFileName;

	/**
	 * Instantiates a new transformer asset wrapper.
	 * 
	 * @param asset
	 *            the asset
	 * @param masterFile
	 *            the master file
	 * @param supportingFiles
	 *            the supporting files
	 * @param dbCharacterSet
	 *            the db character set
	 * @param outputFileName
	 *            the output file name
	 */
	public TransformerAssetWrapper(Asset asset, File masterFile, List<File> supportingFiles, String dbCharacterSet, String outputFileName)
	{
		setAsset(asset);
		// The master file and supporting files are set directly and have no setters, so they are
		// fixed after construction.
		this._masterFile = masterFile;
		// The list is stored as given; a null list is what makes the image import path use
		// supplied rendition content.
		this._supportingFiles = supportingFiles;
		setDbCharacterSet(dbCharacterSet);
		_outputFileName = outputFileName;

	}

	/**
	 * Instantiates a new transformer asset wrapper.
	 * 
	 * @param asset
	 *            the asset
	 * @param masterFile
	 *            the master file
	 * @param supportingFiles
	 *            the supporting files
	 * @param dbCharacterSet
	 *            the db character set
	 */
	public TransformerAssetWrapper(Asset asset, File masterFile, List<File> supportingFiles, String dbCharacterSet)
	{
		// Leaves the output file name null.
		setAsset(asset);
		this._masterFile = masterFile;
		this._supportingFiles = supportingFiles;
		setDbCharacterSet(dbCharacterSet);
	}

	/**
	 * Instantiates a new transformer asset wrapper.
	 * 
	 * @param asset
	 *            the asset
	 * @param masterFile
	 *            the master file
	 * @param supportingFiles
	 *            the supporting files
	 */
	public TransformerAssetWrapper(Asset asset, File masterFile, List<File> supportingFiles)
	{
		// Leaves the database character set and output file name null.
		setAsset(asset);
		this._masterFile = masterFile;
		this._supportingFiles = supportingFiles;
	}

	/**
	 * Gets the asset.
	 * 
	 * @return the asset
	 */
	public Asset getAsset()
	{
		return _asset;
	}

	/**
	 * Sets the asset.
	 * 
	 * @param asset
	 *            the new asset
	 */
	public void setAsset(Asset asset)
	{
		this._asset = asset;
	}

	/**
	 * Gets the master file.
	 * 
	 * @return the master file
	 */
	public File getMasterFile()
	{
		return _masterFile;
	}

	/**
	 * Gets the supporting files.
	 * 
	 * @return the supporting files
	 */
	public List<File> getSupportingFiles()
	{
		return _supportingFiles;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Reflection includes every field, including the master and supporting file paths.
		return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
	}

	/**
	 * Sets the db character set.
	 * 
	 * @param dbCharacterSet
	 *            the new db character set
	 */
	public void setDbCharacterSet(String dbCharacterSet)
	{
		this._dbCharacterSet = dbCharacterSet;
	}

	/**
	 * Gets the db character set.
	 * 
	 * @return the db character set
	 */
	public String getDbCharacterSet()
	{
		return _dbCharacterSet;
	}

	public void setOutputFileName(String outputFileName)
	{
		this._outputFileName = outputFileName;
	}

	public String getOutputFileName()
	{
		return _outputFileName;
	}

}
