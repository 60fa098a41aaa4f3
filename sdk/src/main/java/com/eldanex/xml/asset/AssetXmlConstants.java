package com.eldanex.xml.asset;

/**
 * Element and attribute names of the asset XML file (TEAMS_ASSET_FILE, the format Tasset.dtd describes),
 * shared by {@link AssetXmlParser} and {@link AssetXmlWriter}.
 */
final class AssetXmlConstants
{
	static final String PUBLIC_ID = "-//TEAMS//DTD asset and link file//EN";
	static final String DTD_SYSTEM_ID = "Tasset.dtd";

	static final String ROOT = "TEAMS_ASSET_FILE";
	static final String ASSETS = "ASSETS";
	static final String ASSET = "ASSET";
	static final String METADATA = "METADATA";
	static final String UOIS = "UOIS";
	/** A metadata field given by its id (for fields that have no table and column): value as text or VALUE rows. */
	static final String FIELD = "FIELD";
	static final String VALUE = "VALUE";
	static final String CONTENT = "CONTENT";
	static final String MASTER = "MASTER";
	static final String OBJECT = "OBJECT";
	static final String RENDITION = "RENDITION";
	static final String LINKS = "LINKS";
	static final String LINK = "LINK";
	static final String HIERARCHY = "HIERARCHY";
	static final String CONTAINER_NODE = "ContainerNode";
	static final String ASSET_NODE = "AssetNode";
	static final String NAME_NODE = "Name";

	// ASSET attributes
	static final String UOI_ID = "UOI_ID";
	static final String PROPERTY_TEMPLATE_ID = "PROPERTY_TEMPLATE_ID";
	static final String SECURITY_POLICY_IDS = "SECURITY_POLICY_IDS";

	// UOIS columns that are the asset's own attributes
	static final String NAME = "NAME";
	static final String CONTENT_TYPE = "CONTENT_TYPE";
	static final String CONTENT_SUB_TYPE = "CONTENT_SUB_TYPE";
	static final String CONTENT_SUBTYPE = "CONTENT_SUBTYPE";
	static final String MIME_TYPE = "MIME_TYPE";
	static final String META_MODEL_ID = "META_MODEL_ID";
	static final String LEGACY_MODEL_ID = "LEGACY_MODEL_ID";
	static final String MODEL_ID = "MODEL_ID";

	// FIELD / content / link attributes
	static final String ID = "ID";
	static final String FILE = "FILE";
	static final String RESOURCEFORK = "RESOURCEFORK";
	static final String PREVIEW = "PREVIEW";
	static final String TYPE = "TYPE";
	static final String LOCALE = "LOCALE";
	static final String SOURCE = "SOURCE";
	static final String DESTINATION = "DESTINATION";
	static final String LINK_TYPE = "LINK_TYPE";
	static final String FOLLOW_LATEST = "FOLLOW_LATEST";
	static final String SEQ_NUM = "SEQ_NUM";

	// RENDITION TYPE values
	static final String RENDITION_THUMBNAIL = "THUMBNAIL";
	static final String RENDITION_PREVIEW = "PREVIEW";
	static final String RENDITION_PDF = "PDFRENDITION";
	static final String RENDITION_PROXY = "PROXY";
	static final String RENDITION_TEXT = "TEXT";

	/** The notation of a file whose mime type is not given. */
	static final String UNSPECIFIED = "unspecified";

	static final String ERROR_IO = "message.error.xml.asset.xml-io-error";
	static final String ERROR_PARSE = "message.error.xml.asset.xml-parse-error";
	static final String ERROR_UNSUPPORTED_PARSER = "message.error.xml.asset.unsupported-parser";
	static final String ERROR_UNKNOWN_FIELD = "message.error.xml.asset.unknown-metadata-field";
	static final String ERROR_UNKNOWN_ENTITY = "message.error.xml.asset.unknown-entity";

	private AssetXmlConstants()
	{
	}
}
