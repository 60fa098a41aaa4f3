/*
 * Turns the stored custom IPTC tag mappings into the text of an ExifTool user-defined
 * configuration: a Perl hash assignment that adds one tag entry per mapping under the IPTC table
 * of its record type. buildConfig reads every mapping through the storage manager singleton and
 * groups the mappings by record type. It then writes one nested block per group. When no mapping
 * is stored the result is an empty string, so callers get no configuration at all rather than an
 * empty hash.
 */
package com.eldanex.server.embedded.metadata;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;
import com.eldanex.server.embedded.metadata.entity.IPTCCustomMappingsEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IPTCCustomTagConfigBuilder implements CustomTagConfigBuilder {
	private final static Log log = LogFactory.getLog(IPTCCustomTagConfigBuilder.class);

	/**
	 * The text is rebuilt from the database on every call; nothing is cached here. Example: one
	 * mapping with record type ApplicationRecord, tag id 240, name MyTag and format string yields
	 * one 'Image::ExifTool::IPTC::ApplicationRecord' block holding 240 => { Name => 'MyTag',
	 * Format => 'string', }, inside the UserDefined hash.
	 */
	@Override
	public String buildConfig(ServerPluginResources resources) throws BaseTeamsException {
		log.trace(">>buildConfig");
		StringBuffer iptcCustomTagsConfig = new StringBuffer();
		List<IPTCCustomMappingsEntity> iptcCustomMappingsEntities = EmbeddedMetadataConfigStorageManager
				.getInstance().getIPTCCustomMappings(resources.getStorageContext());
		// A null or empty list skips the whole block and leaves the buffer empty, so an empty
		// string is returned.
		if (iptcCustomMappingsEntities != null && iptcCustomMappingsEntities.size() > 0) {
			iptcCustomTagsConfig.append("%Image::ExifTool::UserDefined = (\n");
			// Grouping puts all tags of one record type into one table block. Because this is a
			// HashMap, the blocks come out in no fixed order, while the tags inside a block keep
			// their query order.
			Map<String, List<IPTCCustomMappingsEntity>> iptcTagsMap = new HashMap<String, List<IPTCCustomMappingsEntity>>();
			for (IPTCCustomMappingsEntity iptcCustomMappingsEntity : iptcCustomMappingsEntities) {
				String recordType = iptcCustomMappingsEntity.getRecordType();
				List<IPTCCustomMappingsEntity> iptcMappingsEntities = iptcTagsMap.get(recordType);
				if (iptcMappingsEntities == null) {
					iptcMappingsEntities = new ArrayList<IPTCCustomMappingsEntity>();
					iptcTagsMap.put(recordType, iptcMappingsEntities);
				}
				iptcMappingsEntities.add(iptcCustomMappingsEntity);
			}
			if (iptcTagsMap.size() > 0) {
				for (String recordType : iptcTagsMap.keySet()) {
					List<IPTCCustomMappingsEntity> iptcMappingsEntities = iptcTagsMap.get(recordType);
					if (iptcMappingsEntities != null) {
						iptcCustomTagsConfig.append("\t'Image::ExifTool::IPTC::" + recordType + "' => {\n");
						for (IPTCCustomMappingsEntity iptcCustomMappingsEntity : iptcMappingsEntities) {
							iptcCustomTagsConfig.append("\t\t" + iptcCustomMappingsEntity.getTagId() + " => {\n");
							iptcCustomTagsConfig.append("\t\t\tName => '" + iptcCustomMappingsEntity.getTagName()
									+ "',\n");
							iptcCustomTagsConfig.append("\t\t\tFormat => '" + iptcCustomMappingsEntity.getFormat()
									+ "',\n");
							iptcCustomTagsConfig.append("\t\t},\n");
						}
						iptcCustomTagsConfig.append("\t},\n");
					}
				}
			}
			// Closes the UserDefined hash opened above; this line is reached only when that
			// opening was written.
			iptcCustomTagsConfig.append(");\n");
			log.debug("IPTC user defined configuration: " + iptcCustomTagsConfig.toString());

		}
		log.trace("<<buildConfig");
		return iptcCustomTagsConfig.toString();
	}

}
