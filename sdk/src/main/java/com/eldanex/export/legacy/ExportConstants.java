package com.eldanex.export.legacy;

/**
 * Constants of the export: the names of the descriptor files written beside the exported content, and what an export writes.
 */
public class ExportConstants
{
	/** Name of the XML descriptor (manifest) of an export. */
	public static final String EXPORT_DESCRIPTOR_FILENAME_XML = "export.xml";

	/** Name of the CSV descriptor of an export. */
	public static final String EXPORT_DESCRIPTOR_FILENAME_CSV = "export.csv";

	/**
	 * What an export writes: the content files, the metadata descriptor, or both.
	 */
	public enum EXPORT_OUTPUT_MODE
	{
		CONTENT,
		METADATA,
		BOTH
	}

	private ExportConstants()
	{
	}
}
