/*
 * Holds one import mime-type configuration row: a composite key, a sequence number and the class
 * name of a content pre-processor. It can be filled from an ImportTransformerMimeTypeConfiguration
 * and reports no entity id of its own.
 */
package com.eldanex.server.transformer.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.transformer.ImportTransMimeTypeConfKey;
import com.eldanex.transformer.ImportTransformerMimeTypeConfiguration;

import java.io.Serializable;

public class ImportTransformerMimeTypeConfigurationsEntity 
	implements TeamsEntity, Serializable{

	public ImportTransformerMimeTypeConfigurationsEntity(){}
	
	private ImportTransMimeTypeConfKey importTransformerMimeTypeConfigurationKey = null;
	/**
	 * Primitive int, so an unset sequence reads as 0, never null.
	 */
	private int sequenceNumber = 0;
	private String contentPreProcessorClass = null; 
	
	
		
	public ImportTransMimeTypeConfKey getImportTransformerMimeTypeConfigurationKey() {
		return importTransformerMimeTypeConfigurationKey;
	}

	public void setImportTransformerMimeTypeConfigurationKey(
			ImportTransMimeTypeConfKey importTransMimeTypeConfKey) {
		this.importTransformerMimeTypeConfigurationKey = importTransMimeTypeConfKey;
	}

	public ImportTransformerMimeTypeConfigurationsEntity(
			ImportTransMimeTypeConfKey importTransMimeTypeConfKey,
			int seqNum,
			String preProcessorClass)
	{
		this.importTransformerMimeTypeConfigurationKey = importTransMimeTypeConfKey;
		this.sequenceNumber = seqNum;
		this.contentPreProcessorClass = preProcessorClass;
		
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getContentPreProcessorClass() {
		return contentPreProcessorClass;
	}

	public void setContentPreProcessorClass(String contentPreProcessorClass) {
		this.contentPreProcessorClass = contentPreProcessorClass;
	}

	/**
	 * Always returns null; the key object is the only identifying field this entity holds.
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		return null;
	}
	
	/**
	 * Copies the key, sequence number and pre-processor class name through the setters. The key
	 * reference is shared with obj, and a null obj throws NullPointerException.
	 */
	public void setImportTransformerMimeTypeMapEntity(
			ImportTransformerMimeTypeConfiguration obj) {
		setImportTransformerMimeTypeConfigurationKey(obj
				.getImportTransformerMimeTypeConfigurationKey());
		setSequenceNumber(obj.getSequenceNumber());
		setContentPreProcessorClass(obj.getContentPreProcessorClassName());
		
	}
	
}
