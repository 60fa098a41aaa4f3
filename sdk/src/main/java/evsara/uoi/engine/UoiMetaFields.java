/*
 * Serializable holder that groups an asset's common fields, its metadata value hash, its
 * content-type property value hash and a status message, each with a plain getter and setter.
 * Either constructor may be used; the one-argument form only saves a setCommonFields call.
 */
package evsara.uoi.engine;

import java.io.Serializable;

import evsara.common.xdr.StatMsg;

/**
 * The uoi meta fields of evsara.uoi.engine (the members its callers use).
 */
public class UoiMetaFields implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * May be null, as the constructor allows; callers reading it must check.
	 */
	private UoiMetaCommonFields commonFields;
	private UoiMetaValueHash metaValueHash;
	private ContentTypePropertyValueHash contentTypePropertyValueHash;
	/**
	 * Neither constructor sets this, so it stays null until setStatMessage is called.
	 */
	private StatMsg statMessage;

	public UoiMetaFields()
	{
	}

	/**
	 * @param commonFields the common fields of the asset, may be null
	 */
	public UoiMetaFields(UoiMetaCommonFields commonFields)
	{
		// Only the common fields are set here; both hashes and the status message stay null.
		this.commonFields = commonFields;
	}

	public StatMsg getStatMessage()
	{
		return statMessage;
	}

	public void setStatMessage(StatMsg statMessage)
	{
		this.statMessage = statMessage;
	}

	public UoiMetaCommonFields getCommonFields()
	{
		return commonFields;
	}

	public void setCommonFields(UoiMetaCommonFields commonFields)
	{
		this.commonFields = commonFields;
	}

	public UoiMetaValueHash getMetaValueHash()
	{
		return metaValueHash;
	}

	public void setMetaValueHash(UoiMetaValueHash metaValueHash)
	{
		this.metaValueHash = metaValueHash;
	}

	public ContentTypePropertyValueHash getContentTypePropertyValueHash()
	{
		return contentTypePropertyValueHash;
	}

	public void setContentTypePropertyValueHash(ContentTypePropertyValueHash contentTypePropertyValueHash)
	{
		this.contentTypePropertyValueHash = contentTypePropertyValueHash;
	}

}
