/*
 * Builds in-memory metadata collections and drives MediaAnalysisMetadataHelper with JSON mappings
 * and responses. The first test checks how mapped fields are filled from a response. The second
 * filters the tag table down to user rows, appends a row to each column and writes the columns
 * back. The third starts the speaker work on the helper's executor and reads the futures it leaves
 * in the result list.
 */
package com.weldero.mediaanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataValue;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * How a media analysis response lands in an asset's metadata (MAJobResponseProcessingMDBean's job):
 * the mapping walk, the re-analysis of tags, and the speaker rows.
 */
public class MediaAnalysisMetadataHelperTest {

	private static JSONObject json(String text) throws Exception {
		// Single quotes become double quotes so JSON can be written in Java strings without
		// escaping. As a result, no value here may contain a literal single quote.
		return (JSONObject) new JSONParser().parse(text.replace('\'', '"'));
	}

	/**
	 * Creates a table field holding one value per given row, in order, and registers it in the
	 * collection; with no rows, the table starts empty.
	 */
	private static MetadataTableField table(MetadataCollection collection, TeamsIdentifier id, Object... rows) {
		MetadataTableField field = new MetadataTableField(id);
		for (Object row : rows) {
			field.addValue(new MetadataValue(row));
		}
		collection.addMetadataElement(field);
		return field;
	}

	private static Object at(MetadataTableField field, int row) {
		return field.getValueAt(row).getValue();
	}

	@Test
	public void responseFillsMappedFieldsOneTableRowPerArrayEntry() throws Exception {
		MetadataCollection metadata = new MetadataCollection();
		MetadataTableField names = table(metadata, new TeamsIdentifier("F.FACE NAME"), "old");
		MetadataTableField confidences = table(metadata, new TeamsIdentifier("F.FACE CONFIDENCE"));
		MetadataTableField tags = table(metadata, new TeamsIdentifier("F.TAGS"));
		MetadataField caption = new MetadataField(new TeamsIdentifier("F.CAPTION"));
		metadata.addMetadataElement(caption);
		MetadataField untouched = new MetadataField(new TeamsIdentifier("F.OCR"));
		untouched.setValue(new MetadataValue("kept"));
		metadata.addMetadataElement(untouched);

		// The mapping mirrors the response's shape. An object of attribute-to-field ids covers an
		// array of objects or a group object, and a plain field id covers a list. The ocr entry
		// has no counterpart in the response.
		JSONObject mapping = json("{'faces': {'name': 'F.FACE NAME', 'confidence': 'F.FACE CONFIDENCE'},"
				+ " 'summary': {'caption': 'F.CAPTION'}, 'tags': 'F.TAGS', 'ocr': {'text': 'F.OCR'}}");
		JSONObject response = json("{'faces': [{'name': 'Ann', 'confidence': 0.9}, {'name': 'Bob'}],"
				+ " 'summary': {'caption': 'a dog in a park'}, 'tags': ['dog', 'park']}");

		// The field map passed is derived from the same mapping by toFieldsMap, so the JSON
		// mapping and the map stay in step.
		new MediaAnalysisMetadataHelper(metadata, response, mapping, null, MediaAnalysisMetadataBuilder.toFieldsMap(mapping), null)
				.setMediaAnalysisMetadata();

		assertEquals("the old rows are replaced", 2, names.getRowCount());
		assertEquals("Ann", at(names, 0));
		assertEquals("Bob", at(names, 1));
		assertEquals("a row without the attribute stays empty, aligned with its group", 2, confidences.getRowCount());
		assertEquals(0.9, ((Number) at(confidences, 0)).doubleValue(), 0.0);
		assertNull(at(confidences, 1));
		assertEquals("a list of values gives one row each", "park", at(tags, 1));
		assertEquals("a group object fills a scalar field", "a dog in a park", caption.getValue().getValue());
		assertEquals("a group the response does not have leaves its fields alone", "kept", untouched.getValue().getValue());
	}

	@Test
	public void reanalysisReplacesAnalysisTagsAndKeepsTheUsersTags() {
		Date userDate = new Date(0);
		MetadataCollection metadata = new MetadataCollection();
		// The five tables are parallel columns of one tag table. Row 0 is a user's tag (USER, by
		// u1, no confidence) and row 1 an analysis tag (AI, by system, confidence 0.8).
		MetadataTableField tag = table(metadata, MetadataFieldConstants.METADATA_FIELD_ID_TAG, "beach", "dog");
		MetadataTableField type = table(metadata, MetadataFieldConstants.METADATA_FIELD_ID_TAG_TYPE, "USER", "AI");
		table(metadata, MetadataFieldConstants.METADATA_FIELD_ID_TAG_ASSOCIATED_BY, "u1", "system");
		MetadataTableField confidence = table(metadata, MetadataFieldConstants.METADATA_FIELD_ID_TAG_CONFIDENCE, null, 0.8);
		MetadataTableField date = table(metadata, MetadataFieldConstants.METADATA_FIELD_ID_TAG_ASSOCIATED_DATE, userDate, userDate);

		// Filtering drops the AI row from every column, leaving only the beach row.
		TagTableMetadataValues kept = MediaAnalysisMetadataHelper.filterAITagTableValues(metadata);
		assertEquals(1, kept.getTagValues().size());
		assertEquals("beach", kept.getTagValues().get(0).getValue());

		// the response processing appends the new analysis tag to the kept rows (no date of its own)
		kept.getTagValues().add(new MetadataValue("cat"));
		kept.getTagTypeValues().add(new MetadataValue("AI"));
		kept.getTagAssociatedByValues().add(new MetadataValue("u2"));
		kept.getTagConfidenceValues().add(new MetadataValue(0.7));
		// The date column gets no appended value, yet after the write-back it has two rows: row 0
		// keeps the user's date and row 1 gets a date of its own.
		MediaAnalysisMetadataHelper.updateTagTableValues(kept, metadata);

		assertEquals(2, tag.getRowCount());
		assertEquals("beach", at(tag, 0));
		assertEquals("cat", at(tag, 1));
		assertEquals("AI", at(type, 1));
		assertNull(at(confidence, 0));
		assertEquals(0.7, ((Number) at(confidence, 1)).doubleValue(), 0.0);
		assertEquals("the user's tag keeps its date", userDate, at(date, 0));
		assertNotNull("a new tag is dated now", at(date, 1));
	}

	@Test
	public void speakerWithoutThumbnailGivesAnEmptyRow() throws Exception {
		MetadataCollection metadata = new MetadataCollection();
		table(metadata, MediaAnalysisMetadataHelper.SPEAKER_FACE_ID_FIELD);
		// The single face has a name but no thumbnail, so the one task submitted reports a false
		// status.
		MediaAnalysisMetadataHelper helper = new MediaAnalysisMetadataHelper(metadata, json("{'faces': [{'name': 'Ann'}]}"),
				new JSONObject(), null, null, "cm1");
		try {
			helper.monitorVideoSpeakerContent();
			List<Future<MAProcessThreadOutput>> results = helper.getResultList();
			assertEquals(1, results.size());
			// Future.get blocks until the submitted task finishes, so the status is read only
			// after the work is done.
			assertFalse(results.get(0).get().getStatus());
		} finally {
			// Shutting the executor down in finally stops its threads from outliving the test even
			// when an assertion fails.
			helper.executor.shutdown();
		}
	}
}
