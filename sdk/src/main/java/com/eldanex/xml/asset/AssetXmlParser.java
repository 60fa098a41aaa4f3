package com.eldanex.xml.asset;

import static com.eldanex.xml.asset.AssetXmlConstants.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.services.MetadataServices;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;

/**
 * Reads an asset XML file (TEAMS_ASSET_FILE, see Tasset.dtd) into the assets it describes: per ASSET
 * its metadata (UOIS columns as attributes, other tables as UOIS child elements, one element per row,
 * or FIELD elements naming a field by id), its content (MASTER, OBJECT and RENDITION elements naming
 * the files through unparsed entities declared in the DOCTYPE), and the LINKS between the assets.
 * <p>
 * Table columns are turned into metadata fields through the field definitions of the server (read
 * once per file, only when a file holds table columns other than the asset's own UOIS columns).
 */
public class AssetXmlParser
{
	private static final Log log = LogFactory.getLog(AssetXmlParser.class);

	private static final Pattern PROCESSING_INSTRUCTION = Pattern.compile("<\\?.*?\\?>", Pattern.DOTALL);
	private static final Pattern DECLARED_ENCODING = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([A-Za-z0-9._\\-]+)[\"']");

	private AssetXmlParser()
	{
	}

	/**
	 * Parses the file into import assets, each known by its local reference id (the ASSET's UOI_ID,
	 * else its master file's entity name, else "ASSET_n" by position).
	 *
	 * @param stripXmlProcessingInstructions read the file leniently: drop every processing
	 *            instruction (the XML declaration included, wherever it stands) before parsing
	 */
	public static List<ImportAsset> parseAssetXmlForImport(File xmlFile, boolean stripXmlProcessingInstructions,
			SecuritySession session) throws BaseTeamsException
	{
		return parseAssetXmlForImport(xmlFile, stripXmlProcessingInstructions, null, session);
	}

	/**
	 * As {@link #parseAssetXmlForImport(File, boolean, SecuritySession)}; assets that name neither a
	 * model (META_MODEL_ID) nor a legacy model get the given model id (when it is not null).
	 */
	public static List<ImportAsset> parseAssetXmlForImport(File xmlFile, boolean stripXmlProcessingInstructions,
			TeamsIdentifier metadataModelId, SecuritySession session) throws BaseTeamsException
	{
		return parse(xmlFile, stripXmlProcessingInstructions, metadataModelId, new FieldDictionary(session, null));
	}

	/**
	 * The assets of the file (without their import wrappers).
	 */
	public static List<Asset> parseAssetXml(File xmlFile, boolean stripXmlProcessingInstructions, SecuritySession session)
			throws BaseTeamsException
	{
		List<ImportAsset> importAssets = parseAssetXmlForImport(xmlFile, stripXmlProcessingInstructions, session);
		List<Asset> assets = new ArrayList<Asset>(importAssets.size());
		for (ImportAsset importAsset : importAssets)
		{
			assets.add(importAsset.getAsset());
		}
		return assets;
	}

	/**
	 * Parses with the given field definitions instead of the server's (table columns are looked up
	 * among them).
	 */
	static List<ImportAsset> parseAssetXmlForImport(File xmlFile, boolean stripXmlProcessingInstructions,
			TeamsIdentifier metadataModelId, MetadataField[] knownFields) throws BaseTeamsException
	{
		return parse(xmlFile, stripXmlProcessingInstructions, metadataModelId, new FieldDictionary(null, knownFields));
	}

	private static List<ImportAsset> parse(File xmlFile, boolean strip, TeamsIdentifier defaultModelId,
			FieldDictionary fields) throws BaseTeamsException
	{
		log.trace(">>parse()");
		if (xmlFile == null || !xmlFile.isFile())
		{
			throw new BaseTeamsException(ERROR_IO, "Asset XML file not found: " + (xmlFile == null ? null : xmlFile.getAbsolutePath()));
		}
		LegacyDtdHandler dtdHandler = new LegacyDtdHandler();
		XmlNode root = readTree(xmlFile, strip, dtdHandler);
		if (!ROOT.equals(root.name))
		{
			throw new BaseTeamsException(ERROR_PARSE, "Not an asset XML file (root element " + root.name + "): " + xmlFile.getAbsolutePath());
		}
		EntityFiles entities = new EntityFiles(dtdHandler, xmlFile.getAbsoluteFile().getParentFile());

		List<ImportAsset> result = new ArrayList<ImportAsset>();
		Map<String, Asset> byReference = new HashMap<String, Asset>();
		int position = 0;
		for (XmlNode assetsNode : root.children(ASSETS))
		{
			for (XmlNode assetNode : assetsNode.children(ASSET))
			{
				ImportAsset importAsset = readAsset(assetNode, position++, entities, fields, defaultModelId);
				if (byReference.put(importAsset.getLocalReferenceId(), importAsset.getAsset()) != null)
				{
					throw new BaseTeamsException(ERROR_PARSE, "Two assets with the local reference "
							+ importAsset.getLocalReferenceId() + " in " + xmlFile.getAbsolutePath());
				}
				result.add(importAsset);
			}
		}
		for (XmlNode linksNode : root.children(LINKS))
		{
			for (XmlNode linkNode : linksNode.children(LINK))
			{
				addLink(linkNode, byReference);
			}
		}
		if (log.isDebugEnabled())
		{
			log.debug("Parsed " + result.size() + " assets from " + xmlFile.getAbsolutePath());
		}
		log.trace("<<parse()");
		return result;
	}

	private static ImportAsset readAsset(XmlNode assetNode, int position, EntityFiles entities, FieldDictionary fields,
			TeamsIdentifier defaultModelId) throws BaseTeamsException
	{
		Asset asset = new Asset();
		String masterEntity = null;
		for (XmlNode contentNode : assetNode.children(CONTENT))
		{
			masterEntity = readContent(contentNode, asset, entities, null);
		}

		String reference = assetNode.attr(UOI_ID);
		if (reference == null)
		{
			reference = masterEntity != null ? masterEntity : "ASSET_" + position;
		}
		ImportAsset importAsset = new ImportAsset(reference, asset);
		// proxy and text renditions belong to the import asset, not to the asset's renditions
		for (XmlNode contentNode : assetNode.children(CONTENT))
		{
			readContent(contentNode, null, entities, importAsset);
		}

		String templateId = assetNode.attr(PROPERTY_TEMPLATE_ID);
		if (templateId != null)
		{
			importAsset.setMetadataProfileId(new AssetIdentifier(templateId));
		}
		String policyIds = assetNode.attr(SECURITY_POLICY_IDS);
		if (policyIds != null)
		{
			for (String policyId : policyIds.split("[,\\s]+"))
			{
				if (policyId.length() > 0)
				{
					asset.addSecurityPolicy(new SecurityPolicy(new TeamsNumberIdentifier(Long.valueOf(policyId))));
				}
			}
		}

		MetadataCollection metadata = new MetadataCollection();
		for (XmlNode metadataNode : assetNode.children(METADATA))
		{
			for (XmlNode node : metadataNode.children)
			{
				if (UOIS.equals(node.name))
				{
					readUois(node, asset, metadata, fields);
				}
				else if (FIELD.equals(node.name))
				{
					readField(node, metadata);
				}
				else
				{
					log.warn("Ignoring element " + node.name + " in METADATA of asset " + reference);
				}
			}
		}
		if (!metadata.isEmpty())
		{
			asset.setMetadata(metadata);
		}
		if (asset.getLegacyModelId() == null)
		{
			// 0: no legacy model given (the import then uses the model id or the default model)
			asset.setLegacyModelId(0);
		}
		if (asset.getMetadataModelId() == null && asset.getLegacyModelId() == 0 && defaultModelId != null)
		{
			asset.setMetadataModelId(defaultModelId);
		}
		return importAsset;
	}

	/**
	 * Reads a CONTENT element onto the asset (asset not null) or its proxy and text files onto the
	 * import asset; returns the master file's entity name.
	 */
	private static String readContent(XmlNode contentNode, Asset asset, EntityFiles entities, ImportAsset importAsset)
			throws BaseTeamsException
	{
		String masterEntity = null;
		for (XmlNode master : contentNode.children(MASTER))
		{
			masterEntity = master.attr(FILE);
			if (asset != null)
			{
				AssetContentInfo contentInfo = asset.getAssetContentInfo() == null ? new AssetContentInfo() : asset.getAssetContentInfo();
				asset.setAssetContentInfo(contentInfo);
				if (masterEntity != null)
				{
					contentInfo.setMasterContent(entities.contentInfo(masterEntity));
				}
				String resourceFork = master.attr(RESOURCEFORK);
				if (resourceFork != null)
				{
					renditions(asset).setMacResourceContent(entities.contentInfo(resourceFork));
				}
			}
			for (XmlNode child : master.children)
			{
				String entity = child.attr(FILE);
				if (entity == null)
				{
					throw new BaseTeamsException(ERROR_PARSE, child.name + " without FILE in the content of " + masterEntity);
				}
				if (OBJECT.equals(child.name) && asset != null)
				{
					if ("Y".equalsIgnoreCase(child.attr(PREVIEW)))
					{
						renditions(asset).setPreviewContent(entities.contentInfo(entity));
					}
					else
					{
						asset.getAssetContentInfo().addSupportingContent(entities.contentInfo(entity));
					}
				}
				else if (RENDITION.equals(child.name))
				{
					readRendition(child.attr(TYPE), entity, asset, entities, importAsset);
				}
			}
		}
		return masterEntity;
	}

	private static void readRendition(String type, String entity, Asset asset, EntityFiles entities, ImportAsset importAsset)
			throws BaseTeamsException
	{
		String kind = type == null ? "" : type.toUpperCase(Locale.ENGLISH);
		if (importAsset != null)
		{
			if (RENDITION_PROXY.equals(kind))
			{
				importAsset.setProxyContentFilePath(entities.path(entity));
				importAsset.setProxyContentMimeType(entities.mimeType(entity));
			}
			else if (RENDITION_TEXT.equals(kind))
			{
				importAsset.setTextContentFilePath(entities.path(entity));
			}
			return;
		}
		if (RENDITION_THUMBNAIL.equals(kind))
		{
			renditions(asset).setThumbnailContent(entities.contentInfo(entity));
		}
		else if (RENDITION_PREVIEW.equals(kind))
		{
			renditions(asset).setPreviewContent(entities.contentInfo(entity));
		}
		else if (RENDITION_PDF.equals(kind))
		{
			renditions(asset).setPdfPreviewContent(entities.contentInfo(entity));
		}
		else if (!RENDITION_PROXY.equals(kind) && !RENDITION_TEXT.equals(kind))
		{
			throw new BaseTeamsException(ERROR_PARSE, "Unknown RENDITION TYPE " + type + " for file " + entity);
		}
	}

	private static RenditionContentInfo renditions(Asset asset)
	{
		if (asset.getRenditionContent() == null)
		{
			asset.setRenditionContent(new RenditionContentInfo());
		}
		return asset.getRenditionContent();
	}

	/**
	 * UOIS attributes: the asset's own columns go to the asset, the others (and the columns of the
	 * table rows inside) become metadata fields.
	 */
	private static void readUois(XmlNode uois, Asset asset, MetadataCollection metadata, FieldDictionary fields)
			throws BaseTeamsException
	{
		for (Map.Entry<String, String> column : uois.attributes.entrySet())
		{
			String name = column.getKey();
			String value = column.getValue();
			if (NAME.equals(name))
			{
				asset.setName(value);
			}
			else if (CONTENT_TYPE.equals(name))
			{
				asset.setContentType(value);
			}
			else if (CONTENT_SUB_TYPE.equals(name) || CONTENT_SUBTYPE.equals(name))
			{
				asset.setContentSubType(value);
			}
			else if (MIME_TYPE.equals(name))
			{
				asset.setMimeType(value);
			}
			else if (META_MODEL_ID.equals(name))
			{
				asset.setMetadataModelId(new TeamsIdentifier(value));
			}
			else if (LEGACY_MODEL_ID.equals(name) || MODEL_ID.equals(name))
			{
				asset.setLegacyModelId(Integer.valueOf(value.trim()));
				continue;
			}
			MetadataField definition = fields.find(UOIS, name);
			if (definition != null)
			{
				MetadataField field = newField(definition, false);
				field.setValue(value);
				metadata.addMetadataElement(field);
			}
			else if (!isAssetColumn(name))
			{
				log.debug("UOIS column " + name + " is not a metadata field; ignored");
			}
		}

		// rows of the other tables: the same table twice or a tabular column gives table fields
		Map<String, List<XmlNode>> rowsByTable = new LinkedHashMap<String, List<XmlNode>>();
		for (XmlNode row : uois.children)
		{
			List<XmlNode> rows = rowsByTable.get(row.name);
			if (rows == null)
			{
				rows = new ArrayList<XmlNode>();
				rowsByTable.put(row.name, rows);
			}
			rows.add(row);
		}
		for (Map.Entry<String, List<XmlNode>> table : rowsByTable.entrySet())
		{
			readTableRows(table.getKey(), table.getValue(), metadata, fields);
		}
	}

	private static void readTableRows(String table, List<XmlNode> rows, MetadataCollection metadata, FieldDictionary fields)
			throws BaseTeamsException
	{
		Map<String, MetadataField> columns = new LinkedHashMap<String, MetadataField>();
		for (int r = 0; r < rows.size(); r++)
		{
			XmlNode row = rows.get(r);
			if (!row.children.isEmpty())
			{
				log.debug("Ignoring the " + row.children.size() + " locale rows inside table " + table);
			}
			for (Map.Entry<String, String> column : row.attributes.entrySet())
			{
				MetadataField field = columns.get(column.getKey());
				if (field == null)
				{
					MetadataField definition = fields.find(table, column.getKey());
					if (definition == null)
					{
						throw new BaseTeamsException(ERROR_UNKNOWN_FIELD, "No metadata field for table " + table
								+ " column " + column.getKey());
					}
					field = newField(definition, rows.size() > 1 || definition.isTabular());
					if (field instanceof MetadataTableField)
					{
						// rows before the first one that names the column have no value in it
						for (int i = 0; i < r; i++)
						{
							((MetadataTableField) field).addValue((Object) null);
						}
					}
					columns.put(column.getKey(), field);
					metadata.addMetadataElement(field);
				}
				if (field instanceof MetadataTableField)
				{
					((MetadataTableField) field).addValue((Object) column.getValue());
				}
				else
				{
					field.setValue(column.getValue());
				}
			}
			// a column missing from this row gets an empty row value, keeping the rows aligned
			for (Map.Entry<String, MetadataField> column : columns.entrySet())
			{
				if (column.getValue() instanceof MetadataTableField && !row.attributes.containsKey(column.getKey()))
				{
					((MetadataTableField) column.getValue()).addValue((Object) null);
				}
			}
		}
	}

	/** A FIELD element: ID attribute, value as text, or one VALUE element per row for a table field. */
	private static void readField(XmlNode node, MetadataCollection metadata) throws BaseTeamsException
	{
		String id = node.attr(ID);
		if (id == null)
		{
			throw new BaseTeamsException(ERROR_PARSE, "FIELD without ID");
		}
		List<XmlNode> values = node.children(VALUE);
		if (values.isEmpty())
		{
			MetadataField field = new MetadataField(new TeamsIdentifier(id));
			field.setValue(node.text());
			metadata.addMetadataElement(field);
		}
		else
		{
			MetadataTableField field = new MetadataTableField(new TeamsIdentifier(id));
			for (XmlNode value : values)
			{
				field.addValue((Object) value.text());
			}
			metadata.addMetadataElement(field);
		}
	}

	private static MetadataField newField(MetadataField definition, boolean tabular)
	{
		MetadataField field = tabular ? new MetadataTableField(definition.getId(), definition.getName())
				: new MetadataField(definition.getId(), definition.getName());
		field.setTableName(definition.getTableName());
		field.setColumnName(definition.getColumnName());
		field.setDataType(definition.getDataType());
		return field;
	}

	private static boolean isAssetColumn(String column)
	{
		return NAME.equals(column) || CONTENT_TYPE.equals(column) || CONTENT_SUB_TYPE.equals(column)
				|| CONTENT_SUBTYPE.equals(column) || MIME_TYPE.equals(column) || META_MODEL_ID.equals(column)
				|| UOI_ID.equals(column);
	}

	/**
	 * A LINK joins two local references (or ids of assets outside the file): it goes to the
	 * collection of its source asset when that is in the file, else to its destination's.
	 */
	private static void addLink(XmlNode linkNode, Map<String, Asset> byReference) throws BaseTeamsException
	{
		String source = linkNode.attr(SOURCE);
		String destination = linkNode.attr(DESTINATION);
		String type = linkNode.attr(LINK_TYPE);
		if (source == null || destination == null || type == null)
		{
			throw new BaseTeamsException(ERROR_PARSE, "LINK needs SOURCE, DESTINATION and LINK_TYPE");
		}
		Link link = new Link(new TeamsIdentifier(source), new TeamsIdentifier(destination), new TeamsIdentifier(type));
		link.setFollowLatestVersionOfDestination("Y".equalsIgnoreCase(linkNode.attr(FOLLOW_LATEST)));
		if (linkNode.attr(SEQ_NUM) != null)
		{
			link.setSequence(Integer.parseInt(linkNode.attr(SEQ_NUM).trim()));
		}
		String owner = byReference.containsKey(source) ? source : destination;
		Asset asset = byReference.get(owner);
		if (asset == null)
		{
			throw new BaseTeamsException(ERROR_PARSE, "LINK from " + source + " to " + destination
					+ " touches no asset of the file");
		}
		if (asset.getLinks() == null)
		{
			asset.setLinks(new LinkCollection(new TeamsIdentifier(owner)));
		}
		asset.getLinks().addLink(link);
	}

	// ---------------------------------------------------------------- reading the file

	private static XmlNode readTree(File xmlFile, boolean strip, LegacyDtdHandler dtdHandler) throws BaseTeamsException
	{
		TreeBuilder builder = new TreeBuilder();
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			factory.setValidating(false);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			try
			{
				// system ids as written, so that relative file names stay relative
				reader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
				dtdHandler.setExpectResolvedPaths(false);
			}
			catch (SAXNotRecognizedException e)
			{
				throw new BaseTeamsException(ERROR_UNSUPPORTED_PARSER, "The XML parser cannot keep DTD system ids unresolved", e);
			}
			catch (SAXNotSupportedException e)
			{
				throw new BaseTeamsException(ERROR_UNSUPPORTED_PARSER, "The XML parser cannot keep DTD system ids unresolved", e);
			}
			// Tasset.dtd and other external entities are not read
			reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			reader.setDTDHandler(dtdHandler);
			reader.setContentHandler(builder);
			reader.setErrorHandler(builder);

			InputSource source;
			if (strip)
			{
				source = new InputSource(new StringReader(readWithoutProcessingInstructions(xmlFile)));
			}
			else
			{
				source = new InputSource(xmlFile.toURI().toString());
			}
			source.setSystemId(xmlFile.toURI().toString());
			reader.parse(source);
		}
		catch (IOException e)
		{
			throw new BaseTeamsException(ERROR_IO, "Unable to read asset XML file " + xmlFile.getAbsolutePath() + ": " + e, e);
		}
		catch (SAXException e)
		{
			throw new BaseTeamsException(ERROR_PARSE, "Unable to parse asset XML file " + xmlFile.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		catch (ParserConfigurationException e)
		{
			throw new BaseTeamsException(ERROR_UNSUPPORTED_PARSER, "No XML parser: " + e, e);
		}
		if (builder.root == null)
		{
			throw new BaseTeamsException(ERROR_PARSE, "Empty asset XML file " + xmlFile.getAbsolutePath());
		}
		return builder.root;
	}

	/**
	 * The file's text without its processing instructions. The charset is the one of a byte order
	 * mark, else the one the XML declaration names, else UTF-8.
	 */
	static String readWithoutProcessingInstructions(File xmlFile) throws IOException
	{
		byte[] bytes;
		InputStream in = new FileInputStream(xmlFile);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(16, xmlFile.length()));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
			bytes = out.toByteArray();
		}
		finally
		{
			in.close();
		}
		String charset = "UTF-8";
		int skip = 0;
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF)
		{
			skip = 3;
		}
		else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF)
		{
			charset = "UTF-16BE";
			skip = 2;
		}
		else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE)
		{
			charset = "UTF-16LE";
			skip = 2;
		}
		else
		{
			Matcher declared = DECLARED_ENCODING.matcher(new String(bytes, 0, Math.min(bytes.length, 200), "ISO-8859-1"));
			if (declared.find() && Charset.isSupported(declared.group(1)))
			{
				charset = declared.group(1);
			}
		}
		String text = new String(bytes, skip, bytes.length - skip, charset);
		return PROCESSING_INSTRUCTION.matcher(text).replaceAll("");
	}

	/** The files of the unparsed entities, relative ones resolved against the XML file's folder when found there. */
	private static class EntityFiles
	{
		private final LegacyDtdHandler dtdHandler;
		private final File xmlFolder;

		EntityFiles(LegacyDtdHandler dtdHandler, File xmlFolder)
		{
			this.dtdHandler = dtdHandler;
			this.xmlFolder = xmlFolder;
		}

		String path(String entity) throws BaseTeamsException
		{
			File file = dtdHandler.getUnparsedEntities().get(entity);
			if (file == null)
			{
				throw new BaseTeamsException(ERROR_UNKNOWN_ENTITY, "File entity " + entity + " is not declared");
			}
			if (!file.isAbsolute() && xmlFolder != null && new File(xmlFolder, file.getPath()).exists())
			{
				return new File(xmlFolder, file.getPath()).getAbsolutePath();
			}
			return file.getPath();
		}

		String mimeType(String entity)
		{
			String notation = dtdHandler.getUnparsedEntityNotations().get(entity);
			return notation == null || UNSPECIFIED.equals(notation) ? null : notation;
		}

		ContentInfo contentInfo(String entity) throws BaseTeamsException
		{
			ContentInfo info = new ContentInfo();
			info.setContentPath(path(entity));
			info.setMimeType(mimeType(entity));
			return info;
		}
	}

	/** The metadata fields by table and column; the server's are read on first use. */
	private static class FieldDictionary
	{
		private final SecuritySession session;
		private MetadataField[] fields;
		private Map<String, MetadataField> byColumn;

		FieldDictionary(SecuritySession session, MetadataField[] fields)
		{
			this.session = session;
			this.fields = fields;
		}

		MetadataField find(String table, String column) throws BaseTeamsException
		{
			if (byColumn == null)
			{
				if (fields == null)
				{
					fields = session == null ? new MetadataField[0] : MetadataServices.getInstance().retrieveAllFields(session);
				}
				byColumn = new HashMap<String, MetadataField>();
				for (MetadataField field : fields)
				{
					if (field.getTableName() != null && field.getColumnName() != null)
					{
						byColumn.put(key(field.getTableName(), field.getColumnName()), field);
					}
				}
			}
			return byColumn.get(key(table, column));
		}

		private static String key(String table, String column)
		{
			return table.toUpperCase(Locale.ENGLISH) + "." + column.toUpperCase(Locale.ENGLISH);
		}
	}

	/** An element of the file: name, attributes in order, text and child elements. */
	private static class XmlNode
	{
		final String name;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<XmlNode> children = new ArrayList<XmlNode>();
		final StringBuilder text = new StringBuilder();

		XmlNode(String name)
		{
			this.name = name;
		}

		String attr(String attribute)
		{
			return attributes.get(attribute);
		}

		String text()
		{
			return text.toString();
		}

		List<XmlNode> children(String childName)
		{
			List<XmlNode> named = new ArrayList<XmlNode>();
			for (XmlNode child : children)
			{
				if (childName.equals(child.name))
				{
					named.add(child);
				}
			}
			return named;
		}
	}

	/** Builds the element tree; parse errors (also recoverable ones) fail the parse. */
	private static class TreeBuilder extends DefaultHandler
	{
		XmlNode root;
		private final List<XmlNode> open = new ArrayList<XmlNode>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
		{
			XmlNode node = new XmlNode(qName);
			for (int i = 0; i < attributes.getLength(); i++)
			{
				node.attributes.put(attributes.getQName(i), attributes.getValue(i));
			}
			if (open.isEmpty())
			{
				root = node;
			}
			else
			{
				open.get(open.size() - 1).children.add(node);
			}
			open.add(node);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
		{
			open.remove(open.size() - 1);
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			if (!open.isEmpty())
			{
				open.get(open.size() - 1).text.append(ch, start, length);
			}
		}

		@Override
		public void error(SAXParseException e) throws SAXException
		{
			throw e;
		}
	}
}
