/*
 * Serialises assets into the asset XML format that AssetXmlParser reads back. Each asset is first
 * wrapped in an AssetEntry that fixes which content files belong to it. The Entities registry then
 * gives every file of an entry with a master an entity name, because the DOCTYPE that declares
 * them must precede the body. The body is written in the order assets, links, hierarchy. The only
 * state shared between the steps is that registry, and the body looks file names up in it.
 */
package com.eldanex.xml.asset;

import static com.eldanex.xml.asset.AssetXmlConstants.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.links.Link;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecurityPolicy;

/**
 * Writes assets to an asset XML file (TEAMS_ASSET_FILE, the format {@link AssetXmlParser} reads):
 * per asset its UOIS columns and metadata (fields with a table and column by table, others as FIELD
 * elements), its content files as unparsed entities declared in the DOCTYPE, then the links and the
 * folder hierarchy. Content file names under the XML file's folder are written relative to it.
 */
public class AssetXmlWriter
{
	private static final Log log = LogFactory.getLog(AssetXmlWriter.class);

	private static final String INDENT = "  ";

	private AssetXmlWriter()
	{
	}

	/**
	 * Writes the assets (content files named by their content infos) and the links between them.
	 *
	 * @param outputMode METADATA writes no CONTENT, CONTENT no METADATA, BOTH both
	 */
	public static void writeAssetXmlForExport(List<Asset> assetList, List<Link> linkList,
			ExportConstants.EXPORT_OUTPUT_MODE outputMode, File xmlFile, String comment) throws BaseTeamsException
	{
		// Only the asset's own content infos supply files here, and no folder hierarchy is passed
		// on to write.
		List<AssetEntry> entries = new ArrayList<AssetEntry>();
		for (Asset asset : assetList)
		{
			entries.add(AssetEntry.fromAsset(asset));
		}
		write(entries, linkList, null, xmlFile, comment, outputMode);
	}

	/**
	 * Writes the exported assets (the files the export produced where it recorded them, else those
	 * of the content infos, as far as the export element includes them), the links and the folder
	 * hierarchy. An asset listed several times (once per export element) is written once with the
	 * files of all its entries; entries without asset data are left out.
	 */
	public static void writeAssetXmlForExport(List<ExportAsset> exportAssetList, List<Link> linkList,
			List<ContainerNode> containerNodes, File xmlFile, String comment, ExportConstants.EXPORT_OUTPUT_MODE outputMode)
			throws BaseTeamsException
	{
		// Keyed by asset id so that repeated export entries for one asset collapse into the first
		// entry seen. Entries without an id are never merged, so each of them is written as a
		// separate ASSET.
		Map<String, AssetEntry> byId = new LinkedHashMap<String, AssetEntry>();
		List<AssetEntry> entries = new ArrayList<AssetEntry>();
		for (ExportAsset exportAsset : exportAssetList)
		{
			if (exportAsset.getAsset() == null)
			{
				log.info("Omitting asset id [" + exportAsset.getAssetId() + "] from XML descriptor as asset data was not loaded.");
				continue;
			}
			AssetEntry entry = AssetEntry.fromExportAsset(exportAsset);
			String id = exportAsset.getAssetId() != null ? exportAsset.getAssetId().asString() : null;
			AssetEntry present = id == null ? null : byId.get(id);
			if (present == null)
			{
				if (id != null)
				{
					byId.put(id, entry);
				}
				entries.add(entry);
			}
			else
			{
				// The first entry stays in the output order and only takes the files it lacks from
				// later entries of the same asset.
				present.mergeFiles(entry);
			}
		}
		write(entries, linkList, containerNodes, xmlFile, comment, outputMode);
	}

	private static void write(List<AssetEntry> entries, List<Link> links, List<ContainerNode> containerNodes, File xmlFile,
			String comment, ExportConstants.EXPORT_OUTPUT_MODE outputMode) throws BaseTeamsException
	{
		log.trace(">>write()");
		// A null output mode differs from both METADATA and CONTENT, so it writes metadata and
		// content alike.
		boolean writeContent = outputMode != ExportConstants.EXPORT_OUTPUT_MODE.METADATA;
		boolean writeMetadata = outputMode != ExportConstants.EXPORT_OUTPUT_MODE.CONTENT;
		File folder = xmlFile.getAbsoluteFile().getParentFile();

		// entity declarations first: they go into the DOCTYPE
		Entities entities = new Entities(folder);
		// No files are declared in METADATA mode, so the DOCTYPE then has no internal subset.
		if (writeContent)
		{
			for (AssetEntry entry : entries)
			{
				entry.declareFiles(entities);
			}
		}

		try
		{
			Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xmlFile), "UTF-8"));
			try
			{
				out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				out.write("<!DOCTYPE " + ROOT + " PUBLIC \"" + PUBLIC_ID + "\" \"" + DTD_SYSTEM_ID + "\"");
				// The internal subset is omitted when nothing was declared, which keeps the
				// DOCTYPE a plain public declaration.
				if (!entities.isEmpty())
				{
					out.write(" [\n");
					entities.writeDeclarations(out);
					out.write("]");
				}
				out.write(">\n");
				if (comment != null)
				{
					// "--" is not allowed inside an XML comment, and a trailing "-" would run into
					// the closing "-->". The first replace puts a space after each hyphen that is
					// followed by another, and the second pads a final hyphen, so "a--b-" becomes
					// "a- -b- ".
					out.write("<!-- " + comment.replaceAll("-(?=-)", "- ").replaceAll("-$", "- ") + " -->\n");
				}
				out.write("<" + ROOT + ">\n");
				out.write(INDENT + "<" + ASSETS + ">\n");
				for (AssetEntry entry : entries)
				{
					writeAsset(out, entry, entities, writeMetadata, writeContent);
				}
				out.write(INDENT + "</" + ASSETS + ">\n");
				writeLinks(out, links);
				writeHierarchy(out, containerNodes);
				out.write("</" + ROOT + ">\n");
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			throw new BaseTeamsException(ERROR_IO, "Unable to write asset XML file " + xmlFile.getAbsolutePath() + ": " + e, e);
		}
		if (log.isDebugEnabled())
		{
			log.debug("Wrote " + entries.size() + " assets to " + xmlFile.getAbsolutePath());
		}
		log.trace("<<write()");
	}

	private static void writeAsset(Writer out, AssetEntry entry, Entities entities, boolean writeMetadata, boolean writeContent)
			throws IOException
	{
		Asset asset = entry.asset;
		String in = INDENT + INDENT;
		out.write(in + "<" + ASSET);
		// UOI_ID is what the parser uses as the local reference that LINK elements point to.
		if (asset.getAssetId() != null)
		{
			attribute(out, UOI_ID, asset.getAssetId().asString());
		}
		SecurityPolicy[] policies = asset.getSecurityPolicies();
		if (writeMetadata && policies != null && policies.length > 0)
		{
			StringBuilder ids = new StringBuilder();
			for (SecurityPolicy policy : policies)
			{
				if (policy != null && policy.getId() != null)
				{
					// Policies with a null id are skipped, so the comma-joined list stays free of
					// empty items (for example "3,7"). The parser splits it again on commas and
					// whitespace.
					ids.append(ids.length() > 0 ? "," : "").append(policy.getId().asString());
				}
			}
			attribute(out, SECURITY_POLICY_IDS, ids.toString());
		}
		out.write(">\n");
		if (writeMetadata)
		{
			writeMetadata(out, asset, in + INDENT);
		}
		// Content is written only when there is a master, which matches declareFiles. The files of
		// a masterless entry were never declared, so they would have no entity names.
		if (writeContent && entry.master != null)
		{
			writeContent(out, entry, entities, in + INDENT);
		}
		out.write(in + "</" + ASSET + ">\n");
	}

	private static void writeMetadata(Writer out, Asset asset, String in) throws IOException
	{
		Map<String, String> uois = new LinkedHashMap<String, String>();
		putIfValue(uois, NAME, asset.getName());
		putIfValue(uois, CONTENT_TYPE, asset.getContentType());
		putIfValue(uois, CONTENT_SUB_TYPE, asset.getContentSubType());
		putIfValue(uois, MIME_TYPE, asset.getMimeType());
		if (asset.getMetadataModelId() != null)
		{
			putIfValue(uois, META_MODEL_ID, asset.getMetadataModelId().asString());
		}
		// A legacy model of 0 is what the parser stores when none is given, so it is left out and
		// the value survives a round trip.
		if (asset.getLegacyModelId() != null && asset.getLegacyModelId().intValue() != 0)
		{
			putIfValue(uois, LEGACY_MODEL_ID, asset.getLegacyModelId().toString());
		}

		// table name -> rows (column -> value)
		Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
		// Fields without both a table and a column cannot be placed in a table element, so they go
		// out as FIELD elements keyed by id. Fields that also lack an id are dropped.
		List<MetadataField> byId = new ArrayList<MetadataField>();
		MetadataCollection metadata = asset.getMetadata();
		MetadataField[] fields = metadata == null ? new MetadataField[0] : metadata.getAllMetadataFields();
		for (MetadataField field : fields)
		{
			String table = field.getTableName();
			String column = field.getColumnName();
			if (table == null || column == null)
			{
				if (field.getId() != null)
				{
					byId.add(field);
				}
				continue;
			}
			// Each value of a tabular field goes to the row with the same index. A null value adds
			// no attribute, but row() still creates that row. For example, values a, null, c give
			// three rows, and the second has no such column. The parser fills that gap with null.
			if (field.isTabular())
			{
				MetadataValue[] values = ((MetadataTableField) field).getValues();
				for (int row = 0; values != null && row < values.length; row++)
				{
					putIfValue(row(tables, table, row), column, text(values[row]));
				}
			}
			else if (UOIS.equalsIgnoreCase(table))
			{
				// the asset's own columns above take precedence over a field on the same column
				if (!uois.containsKey(column))
				{
					putIfValue(uois, column, text(field.getValue()));
				}
			}
			else
			{
				// A non-tabular field of any table other than UOIS shares that table's first row
				// with the table's other single-valued fields.
				putIfValue(row(tables, table, 0), column, text(field.getValue()));
			}
		}

		out.write(in + "<" + METADATA + ">\n");
		out.write(in + INDENT + "<" + UOIS);
		for (Map.Entry<String, String> column : uois.entrySet())
		{
			attribute(out, column.getKey(), column.getValue());
		}
		out.write(">\n");
		// Tables and rows come out in first-seen order, nested inside UOIS, which is where the
		// parser expects other tables' rows. A row with no values is still written as an empty
		// element, so the row count is kept.
		for (Map.Entry<String, List<Map<String, String>>> table : tables.entrySet())
		{
			for (Map<String, String> row : table.getValue())
			{
				out.write(in + INDENT + INDENT + "<" + table.getKey());
				for (Map.Entry<String, String> column : row.entrySet())
				{
					attribute(out, column.getKey(), column.getValue());
				}
				out.write("/>\n");
			}
		}
		out.write(in + INDENT + "</" + UOIS + ">\n");
		for (MetadataField field : byId)
		{
			out.write(in + INDENT + "<" + FIELD);
			attribute(out, ID, field.getId().asString());
			out.write(">");
			if (field.isTabular())
			{
				MetadataValue[] values = ((MetadataTableField) field).getValues();
				for (int row = 0; values != null && row < values.length; row++)
				{
					String value = text(values[row]);
					// A null row value becomes an empty VALUE element rather than being skipped,
					// so the positions of the following rows do not shift.
					out.write("<" + VALUE + ">" + escape(value == null ? "" : value, false) + "</" + VALUE + ">");
				}
			}
			else
			{
				String value = text(field.getValue());
				out.write(escape(value == null ? "" : value, false));
			}
			out.write("</" + FIELD + ">\n");
		}
		out.write(in + "</" + METADATA + ">\n");
	}

	private static Map<String, String> row(Map<String, List<Map<String, String>>> tables, String table, int row)
	{
		// Pads the table with empty rows up to the requested index. Asking for row 2 of an absent
		// table creates rows 0, 1 and 2 and returns the last one.
		List<Map<String, String>> rows = tables.get(table);
		if (rows == null)
		{
			rows = new ArrayList<Map<String, String>>();
			tables.put(table, rows);
		}
		while (rows.size() <= row)
		{
			rows.add(new LinkedHashMap<String, String>());
		}
		return rows.get(row);
	}

	private static void writeContent(Writer out, AssetEntry entry, Entities entities, String in) throws IOException
	{
		out.write(in + "<" + CONTENT + ">\n");
		out.write(in + INDENT + "<" + MASTER);
		// The entry's master was declared in write() because writeAsset calls this only when the
		// master is not null.
		attribute(out, FILE, entities.nameOf(entry.master));
		if (entry.resourceFork != null)
		{
			attribute(out, RESOURCEFORK, entities.nameOf(entry.resourceFork));
		}
		List<String> children = new ArrayList<String>();
		for (FileRef supporting : entry.supporting)
		{
			children.add("<" + OBJECT + " " + FILE + "=\"" + escape(entities.nameOf(supporting), true) + "\"/>");
		}
		addRendition(children, entities, entry.thumbnail, RENDITION_THUMBNAIL);
		addRendition(children, entities, entry.preview, RENDITION_PREVIEW);
		addRendition(children, entities, entry.pdfPreview, RENDITION_PDF);
		// With no supporting files or renditions the MASTER element closes itself, and its CONTENT
		// wrapper is still written.
		if (children.isEmpty())
		{
			out.write("/>\n");
		}
		else
		{
			out.write(">\n");
			for (String child : children)
			{
				out.write(in + INDENT + INDENT + child + "\n");
			}
			out.write(in + INDENT + "</" + MASTER + ">\n");
		}
		out.write(in + "</" + CONTENT + ">\n");
	}

	private static void addRendition(List<String> children, Entities entities, FileRef file, String type)
	{
		if (file != null)
		{
			// The type is always one of the rendition constants, so it is written without
			// escaping. The parser maps thumbnail, preview and pdf back onto the asset's
			// renditions.
			children.add("<" + RENDITION + " " + FILE + "=\"" + escape(entities.nameOf(file), true) + "\" " + TYPE + "=\"" + type + "\"/>");
		}
	}

	private static void writeLinks(Writer out, List<Link> links) throws IOException
	{
		if (links == null || links.isEmpty())
		{
			return;
		}
		out.write(INDENT + "<" + LINKS + ">\n");
		for (Link link : links)
		{
			// The parser throws on a LINK missing any of these three attributes, so such links are
			// logged and skipped instead.
			if (link.getLinkSourceId() == null || link.getLinkDestinationId() == null || link.getLinkTypeId() == null)
			{
				log.warn("Link " + link + " lacks a source, destination or type; not written");
				continue;
			}
			out.write(INDENT + INDENT + "<" + LINK);
			attribute(out, SOURCE, link.getLinkSourceId().asString());
			attribute(out, LINK_TYPE, link.getLinkTypeId().asString());
			attribute(out, DESTINATION, link.getLinkDestinationId().asString());
			attribute(out, FOLLOW_LATEST, link.isFollowLatestVersionOfDestination() ? "Y" : "N");
			// SEQ_NUM and FOLLOW_LATEST are always written, so the parser sets both explicitly on
			// reading.
			attribute(out, SEQ_NUM, String.valueOf(link.getSequence()));
			out.write("/>\n");
		}
		out.write(INDENT + "</" + LINKS + ">\n");
	}

	private static void writeHierarchy(Writer out, List<ContainerNode> nodes) throws IOException
	{
		if (nodes == null || nodes.isEmpty())
		{
			return;
		}
		out.write(INDENT + "<" + HIERARCHY + ">\n");
		for (ContainerNode node : nodes)
		{
			// Each top-level container starts at two indents, and writeContainerNode adds one
			// indent per nesting level.
			writeContainerNode(out, node, INDENT + INDENT);
		}
		out.write(INDENT + "</" + HIERARCHY + ">\n");
	}

	private static void writeContainerNode(Writer out, ContainerNode node, String in) throws IOException
	{
		out.write(in + "<" + CONTAINER_NODE);
		if (node.getContainerId() != null)
		{
			attribute(out, UOI_ID, node.getContainerId().asString());
		}
		out.write(">\n");
		// The name is element text, so quotes, newlines and tabs stay literal.
		out.write(in + INDENT + "<" + NAME_NODE + ">" + escape(node.getName() == null ? "" : node.getName(), false) + "</" + NAME_NODE + ">\n");
		for (Asset asset : node.getAssets())
		{
			out.write(in + INDENT + "<" + ASSET_NODE);
			if (asset.getAssetId() != null)
			{
				attribute(out, UOI_ID, asset.getAssetId().asString());
			}
			out.write(">" + escape(asset.getName() == null ? "" : asset.getName(), false) + "</" + ASSET_NODE + ">\n");
		}
		for (ContainerNode child : node.getChildContainers())
		{
			// Recursion follows the child containers to any depth, and each child is written after
			// the assets of its parent.
			writeContainerNode(out, child, in + INDENT);
		}
		out.write(in + "</" + CONTAINER_NODE + ">\n");
	}

	private static void putIfValue(Map<String, String> map, String key, String value)
	{
		if (value != null)
		{
			map.put(key, value);
		}
	}

	/** A value as written: dates as MM/dd/yyyy (with HH:mm:ss when not midnight), the rest as their string value. */
	static String text(MetadataValue value)
	{
		if (value == null || value.isNullValue())
		{
			return null;
		}
		Object plain = value.getValue();
		if (plain instanceof Date)
		{
			// The midnight test and the formatter both use the default time zone, so they agree
			// with each other. Milliseconds are ignored: 00:00:00.500 still counts as midnight and
			// gives only MM/dd/yyyy.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date) plain);
			boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
					&& calendar.get(Calendar.SECOND) == 0;
			return new SimpleDateFormat(midnight ? "MM/dd/yyyy" : "MM/dd/yyyy HH:mm:ss").format((Date) plain);
		}
		// Values that are not dates use the value's own string form.
		return value.getStringValue();
	}

	private static void attribute(Writer out, String name, String value) throws IOException
	{
		// Every attribute value goes through escape(value, true), so the value must not be null.
		out.write(" " + name + "=\"" + escape(value, true) + "\"");
	}

	/** Escapes markup characters (and, in attributes, quotes and line breaks); drops characters XML cannot hold. */
	static String escape(String value, boolean attribute)
	{
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				// Values are always quoted with double quotes, so a double quote only needs
				// escaping inside attributes.
				sb.append(attribute ? "&quot;" : "\"");
				break;
			case '\n':
				// An XML parser turns literal newlines and tabs in attribute values into spaces,
				// so there they are written as character references. In element text they are kept
				// as they are.
				sb.append(attribute ? "&#10;" : "\n");
				break;
			case '\r':
				// A literal CR is turned into LF on reading both in text and in attributes, so it
				// is always written as a reference.
				sb.append("&#13;");
				break;
			case '\t':
				sb.append(attribute ? "&#9;" : "\t");
				break;
			default:
				// Control characters below 0x20 other than tab, LF and CR are not allowed in XML
				// 1.0 and are dropped silently.
				if (c >= 0x20 || Character.isSurrogate(c))
				{
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/** A content file to declare: its path and mime type. */
	private static class FileRef
	{
		final String path;
		final String mimeType;

		FileRef(String path, String mimeType)
		{
			this.path = path;
			this.mimeType = mimeType;
		}

		/**
		 * The content path takes precedence over the info's file, and an info with neither gives
		 * no file at all.
		 */
		static FileRef of(ContentInfo info)
		{
			if (info == null)
			{
				return null;
			}
			String path = info.getContentPath();
			if (path == null && info.getFile() != null)
			{
				path = info.getFile().getPath();
			}
			return path == null ? null : new FileRef(path, info.getMimeType());
		}

		static FileRef of(File file, ContentInfo info)
		{
			// A file the export recorded replaces the info's path, while the mime type still comes
			// from the info.
			return file == null ? of(info) : new FileRef(file.getPath(), info == null ? null : info.getMimeType());
		}
	}

	/** An asset and the files written for it. */
	private static class AssetEntry
	{
		final Asset asset;
		/**
		 * FileRef does not override equals, so the Entities map tells these references apart by
		 * object identity. The same path held in two FileRef objects gets two entity names.
		 */
		FileRef master;
		FileRef resourceFork;
		final List<FileRef> supporting = new ArrayList<FileRef>();
		FileRef thumbnail;
		FileRef preview;
		FileRef pdfPreview;

		AssetEntry(Asset asset)
		{
			this.asset = asset;
		}

		static AssetEntry fromAsset(Asset asset)
		{
			AssetEntry entry = new AssetEntry(asset);
			AssetContentInfo content = asset.getAssetContentInfo();
			if (content != null)
			{
				entry.master = FileRef.of(content.getMasterContent());
				if (content.getSupportingContentList() != null)
				{
					for (ContentInfo info : content.getSupportingContentList())
					{
						entry.addSupporting(FileRef.of(info));
					}
				}
			}
			RenditionContentInfo renditions = asset.getRenditionContent();
			if (renditions != null)
			{
				entry.resourceFork = FileRef.of(renditions.getMacResourceContent());
				entry.thumbnail = FileRef.of(renditions.getThumbnailContent());
				entry.preview = FileRef.of(renditions.getPreviewContent());
				entry.pdfPreview = FileRef.of(renditions.getPdfPreviewContent());
			}
			return entry;
		}

		/** The files of an export entry, as far as its export element includes them (the rules of the csv export). */
		static AssetEntry fromExportAsset(ExportAsset exportAsset)
		{
			Asset asset = exportAsset.getAsset();
			AssetEntry entry = new AssetEntry(asset);
			boolean includeMaster = true;
			boolean includeSupporting = true;
			boolean includePreview = true;
			boolean includeThumbnail = true;
			// Export elements other than AssetExportElement include every kind of file.
			if (exportAsset.getExportElement() instanceof AssetExportElement)
			{
				AssetExportElement element = (AssetExportElement) exportAsset.getExportElement();
				// A transformed asset leaves out its master when the element does not ask for the
				// original content. A transformed asset with subtype CLIP always leaves it out.
				if ((!element.isIncludeOriginalContentIfTransformed() && exportAsset.isTransformed())
						|| (exportAsset.isTransformed() && "CLIP".equalsIgnoreCase(asset.getContentSubType())))
				{
					includeMaster = false;
				}
				if (!element.isIncludeAllSubfiles() && element.getSubfilesContentIdsToExport() == null)
				{
					includeSupporting = false;
				}
				// The resource fork is taken only together with the master.
				includePreview = element.isIncludePreview();
				includeThumbnail = element.isIncludeThumbnail();
			}

			AssetContentInfo content = asset.getAssetContentInfo();
			ContentInfo masterInfo = content == null ? null : content.getMasterContent();
			RenditionContentInfo renditions = asset.getRenditionContent();
			if (includeMaster)
			{
				entry.master = FileRef.of(exportAsset.getMasterFile(), masterInfo);
				if (renditions != null)
				{
					entry.resourceFork = FileRef.of(renditions.getMacResourceContent());
				}
			}
			// Files the export recorded take precedence over the content infos. They carry no mime
			// type, so their entities get the unspecified notation.
			if (exportAsset.getSupportingFiles() != null)
			{
				if (includeSupporting)
				{
					for (File file : exportAsset.getSupportingFiles())
					{
						entry.addSupporting(new FileRef(file.getPath(), null));
					}
				}
			}
			else if (content != null && content.getSupportingContentList() != null)
			{
				for (ContentInfo info : content.getSupportingContentList())
				{
					// transformed files are always written; the other sub files as the element says
					if ("TRANSFORMED".equalsIgnoreCase(info.getContentKind()) || includeSupporting)
					{
						entry.addSupporting(FileRef.of(info));
					}
				}
			}
			if (includePreview)
			{
				if (exportAsset.getPreviewFile() != null)
				{
					entry.preview = new FileRef(exportAsset.getPreviewFile().getPath(), null);
				}
				else if (renditions != null)
				{
					ContentInfo pdf = renditions.getPdfPreviewContent();
					ContentInfo preview = renditions.getPreviewContent();
					// At most one preview rendition is set, and a PDF preview wins over a plain
					// one. A rendition whose kind is MASTER is skipped because it is the master
					// file itself.
					if (pdf != null && !"MASTER".equals(pdf.getContentKind()))
					{
						entry.pdfPreview = FileRef.of(pdf);
					}
					else if (preview != null && !"MASTER".equals(preview.getContentKind()))
					{
						entry.preview = FileRef.of(preview);
					}
				}
			}
			if (includeThumbnail)
			{
				if (exportAsset.getThumbnailFile() != null)
				{
					entry.thumbnail = new FileRef(exportAsset.getThumbnailFile().getPath(), null);
				}
				else if (renditions != null && renditions.getThumbnailContent() != null
						&& !"MASTER".equals(renditions.getThumbnailContent().getContentKind()))
				{
					entry.thumbnail = FileRef.of(renditions.getThumbnailContent());
				}
			}
			return entry;
		}

		private void addSupporting(FileRef file)
		{
			if (file != null)
			{
				supporting.add(file);
			}
		}

		/** Takes the files this entry lacks from another entry of the same asset. */
		void mergeFiles(AssetEntry other)
		{
			// For each single file the value already held wins, and the other entry's file is used
			// only when this entry has none.
			master = master != null ? master : other.master;
			resourceFork = resourceFork != null ? resourceFork : other.resourceFork;
			thumbnail = thumbnail != null ? thumbnail : other.thumbnail;
			preview = preview != null ? preview : other.preview;
			pdfPreview = pdfPreview != null ? pdfPreview : other.pdfPreview;
			Set<String> paths = new LinkedHashSet<String>();
			for (FileRef file : supporting)
			{
				paths.add(file.path);
			}
			for (FileRef file : other.supporting)
			{
				// Supporting files are deduplicated by path string, and this entry's files come
				// first.
				if (paths.add(file.path))
				{
					supporting.add(file);
				}
			}
		}

		void declareFiles(Entities entities)
		{
			if (master == null)
			{
				if (!supporting.isEmpty() || thumbnail != null || preview != null || pdfPreview != null)
				{
					log.warn("Asset " + asset.getAssetId() + " has no master file; its other files are not written");
				}
				return;
			}
			// The order of the declare calls fixes the entity numbers: the first master is file0,
			// followed by its resource fork, its supporting files and its renditions. Null
			// references are ignored by declare.
			entities.declare(master);
			entities.declare(resourceFork);
			for (FileRef file : supporting)
			{
				entities.declare(file);
			}
			entities.declare(thumbnail);
			entities.declare(preview);
			entities.declare(pdfPreview);
		}
	}

	/** The unparsed entities (file0, file1, ...) of the files written, and the notations they use. */
	private static class Entities
	{
		private final File folder;
		private final Map<FileRef, String> names = new LinkedHashMap<FileRef, String>();
		private final Set<String> notations = new LinkedHashSet<String>();

		Entities(File folder)
		{
			this.folder = folder;
		}

		boolean isEmpty()
		{
			return names.isEmpty();
		}

		void declare(FileRef file)
		{
			if (file != null && !names.containsKey(file))
			{
				// The name is the count before insertion, which gives file0, file1 and so on with
				// no gaps because entries are never removed.
				names.put(file, "file" + names.size());
				notations.add(notation(file.mimeType));
			}
		}

		String nameOf(FileRef file)
		{
			return names.get(file);
		}

		void writeDeclarations(Writer out) throws IOException
		{
			// Notations are declared before the entities that refer to them through NDATA. Each
			// notation uses its own name as its system id.
			for (String notation : notations)
			{
				out.write(INDENT + "<!NOTATION " + notation + " SYSTEM \"" + notation + "\">\n");
			}
			for (Map.Entry<FileRef, String> entity : names.entrySet())
			{
				String systemId = systemId(entity.getKey().path);
				// A system literal cannot contain its own quote character, so a path that holds a
				// double quote is wrapped in single quotes.
				char quote = systemId.indexOf('"') >= 0 ? '\'' : '"';
				out.write(INDENT + "<!ENTITY " + entity.getValue() + " SYSTEM " + quote + systemId + quote + " NDATA "
						+ notation(entity.getKey().mimeType) + ">\n");
			}
		}

		/** The path relative to the XML file's folder when the file lies under it, else as given. */
		private String systemId(String path)
		{
			File file = new File(path);
			if (file.isAbsolute() && folder != null)
			{
				// The trailing separator keeps a sibling folder whose name starts the same way
				// from matching. With folder /out, /out/img/a.jpg becomes img/a.jpg and
				// /out2/a.jpg stays absolute. Relative paths are written as given, and the parser
				// resolves them against the XML file's folder.
				String base = folder.getAbsolutePath() + File.separator;
				if (file.getAbsolutePath().startsWith(base))
				{
					return file.getAbsolutePath().substring(base.length()).replace(File.separatorChar, '/');
				}
			}
			return path;
		}

		/** A mime type can serve as notation name only when it is an XML name (no '/'). */
		private static String notation(String mimeType)
		{
			// Mime types such as image/jpeg contain '/', so they are declared under UNSPECIFIED,
			// which the parser reads back as no mime type.
			if (mimeType == null || mimeType.isEmpty() || !mimeType.matches("[A-Za-z_][A-Za-z0-9._\\-]*"))
			{
				return UNSPECIFIED;
			}
			return mimeType;
		}
	}
}
