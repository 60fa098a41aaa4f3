/*
 * Serializable record of the metadata fields shared by UoiMetaFields and UoiMetadata, both of
 * which hold it as their common fields. It carries ids, version and latest version, asset name,
 * content state with its date and user, content type, theme, link types, a properties int,
 * thumbnail and screen-resolution locations, raw thumbnail bytes, an access control descriptor,
 * master fields and metadata state date and user. Accessors are plain get/set pairs with no
 * validation or copying.
 */
package evsara.uoi.engine;

import com.eldanex.security.AccessControlDescriptor;
import java.io.Serializable;
import java.util.Date;

/**
 * The uoi meta common fields of evsara.uoi.engine (the members its callers use).
 */
public class UoiMetaCommonFields implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Integer rather than int, so an unset model id is null instead of 0; unboxing it into an int
	 * while null throws NullPointerException.
	 */
	private Integer modelId;
	private String uoiId;
	private String logicalUoiId;
	private String version;
	private String assetName;
	private String contentState;
	/**
	 * Typed Object, so callers must cast on read, and a non-null value must be serializable or
	 * serializing this record fails with NotSerializableException.
	 */
	private Object contentStateDate;
	private String contentStateUserId;
	private String contentType;
	private String theme;
	/**
	 * The array is kept and returned by reference, so editing it after set or get changes this
	 * record.
	 */
	private String[] linkTypes;
	private int properties;
	private String thumbnailLoc;
	private String screenresLoc;
	private String metadataStateUserID;
	private String latestVersion;
	/**
	 * Raw bytes held by reference like linkTypes; their full length is written into every
	 * serialized copy.
	 */
	private byte[] thumbnail;
	private AccessControlDescriptor accessControlDescriptor;

	public Integer getModelId()
	{
		return modelId;
	}

	public void setModelId(Integer modelId)
	{
		this.modelId = modelId;
	}

	public String getUoiId()
	{
		return uoiId;
	}

	public void setUoiId(String uoiId)
	{
		this.uoiId = uoiId;
	}

	public String getLogicalUoiId()
	{
		return logicalUoiId;
	}

	public void setLogicalUoiId(String logicalUoiId)
	{
		this.logicalUoiId = logicalUoiId;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getAssetName()
	{
		return assetName;
	}

	public void setAssetName(String assetName)
	{
		this.assetName = assetName;
	}

	public String getContentState()
	{
		return contentState;
	}

	public void setContentState(String contentState)
	{
		this.contentState = contentState;
	}

	public Object getContentStateDate()
	{
		return contentStateDate;
	}

	public void setContentStateDate(Object contentStateDate)
	{
		this.contentStateDate = contentStateDate;
	}

	public String getContentStateUserId()
	{
		return contentStateUserId;
	}

	public void setContentStateUserId(String contentStateUserId)
	{
		this.contentStateUserId = contentStateUserId;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getTheme()
	{
		return theme;
	}

	public void setTheme(String theme)
	{
		this.theme = theme;
	}

	public String[] getLinkTypes()
	{
		return linkTypes;
	}

	public void setLinkTypes(String[] linkTypes)
	{
		this.linkTypes = linkTypes;
	}

	public int getProperties()
	{
		return properties;
	}

	public void setProperties(int properties)
	{
		this.properties = properties;
	}

	public String getThumbnailLoc()
	{
		return thumbnailLoc;
	}

	public void setThumbnailLoc(String thumbnailLoc)
	{
		this.thumbnailLoc = thumbnailLoc;
	}

	public String getScreenresLoc()
	{
		return screenresLoc;
	}

	public void setScreenresLoc(String screenresLoc)
	{
		this.screenresLoc = screenresLoc;
	}

	public String getMetadataStateUserID()
	{
		return metadataStateUserID;
	}

	public void setMetadataStateUserID(String metadataStateUserID)
	{
		this.metadataStateUserID = metadataStateUserID;
	}

	public String getLatestVersion()
	{
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion)
	{
		this.latestVersion = latestVersion;
	}

	public byte[] getThumbnail()
	{
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public AccessControlDescriptor getAccessControlDescriptor()
	{
		return accessControlDescriptor;
	}

	public void setAccessControlDescriptor(AccessControlDescriptor accessControlDescriptor)
	{
		this.accessControlDescriptor = accessControlDescriptor;
	}


	/**
	 * Declared after the accessors; default Java serialization matches fields by name, so this
	 * position does not change the serialized form.
	 */
	private MasterFields masterFields;

	public MasterFields getMasterFields()
	{
		return masterFields;
	}

	public void setMasterFields(MasterFields masterFields)
	{
		this.masterFields = masterFields;
	}

	/**
	 * A String, while contentStateDate is an Object, so the two dates are not interchangeable
	 * without conversion.
	 */
	private String metadataStateDate;

	public String getMetadataStateDate()
	{
		return metadataStateDate;
	}

	public void setMetadataStateDate(String metadataStateDate)
	{
		this.metadataStateDate = metadataStateDate;
	}
}
