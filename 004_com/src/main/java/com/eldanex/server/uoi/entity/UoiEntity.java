package com.eldanex.server.uoi.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Date;

/**
 * Shared state for UOI entities. Subclasses own identity and versioning through the abstract
 * members; this class only holds plain fields with no validation.
 */
public abstract class UoiEntity implements TeamsEntity
{
	private String dataType;
	
	/**
	 * Exposed as-is with no copy; callers share this identifier instance.
	 */
	private TeamsIdentifier originalUoiId;
	private String contentState;
	private boolean latestUoiVersion;
	private String name;
	/**
	 * Nullable Integer; null means no legacy model id is set.
	 */
	private Integer legacyModelId;
	/**
	 * Mutable Date references are stored and returned without copying, so a caller changing one
	 * changes the entity.
	 */
	private Date dateImported;
	private String contentType;
	
	/**
	 * Protected, unlike the other user-name fields, so subclasses may set it directly without the
	 * setter.
	 */
	protected String _importUserName;
	
	protected String _contentStateUserName;
	
	private String _metadataStateUserName;
	private String _metadataLockStateUserName;
	private String _contentLockStateUserName;
	private String _deletionStateUserName;
	
	private Date contentStateLastUpdateDate;
	
	private Date metadataStateLastUpdateDate;
	
	public UoiEntity()
	{
		// Leaves dataType null until setDataType is called.
		super();	
	}
	
	public UoiEntity(String dataType)
	{
		this.dataType = dataType;
	}
	
	public String getDataType() {
		return dataType;
	}
	
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public TeamsIdentifier getOriginalUoiId() 
	{
		return originalUoiId;
	}

	public void setOriginalUoiId(TeamsIdentifier originalUoiId) 
	{
		this.originalUoiId = originalUoiId;
	}

	/**
	 * @return the latestUoiVersion
	 */
	public boolean isLatestUoiVersion() 
	{
		return latestUoiVersion;
	}

	/**
	 * @param latestRevision the latestUoiVersion to set
	 */
	public void setLatestUoiVersion(boolean latestRevision)
	{
		this.latestUoiVersion = latestRevision;
	}

	@Override
	public abstract TeamsIdentifier getEntityId();
	/**
	 * Raw id string behind getEntityId; refreshEntityId should rebuild the identifier after setId
	 * changes it.
	 */
	protected abstract String getId();
	protected abstract void setId(String id);
	
	public abstract int getEntityVersion();
	public abstract void setEntityVersion(int version);
	/**
	 * Refreshes the entity id.
	 */
	public abstract void refreshEntityId();

	/**
	 * @return the name
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the contentState
	 */
	public String getContentState() {
		return contentState;
	}

	/**
	 * @param contentState the contentState to set
	 */
	public void setContentState(String contentState) {
		this.contentState = contentState;
	}

	/**
	 * @return the legacyModelId
	 */
	protected Integer getLegacyModelId() {
		return legacyModelId;
	}

	/**
	 * @param modelId the legacyModelId to set
	 */
	protected void setLegacyModelId(Integer modelId) {
		this.legacyModelId = modelId;
	}

	/**
	 * @return the dateImported
	 */
	public Date getDateImported() {
		return dateImported;
	}

	/**
	 * @param dateImported the dateImported to set
	 */
	public void setDateImported(Date dateImported) {
		this.dateImported = dateImported;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the contentStateUserName
	 */
	public String getContentStateUserName() {
		return _contentStateUserName;
	}

	/**
	 * @param contentStateUserName the contentStateUserName to set
	 */
	public void setContentStateUserName(String contentStateUserName) {
		_contentStateUserName = contentStateUserName;
	}

	/**
	 * @return the metadataStateUserName
	 */
	public String getMetadataStateUserName() {
		return _metadataStateUserName;
	}

	/**
	 * @param metadataStateUserName the metadataStateUserName to set
	 */
	public void setMetadataStateUserName(String metadataStateUserName) {
		this._metadataStateUserName = metadataStateUserName;
	}

	/**
	 * @return the importUserName
	 */
	public String getImportUserName() {
		return _importUserName;
	}

	/**
	 * @param importUserName the importUserName to set
	 */
	public void setImportUserName(String importUserName) {
		this._importUserName = importUserName;
	}
	
	
	/**
	 * @return the metadataLockStateUserName
	 */
	public String getMetadataLockStateUserName() {
		return _metadataLockStateUserName;
	}

	/**
	 * @param metadataLockUserName the metadataLockStateUserName to set
	 */
	public void setMetadataLockStateUserName(String metadataLockUserName) {
		this._metadataLockStateUserName = metadataLockUserName;
	}

	/**
	 * @return the contentLockStateUserName
	 */
	public String getContentLockStateUserName() {
		return _contentLockStateUserName;
	}

	/**
	 * @param metadataUnLockUserName the contentLockStateUserName to set
	 */
	public void setContentLockStateUserName(String metadataUnLockUserName) {
		// Despite the parameter name, this sets the content lock user, not the metadata one.
		this._contentLockStateUserName = metadataUnLockUserName;
	}

	/**
	 * @return the deletionStateUserName
	 */
	public String getDeletionStateUserName() {
		return _deletionStateUserName;
	}

	/**
	 * @param deletionStateUserName the deletionStateUserName to set
	 */
	public void setDeletionStateUserName(String deletionStateUserName) {
		this._deletionStateUserName = deletionStateUserName;
	}

	/**
	 * @return the contentStateLastUpdateDate
	 */
	public Date getContentStateLastUpdateDate() {
		return contentStateLastUpdateDate;
	}

	/**
	 * @param contentStateLastUpdateDate the contentStateLastUpdateDate to set
	 */
	public void setContentStateLastUpdateDate(Date contentStateLastUpdateDate) {
		this.contentStateLastUpdateDate = contentStateLastUpdateDate;
	}

	/**
	 * @return the metadataStateLastUpdateDate
	 */
	public Date getMetadataStateLastUpdateDate() {
		return metadataStateLastUpdateDate;
	}

	/**
	 * @param metadataStateLastUpdateDate the metadataStateLastUpdateDate to set
	 */
	public void setMetadataStateLastUpdateDate(Date metadataStateLastUpdateDate) {
		this.metadataStateLastUpdateDate = metadataStateLastUpdateDate;
	}
	
}
