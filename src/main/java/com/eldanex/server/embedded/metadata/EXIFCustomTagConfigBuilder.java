/*
 * Builds an ExifTool user-defined tag configuration in Perl syntax from the EXIF custom mappings
 * stored for the plugin's storage context, adding one entry per mapping under the Exif::Main
 * table.
 */
package com.eldanex.server.embedded.metadata;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.embedded.metadata.entity.EXIFCustomMappingsEntity;
import com.eldanex.server.embedded.metadata.entity.EmbeddedMetadataConfigStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EXIFCustomTagConfigBuilder implements CustomTagConfigBuilder {
	private static final Log log = LogFactory.getLog(EXIFCustomTagConfigBuilder.class);

	@Override
	public String buildConfig(ServerPluginResources serverPluginResources) throws BaseTeamsException {
		log.trace(">>buildConfig");
		StringBuffer exifCustomTagConfig = new StringBuffer();
		List<EXIFCustomMappingsEntity> exifCustomMappingsEntities = EmbeddedMetadataConfigStorageManager.getInstance().getEXIFCustomMappings(serverPluginResources.getStorageContext());
		// With no mappings, whether the list is null or empty, nothing is appended and an empty
		// string is returned, so no UserDefined block is emitted at all.
		if ((exifCustomMappingsEntities != null) && (exifCustomMappingsEntities.size() > 0)) {
			exifCustomTagConfig.append("%Image::ExifTool::UserDefined = (\n");
			exifCustomTagConfig.append("\t'Image::ExifTool::Exif::Main' => {\n");
			for (EXIFCustomMappingsEntity exifCustomMappingsEntity : exifCustomMappingsEntities) {
				// The tag id is written unquoted as the hash key, while name, writability and
				// write group are single-quoted; for example, id 0xd000 with name MyTag produces
				// 0xd000 => { Name => 'MyTag', ... }.
				exifCustomTagConfig.append(("\t\t" + exifCustomMappingsEntity.getTagId() + " => {\n"));
				exifCustomTagConfig.append(("\t\t\tName => '" + exifCustomMappingsEntity.getTagName() + "',\n"));
				exifCustomTagConfig.append(("\t\t\tWritable => '" + exifCustomMappingsEntity.getWritable() + "',\n"));
				exifCustomTagConfig.append(("\t\t\tWriteGroup => '" + exifCustomMappingsEntity.getWriteGroup() + "',\n"));
				exifCustomTagConfig.append("\t\t},\n");
			}
			exifCustomTagConfig.append("\t},\n");
			exifCustomTagConfig.append(");\n");
			
			log.debug("EXIF user defined configuration: " + exifCustomTagConfig.toString());
		}
		log.trace("<<buildConfig");
		return exifCustomTagConfig.toString();
	}

}
