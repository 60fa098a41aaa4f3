/*
 * Turns the stored custom XMP tag mappings into ExifTool user-defined configuration text that
 * registers a custom XMP namespace and its tags. buildConfig reads the mappings through the
 * storage manager singleton and reads two system settings, the namespace URI and its prefix, each
 * with a default. It then writes two Perl hashes: one hooks the prefix into the main XMP table as
 * a subdirectory, and the other is the tag table for that prefix. Plain tag names become simple
 * writable tags, while names containing a space become fields of a Bag-list structure. With no
 * mappings it returns an empty string.
 */
package com.eldanex.server.embedded.metadata;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;
import com.eldanex.server.embedded.metadata.entity.XMPCustomMappingsEntity;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XMPCustomTagConfigBuilder implements CustomTagConfigBuilder {
	private final static Log log = LogFactory.getLog(XMPCustomTagConfigBuilder.class);

	@Override
	public String buildConfig(ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>buildConfig");
		StringBuffer xmpCustomTagConfig = new StringBuffer();
		List<XMPCustomMappingsEntity> xmpCustomMappingsEntities = EmbeddedMetadataConfigStorageManager
				.getInstance().getXMPCustomMappings(resources.getStorageContext());
		// Both settings are read before the emptiness check, so they are fetched even when no
		// configuration is produced. The same prefix is written into the SubDirectory key, the
		// TagTable name, GROUPS and NAMESPACE below, which ties the two hashes together.
		String customXmpNamespace = SystemSettingTaskHelper.getSystemSetting("METADATA", "CONFIG",
				"CUSTOM_XMP_NAMESPACE", "http://weldero.com/otmm/1.0/");
		String namespaceTag = SystemSettingTaskHelper.getSystemSetting("METADATA", "CONFIG", "NAMESPACE_TAG",
				"otmm");
		if (xmpCustomMappingsEntities != null && xmpCustomMappingsEntities.size() > 0) {

			xmpCustomTagConfig.append("%Image::ExifTool::UserDefined = (\n");
			xmpCustomTagConfig.append("\t'Image::ExifTool::XMP::Main' => {\n");
			xmpCustomTagConfig.append("\t\t" + namespaceTag + " => { # <-- must be the same as the NAMESPACE prefix\n");
			xmpCustomTagConfig.append("\t\t\tSubDirectory => {\n");
			xmpCustomTagConfig.append("\t\t\t\tTagTable => 'Image::ExifTool::UserDefined::"
					+ namespaceTag + "', \n");
			xmpCustomTagConfig.append("\t\t\t},\n");
			xmpCustomTagConfig.append("\t\t},\n");
			xmpCustomTagConfig.append("\t},\n");
			// This first hash is closed at once. The prefix's own tag table starts as a second
			// hash and stays open while the tags are added.
			xmpCustomTagConfig.append(");\n");

			xmpCustomTagConfig.append("%Image::ExifTool::UserDefined::" + namespaceTag + " = (\n");
			xmpCustomTagConfig.append("\tGROUPS => { 0 => 'XMP', 1 => 'XMP-" + namespaceTag
					+ "', 2 => 'Image' },\n");
			xmpCustomTagConfig.append("\tNAMESPACE => { '" + namespaceTag + "' => '"
					+ customXmpNamespace + "' },\n");
			// WRITABLE sets a table-wide default type, but each tag below still writes its own
			// Writable value, lower-cased from the mapping.
			xmpCustomTagConfig.append("\tWRITABLE => 'string',\n");

			// tag names containing a space are members of a structure named by the first word
			Map<String, List<XMPCustomMappingsEntity>> structuredTagsMap = new HashMap<String, List<XMPCustomMappingsEntity>>();
			for (XMPCustomMappingsEntity xmpCustomMappingsEntity : xmpCustomMappingsEntities) {
				String tagName = xmpCustomMappingsEntity.getTagName();
				if (tagName != null) {
					// Example: 'Contact Email' goes into the structure Contact as the field Email,
					// while 'Project' is written at once as a simple tag. A name with several
					// spaces splits only at the first one, so 'A B C' gives the structure A and
					// the field 'B C'. Rows with a null name are skipped entirely.
					if (tagName.indexOf(" ") != -1) {
						String structuredName = tagName.substring(0, tagName.indexOf(" "));
						List<XMPCustomMappingsEntity> structuredTags = structuredTagsMap.get(structuredName);
						if (structuredTags == null) {
							structuredTags = new ArrayList<XMPCustomMappingsEntity>();
							structuredTagsMap.put(structuredName, structuredTags);
						}
						structuredTags.add(xmpCustomMappingsEntity);
					} else {
						xmpCustomTagConfig.append("\t" + tagName + " => { Writable => '"
								+ xmpCustomMappingsEntity.getWritable().toLowerCase() + "'},\n");
					}
				}
			}
			
			
			// Structures are written after all simple tags, in HashMap order. Each becomes a Bag
			// list whose Struct holds its fields in query order, with each field name taken after
			// the first space.
			if (structuredTagsMap.size() > 0) {
				for (String structuredName : structuredTagsMap.keySet()) {
					xmpCustomTagConfig.append("\t" + structuredName + " => {\n");
					xmpCustomTagConfig.append("\t\tList => 'Bag',\n");
					xmpCustomTagConfig.append("\t\tStruct => {\n");
					List<XMPCustomMappingsEntity> structuredTags = structuredTagsMap.get(structuredName);
					if (structuredTags != null) {
						for (XMPCustomMappingsEntity xmpCustomMappingsEntity : structuredTags) {
							String tagName = xmpCustomMappingsEntity.getTagName();
							xmpCustomTagConfig.append("\t\t\t'"
									+ tagName.substring(tagName.indexOf(" ") + 1) + "' => { Writable => '"
									+ xmpCustomMappingsEntity.getWritable().toLowerCase() + "'},\n");
						}
					}
					xmpCustomTagConfig.append("\t\t},\n");
					xmpCustomTagConfig.append("\t},\n");
				}
			}
			// Closes the second hash, the prefix's tag table.
			xmpCustomTagConfig.append(");\n");
			log.debug("XMP user defined configuration: " + xmpCustomTagConfig.toString());
		}
		log.trace("<<buildConfig");
		return xmpCustomTagConfig.toString();
	}

}
