/*
 * Declares configuration operations over serializable beans. EmbeddedMetadataConfiguration lists
 * are read by tag mode, by group and tag mode, or by field id, and are changed through create,
 * update and delete calls. Custom tag definitions come back as three typed lists for EXIF, XMP and
 * IPTC, but are changed through one call that takes Object lists. Every method takes a
 * SecuritySession and may throw BaseTeamsException.
 */
package com.eldanex.embedded.metadata.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.embedded.metadata.EXIFCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.IPTCCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.XMPCustomEmbeddedMetadataConfiguration;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Remote business interface of EmbeddedMetadataBean: its business methods as the bean declares them.
 */
public interface EmbeddedMetadataService
{
	List<EmbeddedMetadataConfiguration> retrieveEmbeddedMetadataConfigurations(String tagMode, SecuritySession securitySession) throws BaseTeamsException;

	List<EmbeddedMetadataConfiguration> retrieveEmbeddedMetadataConfigurationsFiltered(String groupName, String tagMode, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes the same two keys as retrieveEmbeddedMetadataConfigurationsFiltered, naming a group by
	 * groupName together with tagMode.
	 */
	void deleteEmbeddedMetadataConfigurationGroup(String groupName, String tagMode, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * No argument ties either list to a group; each EmbeddedMetadataConfiguration carries its own
	 * groupName and tagMode.
	 */
	void updateEmbeddedMetadataConfigurationGroup(List<EmbeddedMetadataConfiguration> addedEmbeddedMetadataConfigurations, List<EmbeddedMetadataConfiguration> removedEmbeddedMetadataConfigurations, SecuritySession securitySession) throws BaseTeamsException;

	void createEmbeddedMetadataConfigurationGroup(List<EmbeddedMetadataConfiguration> addedEmbeddedMetadataConfigurations, SecuritySession securitySession) throws BaseTeamsException;

	List<EmbeddedMetadataConfiguration> retrieveFieldValueEmbeddedMetadataConfigurationsByFieldId(String fieldId, SecuritySession securitySession) throws BaseTeamsException;

	void updateFieldValueEmbeddedMetadataConfigurations(List<EmbeddedMetadataConfiguration> addedEmbeddedMetadataConfigurations, List<EmbeddedMetadataConfiguration> removedEmbeddedMetadataConfigurations, SecuritySession securitySession) throws BaseTeamsException;

	List<EXIFCustomEmbeddedMetadataConfiguration> retrieveEXIFCustomEmbeddedMetadataConfigurations(SecuritySession securitySession) throws BaseTeamsException;

	List<XMPCustomEmbeddedMetadataConfiguration> retrieveXMPCustomEmbeddedMetadataConfigurations(SecuritySession securitySession) throws BaseTeamsException;

	List<IPTCCustomEmbeddedMetadataConfiguration> retrieveIPTCCustomEmbeddedMetadataConfigurations(SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The Object element type lets one call take EXIF, XMP or IPTC custom configuration beans, the
	 * three kinds the retrieve methods above return.
	 */
	void updateCustomTags(String groupName, List<Object> addedTags, List<Object> removedTags, SecuritySession securitySession) throws BaseTeamsException;

}
