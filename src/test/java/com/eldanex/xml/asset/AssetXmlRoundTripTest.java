/*
 * Builds assets, links and folder trees in memory and writes them with AssetXmlWriter into a
 * TemporaryFolder. AssetXmlParser.parseAssetXmlForImport then reads the file back, and the tests
 * check names, model ids, policies, content paths, metadata and links. Other tests hand-write XML
 * to drive the parser alone. The parser resolves metadata columns against the knownFields
 * definitions that setUp rebuilds before each test. An IPTC_APP_RECORD column without a definition
 * fails the parse, while an unknown UOIS column is skipped. Failures arrive as BaseTeamsException
 * and are checked by message id only.
 */
package com.eldanex.xml.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.legacy.ExportConstants;
import com.eldanex.links.Link;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.security.SecurityPolicy;

/**
 * The asset XML file: what {@link AssetXmlWriter} writes {@link AssetXmlParser} reads back, and the
 * parser reads the load files of the IPTC load file generator; error paths of both.
 */
public class AssetXmlRoundTripTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Definitions the parser looks columns up in: the table name matches an XML element and the
	 * column name one of its attributes, as UOIS NAME maps to the asset name field.
	 */
	private MetadataField[] knownFields;

	@Before
	public void setUp()
	{
		// ELDANEX.FIELD.SCORE has no definition here, yet the first test still expects its value
		// back, so the round trip does not depend on this list for every field.
		knownFields = new MetadataField[] { definition("ELDANEX.FIELD.ASSET NAME", "UOIS", "NAME"),
				definition("ARTESIA.FIELD.CAPTION", "UOIS", "CAPTION"),
				definition("IPTC.FIELD.HEADLINE", "IPTC_APP_RECORD", "HEADLINE"),
				definition("IPTC.FIELD.CITY", "IPTC_APP_RECORD", "CITY"),
				definition("ELDANEX.FIELD.KEYWORD", "KEYWORDS", "KEYWORD") };
	}

	/**
	 * A field without a value whose table and column tell the parser where in the XML its value
	 * sits; the id is also passed as the second constructor argument.
	 */
	private static MetadataField definition(String id, String table, String column)
	{
		MetadataField field = new MetadataField(new TeamsIdentifier(id), id);
		field.setTableName(table);
		field.setColumnName(column);
		return field;
	}

	/**
	 * Same as a definition but with a value, for metadata the writer should emit.
	 */
	private static MetadataField field(String id, String table, String column, Object value)
	{
		MetadataField field = definition(id, table, column);
		field.setValue(value);
		return field;
	}

	/**
	 * Points at the file by absolute path; callers pass null for the mime type when they want none
	 * written.
	 */
	private static ContentInfo content(File file, String mimeType)
	{
		ContentInfo info = new ContentInfo();
		info.setContentPath(file.getAbsolutePath());
		info.setMimeType(mimeType);
		return info;
	}

	@Test
	public void writtenAssetsAndLinksAreReadBack() throws Exception
	{
		// The files sit in the temp root, the same folder as export.xml below, which is why the
		// writer names them relative to the XML file.
		File master = tmp.newFile("photo.jpg");
		File sub = tmp.newFile("photo-layer.psd");
		File thumb = tmp.newFile("photo-thumb.jpg");

		Asset photo = new Asset(new AssetIdentifier("a1b2c3"));
		// '&' and quotes here, and a newline and angle brackets in the caption, check that the
		// writer escapes and the parser restores them exactly.
		photo.setName("Photo & \"friends\"");
		photo.setMetadataModelId(new TeamsIdentifier("ELDANEX.MODEL.PHOTO"));
		photo.setSecurityPolicies(new SecurityPolicy[] { new SecurityPolicy(new TeamsNumberIdentifier(5L)),
				new SecurityPolicy(new TeamsNumberIdentifier(7L)) });
		AssetContentInfo contentInfo = new AssetContentInfo();
		contentInfo.setMasterContent(content(master, "JPEG"));
		// A mime type with '/' is no notation name, so this entry is written as NDATA unspecified
		// and reads back with a null mime type.
		contentInfo.addSupportingContent(content(sub, "image/vnd.adobe.photoshop"));
		photo.setAssetContentInfo(contentInfo);
		RenditionContentInfo renditions = new RenditionContentInfo();
		renditions.setThumbnailContent(content(thumb, null));
		photo.setRenditionContent(renditions);
		MetadataCollection metadata = new MetadataCollection();
		metadata.addMetadataElement(field("ARTESIA.FIELD.CAPTION", "UOIS", "CAPTION", "Line one\nline <two>"));
		metadata.addMetadataElement(field("IPTC.FIELD.HEADLINE", "IPTC_APP_RECORD", "HEADLINE", "Big news"));
		// A table field with two rows; reading row 1 as "sun" shows the row order is kept.
		MetadataTableField keywords = new MetadataTableField(new TeamsIdentifier("ELDANEX.FIELD.KEYWORD"));
		keywords.setTableName("KEYWORDS");
		keywords.setColumnName("KEYWORD");
		keywords.addValue((Object) "sea");
		keywords.addValue((Object) "sun");
		metadata.addMetadataElement(keywords);
		// Has no table, no column and no definition in knownFields, yet "42" must still read back.
		MetadataField computed = new MetadataField(new TeamsIdentifier("ELDANEX.FIELD.SCORE"));
		computed.setValue("42");
		metadata.addMetadataElement(computed);
		photo.setMetadata(metadata);

		Asset note = new Asset(new AssetIdentifier("d4e5f6"));
		note.setName("Note");
		note.setLegacyModelId(3);

		// Followed latest version and sequence 2 are set so the parser can be shown to restore
		// both attributes.
		Link link = new Link(photo.getAssetId(), note.getAssetId(), new TeamsIdentifier("ELDANEX.LINK.RELATED"));
		link.setFollowLatestVersionOfDestination(true);
		link.setSequence(2);
		// Source zz99 is not in the file, so on import this link hangs on its destination, the
		// note.
		Link outside = new Link(new TeamsIdentifier("zz99"), note.getAssetId(), new TeamsIdentifier("ELDANEX.LINK.RELATED"));

		File xml = new File(tmp.getRoot(), "export.xml");
		AssetXmlWriter.writeAssetXmlForExport(Arrays.asList(photo, note), Arrays.asList(link, outside),
				ExportConstants.EXPORT_OUTPUT_MODE.BOTH, xml, "No comments -- really");
		String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		// files under the XML file's folder are named relative to it; a mime type with '/' is no notation name
		assertTrue(text, text.contains("SYSTEM \"photo.jpg\" NDATA JPEG>"));
		assertTrue(text, text.contains("SYSTEM \"photo-layer.psd\" NDATA unspecified>"));

		// false leaves processing instructions in place; null gives no default model, so the model
		// ids written in the file are used.
		List<ImportAsset> parsed = AssetXmlParser.parseAssetXmlForImport(xml, false, null, knownFields);
		assertEquals(2, parsed.size());

		ImportAsset first = parsed.get(0);
		Asset p = first.getAsset();
		// The local reference is the asset id that the writer put into the file.
		assertEquals("a1b2c3", first.getLocalReferenceId());
		assertEquals("Photo & \"friends\"", p.getName());
		assertEquals("ELDANEX.MODEL.PHOTO", p.getMetadataModelId().asString());
		assertEquals(2, p.getSecurityPolicies().length);
		assertEquals("7", p.getSecurityPolicies()[1].getId().asString());
		assertEquals(master.getAbsolutePath(), p.getAssetContentInfo().getMasterContent().getContentPath());
		assertEquals("JPEG", p.getAssetContentInfo().getMasterContent().getMimeType());
		assertEquals(sub.getAbsolutePath(), p.getAssetContentInfo().getSupportingContentList().get(0).getContentPath());
		assertNull(p.getAssetContentInfo().getSupportingContentList().get(0).getMimeType());
		assertEquals(thumb.getAbsolutePath(), p.getRenditionContent().getThumbnailContent().getContentPath());

		MetadataCollection read = p.getMetadata();
		assertEquals("Line one\nline <two>", read.getValueForField(new TeamsIdentifier("ARTESIA.FIELD.CAPTION")).getStringValue());
		assertEquals("Big news", read.getValueForField(new TeamsIdentifier("IPTC.FIELD.HEADLINE")).getStringValue());
		// This field was never set as metadata; its value comes from the asset name, written into
		// UOIS NAME, which the definition maps to it.
		assertEquals("Photo & \"friends\"", read.getValueForField(new TeamsIdentifier("ELDANEX.FIELD.ASSET NAME")).getStringValue());
		assertEquals("42", read.getValueForField(new TeamsIdentifier("ELDANEX.FIELD.SCORE")).getStringValue());
		MetadataTableField readKeywords = (MetadataTableField) read.findElementById(new TeamsIdentifier("ELDANEX.FIELD.KEYWORD"));
		assertEquals(2, readKeywords.getRowCount());
		assertEquals("sun", readKeywords.getValueAt(1).getStringValue());

		// the link goes to its source's collection; the one from outside the file to its destination's
		Link[] fromPhoto = p.getLinks().getAllLinksFromSource();
		assertEquals(1, fromPhoto.length);
		assertEquals("d4e5f6", fromPhoto[0].getLinkDestinationId().asString());
		assertTrue(fromPhoto[0].isFollowLatestVersionOfDestination());
		assertEquals(2, fromPhoto[0].getSequence());
		Asset n = parsed.get(1).getAsset();
		// Legacy model id 3 survives, and an asset without content reads back with null content
		// info rather than an empty one.
		assertEquals(3, n.getLegacyModelId().intValue());
		assertNull(n.getAssetContentInfo());
		assertEquals("zz99", n.getLinks().getAllLinksToSource()[0].getLinkSourceId().asString());
	}

	@Test
	public void iptcLoadFileIsRead() throws Exception
	{
		File image = tmp.newFile("beach.jpg");
		// The asset has no UOI_ID, and its master entity asset0 is declared by absolute path with
		// NDATA unspecified.
		File xml = write("load.xml", "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE TEAMS_ASSET_FILE PUBLIC \"-//TEAMS//DTD asset and link file//EN\" \"dtd/Tasset.dtd\" [\n"
				+ " <!ENTITY  asset0 SYSTEM \"" + image.getAbsolutePath() + "\" NDATA unspecified>\n"
				+ "]>\n<TEAMS_ASSET_FILE>\n <ASSETS>\n  <ASSET>\n    <METADATA>\n      <UOIS\n"
				+ "        NAME=\"beach.jpg\"\n        PO_REFERENCE=\"1700000000000-0\"\n      >\n"
				+ "      <IPTC_APP_RECORD\n        HEADLINE=\"Sunny\"\n        CITY=\"Nice\"\n      >\n"
				+ "      </IPTC_APP_RECORD>\n      </UOIS>\n    </METADATA>\n      <CONTENT>\n"
				+ "        <MASTER FILE=\"asset0\"/>\n      </CONTENT>\n  </ASSET>\n </ASSETS>\n</TEAMS_ASSET_FILE>\n");

		// M1 is the model given to assets whose file names none; the legacy model id then reads as
		// 0.
		List<ImportAsset> parsed = AssetXmlParser.parseAssetXmlForImport(xml, false, new TeamsIdentifier("M1"), knownFields);

		assertEquals(1, parsed.size());
		ImportAsset asset = parsed.get(0);
		// With no UOI_ID, the local reference falls back to the master's entity name.
		assertEquals("asset0", asset.getLocalReferenceId());
		assertEquals("beach.jpg", asset.getAsset().getName());
		assertEquals("M1", asset.getAsset().getMetadataModelId().asString());
		assertEquals(0, asset.getAsset().getLegacyModelId().intValue());
		ContentInfo master = asset.getAsset().getAssetContentInfo().getMasterContent();
		assertEquals(image.getAbsolutePath(), master.getContentPath());
		assertNull(master.getMimeType());
		// NAME, HEADLINE and CITY give the three fields counted next.
		assertEquals("Nice", asset.getAsset().getMetadata().getValueForField(new TeamsIdentifier("IPTC.FIELD.CITY")).getStringValue());
		// PO_REFERENCE is no field here: ignored, not an error
		assertEquals(3, asset.getAsset().getMetadata().getAllMetadataFields().length);
	}

	@Test
	public void relativeFileNameIsKeptWhenNotBesideTheXml() throws Exception
	{
		// The entity paths are relative and no "in" folder exists beside the XML, so they stay
		// relative. The proxy RENDITION nested in MASTER is read too, and its notation video_mov
		// becomes the proxy's mime type.
		File xml = write("rel.xml", "<!DOCTYPE TEAMS_ASSET_FILE [\n <!ENTITY f SYSTEM \"in/proxy.mov\" NDATA video_mov>\n"
				+ " <!ENTITY m SYSTEM \"in/master.mov\" NDATA unspecified>\n]>\n"
				+ "<TEAMS_ASSET_FILE><ASSETS><ASSET UOI_ID=\"r1\" PROPERTY_TEMPLATE_ID=\"T9\"><CONTENT><MASTER FILE=\"m\">"
				+ "<RENDITION FILE=\"f\" TYPE=\"proxy\"/></MASTER></CONTENT></ASSET></ASSETS></TEAMS_ASSET_FILE>");

		ImportAsset asset = AssetXmlParser.parseAssetXmlForImport(xml, false, null, knownFields).get(0);

		// File.separator because the path comes back in platform form.
		assertEquals("in" + File.separator + "master.mov", asset.getAsset().getAssetContentInfo().getMasterContent().getContentPath());
		assertEquals("in" + File.separator + "proxy.mov", asset.getProxyContentFilePath());
		assertEquals("video_mov", asset.getProxyContentMimeType());
		// PROPERTY_TEMPLATE_ID becomes the metadata profile id.
		assertEquals("T9", asset.getMetadataProfileId().asString());
		// A proxy rendition goes to the import asset, not into the asset's rendition content,
		// which stays null.
		assertNull(asset.getAsset().getRenditionContent());
	}

	@Test
	public void strippingProcessingInstructionsReadsAMisplacedDeclaration() throws Exception
	{
		File xml = tmp.newFile("pi.xml");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(xml), StandardCharsets.UTF_8))
		{
			// A byte order mark, then a newline and spaces, put the XML declaration after other
			// text, where a standard XML parser rejects it.
			out.write('\uFEFF');
			out.write("\n  <?xml version=\"1.0\" encoding=\"UTF-8\"?><?xml-stylesheet href=\"a.xsl\"?>"
					+ "<TEAMS_ASSET_FILE><ASSETS><ASSET><METADATA><UOIS NAME=\"Zoë\"/></METADATA></ASSET></ASSETS></TEAMS_ASSET_FILE>");
		}
		try
		{
			// Without stripping, the misplaced declaration fails with the generic parse error id.
			AssetXmlParser.parseAssetXmlForImport(xml, false, null, knownFields);
			fail("a declaration after white space is not well-formed");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.xml.asset.xml-parse-error", e.getMessageId());
		}

		// true strips processing instructions, both the declaration and the stylesheet one, so the
		// file parses, and the UTF-8 name survives.
		List<ImportAsset> parsed = AssetXmlParser.parseAssetXmlForImport(xml, true, null, knownFields);

		assertEquals("Zoë", parsed.get(0).getAsset().getName());
		// No UOI_ID and no content, so the reference is made from the asset's position in the
		// file.
		assertEquals("ASSET_0", parsed.get(0).getLocalReferenceId());
	}

	@Test
	public void unknownTableColumnFailsTheParse() throws Exception
	{
		// COUNTRY has no definition for IPTC_APP_RECORD in knownFields.
		File xml = write("bad.xml", "<TEAMS_ASSET_FILE><ASSETS><ASSET><METADATA><UOIS NAME=\"x\">"
				+ "<IPTC_APP_RECORD COUNTRY=\"FR\"/></UOIS></METADATA></ASSET></ASSETS></TEAMS_ASSET_FILE>");
		try
		{
			AssetXmlParser.parseAssetXmlForImport(xml, false, null, knownFields);
			fail("no field is defined for IPTC_APP_RECORD.COUNTRY");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.xml.asset.unknown-metadata-field", e.getMessageId());
		}
	}

	@Test
	public void undeclaredFileEntityFailsTheParse() throws Exception
	{
		// There is no DOCTYPE, so nothing declares the entity "nowhere".
		File xml = write("noentity.xml", "<TEAMS_ASSET_FILE><ASSETS><ASSET><CONTENT><MASTER FILE=\"nowhere\"/></CONTENT>"
				+ "</ASSET></ASSETS></TEAMS_ASSET_FILE>");
		try
		{
			AssetXmlParser.parseAssetXmlForImport(xml, false, null, knownFields);
			fail("the entity is not declared");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.xml.asset.unknown-entity", e.getMessageId());
		}
	}

	@Test
	public void linkBetweenTwoAssetsOutsideTheFileFailsTheParse() throws Exception
	{
		// Only "a" is in the file, and the link touches neither end in it; a link with one end
		// inside, as in the first test, is accepted.
		File xml = write("link.xml", "<TEAMS_ASSET_FILE><ASSETS><ASSET UOI_ID=\"a\"/></ASSETS><LINKS>"
				+ "<LINK SOURCE=\"x\" DESTINATION=\"y\" LINK_TYPE=\"T\"/></LINKS></TEAMS_ASSET_FILE>");
		try
		{
			AssetXmlParser.parseAssetXmlForImport(xml, false, null, knownFields);
			fail("the link touches no asset of the file");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.xml.asset.xml-parse-error", e.getMessageId());
		}
	}

	@Test
	public void exportWritesIncludedFilesOnceAndTheHierarchy() throws Exception
	{
		File master = tmp.newFile("clip.mov");
		File transformed = tmp.newFile("clip.mp4");
		File preview = tmp.newFile("clip-preview.jpg");
		Asset clip = new Asset(new AssetIdentifier("c1"));
		clip.setName("Clip");
		AssetContentInfo contentInfo = new AssetContentInfo();
		contentInfo.setMasterContent(content(master, null));
		ContentInfo transformedInfo = content(transformed, null);
		transformedInfo.setContentKind("TRANSFORMED");
		contentInfo.addSupportingContent(transformedInfo);
		clip.setAssetContentInfo(contentInfo);

		// first entry: transformed, original not wanted -> no master; second entry brings the master and a preview
		AssetExportElement noOriginal = new AssetExportElement(clip.getAssetId());
		// Each entry pairs the asset id with the element saying what to include for it.
		ExportAsset firstEntry = new ExportAsset(clip.getAssetId(), noOriginal);
		firstEntry.setAsset(clip);
		// Marked transformed with the original not wanted, so on its own this entry would export
		// no master.
		firstEntry.setTransformed(true);
		AssetExportElement withPreview = new AssetExportElement(clip.getAssetId());
		withPreview.setIncludePreview(true);
		withPreview.setIncludeOriginalContentIfTransformed(true);
		// A second entry for the same asset; the asserts show the writer merges both into one
		// ASSET that has the master, the transformed file and the preview.
		ExportAsset secondEntry = new ExportAsset(clip.getAssetId(), withPreview);
		secondEntry.setAsset(clip);
		secondEntry.setPreviewFile(preview);
		// No asset is set, and the asserts expect it to be skipped entirely.
		ExportAsset notLoaded = new ExportAsset(new AssetIdentifier("gone"), null);

		// Angle brackets check that container names are escaped.
		ContainerNode folder = new ContainerNode(new TeamsIdentifier("f1"), "Folder <1>");
		ContainerNode subFolder = new ContainerNode(new TeamsIdentifier("f2"), "Sub");
		folder.addChildContainer(subFolder);
		subFolder.addAsset(clip);
		// Added twice, yet its AssetNode must appear once.
		subFolder.addAsset(clip);

		File xml = new File(tmp.getRoot(), "export.xml");
		// This overload takes export entries and the folder tree, with a null comment and the
		// output mode last.
		AssetXmlWriter.writeAssetXmlForExport(Arrays.asList(firstEntry, secondEntry, notLoaded), new ArrayList<Link>(),
				Collections.singletonList(folder), xml, null, ExportConstants.EXPORT_OUTPUT_MODE.BOTH);
		String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);

		// The trailing space keeps "<ASSETS>" from being counted.
		assertEquals(1, count(text, "<ASSET "));
		assertFalse(text, text.contains("gone"));
		assertTrue(text, text.contains("<ContainerNode UOI_ID=\"f1\">"));
		assertTrue(text, text.contains("<Name>Folder &lt;1&gt;</Name>"));
		assertEquals(1, count(text, "<AssetNode UOI_ID=\"c1\">Clip</AssetNode>"));

		Asset read = AssetXmlParser.parseAssetXmlForImport(xml, false, null, knownFields).get(0).getAsset();
		assertEquals(master.getAbsolutePath(), read.getAssetContentInfo().getMasterContent().getContentPath());
		assertEquals(transformed.getAbsolutePath(), read.getAssetContentInfo().getSupportingContentList().get(0).getContentPath());
		// The preview file set on the second entry reads back as the preview rendition.
		assertEquals(preview.getAbsolutePath(), read.getRenditionContent().getPreviewContent().getContentPath());
	}

	@Test
	public void metadataOnlyModeWritesNoContent() throws Exception
	{
		File master = tmp.newFile("doc.pdf");
		Asset doc = new Asset(new AssetIdentifier("d1"));
		doc.setName("Doc");
		AssetContentInfo contentInfo = new AssetContentInfo();
		contentInfo.setMasterContent(content(master, null));
		doc.setAssetContentInfo(contentInfo);
		File xml = new File(tmp.getRoot(), "meta.xml");

		// METADATA mode writes no content even though the master file exists, so the read asset
		// has null content info.
		AssetXmlWriter.writeAssetXmlForExport(Collections.singletonList(doc), new ArrayList<Link>(),
				ExportConstants.EXPORT_OUTPUT_MODE.METADATA, xml, "c");

		Asset read = AssetXmlParser.parseAssetXmlForImport(xml, false, null, knownFields).get(0).getAsset();
		assertEquals("Doc", read.getName());
		assertNull(read.getAssetContentInfo());
	}

	@Test
	public void commentWithThreeDashesIsReadBack() throws Exception
	{
		Asset doc = new Asset(new AssetIdentifier("d1"));
		doc.setName("Doc");
		File xml = new File(tmp.getRoot(), "dashes.xml");

		// An XML comment may not contain "--", and the parse must still succeed with three dashes
		// in the text.
		AssetXmlWriter.writeAssetXmlForExport(Collections.singletonList(doc), new ArrayList<Link>(),
				ExportConstants.EXPORT_OUTPUT_MODE.BOTH, xml, "Export --- week 12");

		assertEquals(1, AssetXmlParser.parseAssetXmlForImport(xml, false, null, knownFields).size());
	}

	private File write(String name, String content) throws IOException
	{
		// Written as UTF-8 into the temp root; an existing file of that name is replaced.
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Counts overlapping matches, because the search resumes one past each match start: "aa" in
	 * "aaa" gives 2; an empty text gives 0.
	 */
	private static int count(String text, String part)
	{
		int n = 0;
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
		{
			n++;
		}
		return n;
	}
}
