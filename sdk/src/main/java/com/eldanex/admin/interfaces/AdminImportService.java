/*
 * Declares the remote operations for importing administration configuration. It covers brandings,
 * features, link types, roles, security policies, user groups, folder types, interval facet
 * profiles, facet and search configurations, transformers, metadata, lookup and custom tables,
 * embedded metadata, media analysis metadata, business units and metadata locales. Every method
 * takes an isOverwrite flag and a SecuritySession, and may throw BaseTeamsException. Most
 * operations that take a list of items return a list of the main type they import; the
 * single-table, embedded metadata, media analysis and locale operations return nothing. Several
 * methods take IdToStringMap or NumericIdToStringMap arguments that pair ids with strings.
 */
package com.eldanex.admin.interfaces;

import com.eldanex.admin.configurations.IdToStringMap;
import com.eldanex.admin.configurations.NumericIdToStringMap;
import com.eldanex.branding.Branding;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.embedded.metadata.EXIFCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.EmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.IPTCCustomEmbeddedMetadataConfiguration;
import com.eldanex.embedded.metadata.XMPCustomEmbeddedMetadataConfiguration;
import com.eldanex.links.LinkType;
import com.eldanex.metadata.MetadataLocale;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.metadata.admin.CustomTableConfiguration;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.role.Feature;
import com.eldanex.role.Role;
import com.eldanex.role.RoleFeatureEnablement;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.security.field.UserGroupFieldRestrictionMap;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConfigAttributes;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;
import java.util.List;

/**
 * Remote business interface of AdminImportBean: import and export of administration configurations.
 */
public interface AdminImportService {

	/**
	 * Besides isOverwrite it takes an int jobId and a second flag, isBackupBrandngs; no other
	 * method here takes a job id.
	 */
	List<Branding> importBrandingConfigurations( List<Branding> brandingList, int jobId, boolean isOverwrite, boolean isBackupBrandngs, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Imports features and returns them as a list; importRoles takes the same Feature type as its
	 * fets argument.
	 */
	List<Feature> importFETs(List<Feature> FETList, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	List<LinkType> importLinkTypes( List<LinkType> LinkTypeList, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes the roles, their RoleFeatureEnablement entries and the features as three separate
	 * lists, so related data arrives side by side in one call.
	 */
	List<Role> importRoles( List<Role> roles, List<RoleFeatureEnablement> roleFeatureEnablements, List<Feature> fets, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Policies and their permissions arrive as separate lists; userGroupIdToPathMap is keyed by
	 * TeamsNumberIdentifier, the numeric id type, not by TeamsIdentifier.
	 */
	List<SecurityPolicy> importSecurityPolicies( List<SecurityPolicy> securityPolicies, List<SecurityPermissions> securityPermissions, NumericIdToStringMap userGroupIdToPathMap, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The only method here that takes an IdToStringMap (brandingIdToNameMap, keyed by
	 * TeamsIdentifier). The other lists carry field restrictions, user group brandings and the
	 * links between user groups and field restrictions.
	 */
	List<UserGroup> importUserGroups( List<FieldRestriction> fieldRestrictionList, List<UserGroup> userGroupList, List<UserGroupBranding> userGroupBrandingList, List<UserGroupFieldRestrictionMap> userGroupFeildRestrictionMap, IdToStringMap brandingIdToNameMap,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Folder types come with a separate list of InheritedMetadataField entries and the numeric
	 * user group map.
	 */
	List<ContainerType> importFolderTypes(List<ContainerType> folderTypes,List<InheritedMetadataField>folderTypeInheritances,NumericIdToStringMap userGroupIdToPathMap, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	List<IntervalFacetProfile> importIntervalFacetProfiles(List<IntervalFacetProfile> intervalFacetProfiles,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	List<FacetConfiguration> importFacetConfigurations(List<FacetConfiguration> facetConfigurations,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes two NumericIdToStringMap arguments of the same type, one for user groups and one for
	 * facet configurations, so swapping them still compiles.
	 */
	List<SearchConfiguration> importSearchConfigurations(List<SearchConfiguration> searchConfigurations,NumericIdToStringMap userGroupIdToPathMap,NumericIdToStringMap facetConfigurationIdToNameMap,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes the transformers with their arguments, configuration attributes and instances as four
	 * separate lists, plus the numeric user group map.
	 */
	List<TransformerInfo> importTransformers(List<TransformerInfo> transformers,List<TransformerArgument>transformerArguments,List<TransformerConfigAttributes> transformerConfigurationAttributes ,List<TransformerInstance> transformerInstances ,NumericIdToStringMap userGroupIdToPathMap,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Imports one DatabaseTable per call rather than a list and returns nothing; the lookup,
	 * cascading lookup and custom table methods below follow the same single-object form.
	 */
	void importCreateUpdateMetadataTable(DatabaseTable table,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	void importCreateLookupTable(LookupTable table, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	void importCreateCascadingLookupTable(CascadingLookupTable table, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	void importCustomTableEditorUpdateValue(CustomTableConfiguration conf,boolean isOverwrite,SecuritySession securitySession)throws BaseTeamsException;

	/**
	 * Has the same parameter types as importCustomTableEditorUpdateValue, so only the method
	 * chosen tells the two calls apart.
	 */
	void importCustomTableEditorUpdateDomains(CustomTableConfiguration conf,boolean isOverwrite,SecuritySession securitySession)throws BaseTeamsException;

	/**
	 * Both lists have the type EmbeddedMetadataConfiguration, so the compiler cannot catch group
	 * and field value mappings passed in the wrong order.
	 */
	void importEmbeddedMetadataMappings( List<EmbeddedMetadataConfiguration> embeddedMetadataGroupMappings, List<EmbeddedMetadataConfiguration> embeddedMetadataFieldValueMappings, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes one list for each tag kind, EXIF, IPTC and XMP, each with its own configuration type.
	 */
	void importEmbeddedMetadataCustomTags( List<EXIFCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsEXIF, List<IPTCCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsIPTC, List<XMPCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsXMP, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes the image and video settings as two JSON strings rather than typed objects; both are
	 * String, so their order matters.
	 */
	void importMediaAnalysisMetadata( String mediaAnalysisMetadataImageJSON, String mediaAnalysisMetadataVideoJSON, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Business units are passed as LookupValue objects and come back as a LookupValue list.
	 */
	List<LookupValue> importBusinessUnits(List<LookupValue> businessUnits, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

	void importMetadataLocales(List<MetadataLocale> localeList, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException;

}
