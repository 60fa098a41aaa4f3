/*
 * Exposes administrative configuration import as a stateless EJB session bean, reachable through
 * both the local and the remote service interface. Every public method follows one pattern: write
 * a trace entry, wrap its arguments in a dedicated import task object, hand that task and the
 * caller's SecuritySession to the executeTask method inherited from TeamsSessionBean, then write a
 * trace exit. Methods whose task yields data return the TaskResult's result object. The table,
 * custom table editor, embedded metadata, media analysis and locale imports discard the result.
 * The bean declares no instance fields, so nothing carries over between calls within the bean
 * itself.
 */
package com.eldanex.server.adminimport.bean;

import com.eldanex.admin.configurations.IdToStringMap;
import com.eldanex.admin.configurations.NumericIdToStringMap;
import com.eldanex.admin.interfaces.AdminImportService;
import com.eldanex.admin.interfaces.AdminImportServiceLocal;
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
import com.eldanex.server.adminimport.task.AdminImportBrandingsTask;
import com.eldanex.server.adminimport.task.AdminImportBusinessUnitsTask;
import com.eldanex.server.adminimport.task.AdminImportCreateCascadingLookupTableTask;
import com.eldanex.server.adminimport.task.AdminImportCreateLookupTableTask;
import com.eldanex.server.adminimport.task.AdminImportCreateUpdateMetadataTableTask;
import com.eldanex.server.adminimport.task.AdminImportCustomTableEditorUpdateDomainsTask;
import com.eldanex.server.adminimport.task.AdminImportCustomTableEditorUpdateValueTask;
import com.eldanex.server.adminimport.task.AdminImportEmbeddedMetadataCustomTagsTask;
import com.eldanex.server.adminimport.task.AdminImportEmbeddedMetadataMappingsTask;
import com.eldanex.server.adminimport.task.AdminImportFETsTask;
import com.eldanex.server.adminimport.task.AdminImportFacetConfigurationsTask;
import com.eldanex.server.adminimport.task.AdminImportFolderTypesTask;
import com.eldanex.server.adminimport.task.AdminImportIntervalFacetProfilesTask;
import com.eldanex.server.adminimport.task.AdminImportLinkTypesTask;
import com.eldanex.server.adminimport.task.AdminImportMediaAnalysisMetadataTask;
import com.eldanex.server.adminimport.task.AdminImportMetadataLocalesTask;
import com.eldanex.server.adminimport.task.AdminImportRolesTask;
import com.eldanex.server.adminimport.task.AdminImportSearchConfigurationsTask;
import com.eldanex.server.adminimport.task.AdminImportSecurityPoliciesTask;
import com.eldanex.server.adminimport.task.AdminImportTransformersTask;
import com.eldanex.server.adminimport.task.AdminImportUserGroupsTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerConfigAttributes;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInstance;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session Bean implementation class AdminImportBean
 */

@Stateless
@Local(AdminImportServiceLocal.class)
@Remote(AdminImportService.class)
@Resources({ 
    // These class-level declarations bind a JDBC data source, a JMS connection factory and a JMS
    // destination into the bean's component environment under the given names, each mapped to the
    // server-wide name in lookup. No field is injected, so any code that reaches these resources
    // must look them up by exactly these names, and renaming one makes lookups under the old name
    // fail.
    @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
    @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
    @Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")
})
public class AdminImportBean extends TeamsSessionBean {

	// One static logger is shared by all pooled instances. Only trace-level entry and exit markers
	// are written, so nothing appears in the log unless trace is enabled for this class.
	private static final Log log = LogFactory.getLog(AdminImportBean.class);

	// Runs the branding import as an AdminImportBrandingsTask. The jobId and the backup flag go
	// only to this task, which is the only import here that receives a job id.
	public List<Branding> importBrandingConfigurations(
	        List<Branding> brandingList, int jobId, boolean isOverwrite, boolean isBackupBrandngs, SecuritySession securitySession)
	        throws BaseTeamsException {
		log.trace(">>>importBrandingConfigurations");
		AdminImportBrandingsTask task = new AdminImportBrandingsTask(
		        brandingList, jobId, isOverwrite, isBackupBrandngs);

		// If executeTask throws BaseTeamsException, it propagates unchanged and the exit trace
		// below is skipped, the same as in every other method here. A "<<<" marker missing from
		// the log therefore marks an import that failed.
		TaskResult<List<Branding>> result = super.executeTask(task, securitySession);
		// The returned list is read from the task's result, not from brandingList, and the bean
		// neither filters nor adds to it.
		List<Branding> processedBrandingList = result.getResultObject();
		log.trace("<<<importBrandingConfigurations");
		return processedBrandingList;
	}
	
	// Imports features, passing isOverwrite to the task unchanged, as every method of this bean
	// does. The same Feature type also arrives as the fets argument of importRoles.
	public List<Feature> importFETs(List<Feature> FETList, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>>importFETs");
        AdminImportFETsTask task = new AdminImportFETsTask(FETList, isOverwrite);
        TaskResult<List<Feature>> result = super.executeTask(task, securitySession);
        List<Feature> features = result.getResultObject();
        log.trace("<<<importFETs");
        return features;
    }

    // Link types follow the plain pattern: a list and the overwrite flag go in, and the list from
    // the task result comes out.
    public List<LinkType> importLinkTypes(
            List<LinkType> LinkTypeList, boolean isOverwrite, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>>importLinkTypes");
        AdminImportLinkTypesTask task = new AdminImportLinkTypesTask(
                LinkTypeList, isOverwrite);

        TaskResult<List<LinkType>> result = super.executeTask(task, securitySession);
        List<LinkType> linkTypes = result.getResultObject();
        log.trace("<<<importLinkTypes");
        return linkTypes;
    }
    
    // Roles are imported together with their feature enablements and the Feature list in a single
    // task, so the task sees all three lists at once. Only the roles are returned.
    public List<Role> importRoles(
            List<Role> roles, List<RoleFeatureEnablement> roleFeatureEnablements, List<Feature> fets,
            boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>>importRoles");
        AdminImportRolesTask task = new AdminImportRolesTask(
                roles,roleFeatureEnablements,fets, isOverwrite);

        TaskResult<List<Role>> result = super.executeTask(task, securitySession);
        List<Role> roleLists = result.getResultObject();
        log.trace("<<<importRoles");
        return roleLists;
    }
    
    // Policies travel with their permissions and a map from numeric user group ids to paths, all
    // handed to one AdminImportSecurityPoliciesTask. The same kind of map is also taken by
    // importFolderTypes, importSearchConfigurations and importTransformers.
    public List<SecurityPolicy> importSecurityPolicies(
            List<SecurityPolicy> securityPolicies, List<SecurityPermissions> securityPermissions, NumericIdToStringMap userGroupIdToPathMap,
            boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>>importSecurityPolicies");
        AdminImportSecurityPoliciesTask task = new AdminImportSecurityPoliciesTask(
                securityPolicies,securityPermissions, userGroupIdToPathMap, isOverwrite);

        TaskResult<List<SecurityPolicy>> result = super.executeTask(task, securitySession);
        List<SecurityPolicy> secPolicyLists = result.getResultObject();
        log.trace("<<<importSecurityPolicies");
        return secPolicyLists;
    }
    
	// The user group task gets six inputs: field restrictions, groups, group brandings, links
	// between groups and restrictions, a branding id-to-name map and the overwrite flag. That map
	// is an IdToStringMap rather than the NumericIdToStringMap used by the other imports. Only the
	// processed groups come back.
	public List<UserGroup> importUserGroups(
	        List<FieldRestriction> fieldRestrictionList, List<UserGroup> userGroupList,
	        List<UserGroupBranding> userGroupBrandingList, List<UserGroupFieldRestrictionMap> userGroupFeildRestrictionMap,
	        IdToStringMap brandingIdToNameMap,boolean isOverwrite, SecuritySession securitySession)
	        throws BaseTeamsException {
		log.trace(">>>importUserGroups");
		AdminImportUserGroupsTask task = new AdminImportUserGroupsTask(
		        fieldRestrictionList, userGroupList, userGroupBrandingList,userGroupFeildRestrictionMap, brandingIdToNameMap,isOverwrite);

		TaskResult<List<UserGroup>> result = super.executeTask(task, securitySession);
		List<UserGroup> processedUserGroupList = result.getResultObject();
		log.trace("<<<importUserGroups");
		return processedUserGroupList;
	}
	
	// Folder types are passed as ContainerType objects, together with their inherited metadata
	// fields and the user group id-to-path map, in one task.
	public List<ContainerType> importFolderTypes(List<ContainerType> folderTypes,List<InheritedMetadataField>folderTypeInheritances,NumericIdToStringMap userGroupIdToPathMap, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>>importFolderTypes");
        AdminImportFolderTypesTask task = new AdminImportFolderTypesTask(folderTypes,folderTypeInheritances,userGroupIdToPathMap,isOverwrite);
        TaskResult<List<ContainerType>> result = super.executeTask(task, securitySession);
        List<ContainerType> containerTypesList = result.getResultObject();
        log.trace("<<<importFolderTypes");
        return containerTypesList;
    }
	// Interval facet profiles use their own task that takes only the list and the overwrite flag,
	// and the list comes back from the task result.
	public List<IntervalFacetProfile> importIntervalFacetProfiles(List<IntervalFacetProfile> intervalFacetProfiles,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>>importIntervalFacetProfiles");
        AdminImportIntervalFacetProfilesTask task = new AdminImportIntervalFacetProfilesTask(intervalFacetProfiles,isOverwrite);
        TaskResult<List<IntervalFacetProfile>> result = super.executeTask(task, securitySession);
        List<IntervalFacetProfile> interFacetPro = result.getResultObject();
        log.trace("<<<importIntervalFacetProfiles");
        return interFacetPro;
    }
	// Facet configurations use the same two-argument task shape as interval facet profiles and
	// return the list from the task result.
	public List<FacetConfiguration> importFacetConfigurations(List<FacetConfiguration> facetConfigurations,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>>importFacetConfigurations");
        AdminImportFacetConfigurationsTask task = new AdminImportFacetConfigurationsTask(facetConfigurations,isOverwrite);
        TaskResult<List<FacetConfiguration>> result = super.executeTask(task, securitySession);
        List<FacetConfiguration> facetConfs = result.getResultObject();
        log.trace("<<<importFacetConfigurations");
        return facetConfs;
    }
	// Takes two maps (user group ids, facet configuration ids to names) that the task does not use.
	// The facet configurations themselves are imported separately by importFacetConfigurations.
	public List<SearchConfiguration> importSearchConfigurations(List<SearchConfiguration> searchConfigurations,NumericIdToStringMap userGroupIdToPathMap,NumericIdToStringMap facetConfigurationIdToNameMap,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>>importSearchConfigurations");
        AdminImportSearchConfigurationsTask task = new AdminImportSearchConfigurationsTask(searchConfigurations,isOverwrite);
        TaskResult<List<SearchConfiguration>> result = super.executeTask(task, securitySession);
        List<SearchConfiguration> searchConfs = result.getResultObject();
        log.trace("<<<importSearchConfigurations");
        return searchConfs;
    }
	// Transformers carry four related lists (definitions, arguments, configuration attributes and
	// instances) plus the user group id-to-path map, all in one task. Only the TransformerInfo
	// objects are returned.
	public List<TransformerInfo> importTransformers(List<TransformerInfo> transformers,List<TransformerArgument>transformerArguments,List<TransformerConfigAttributes> transformerConfigurationAttributes ,List<TransformerInstance> transformerInstances ,NumericIdToStringMap userGroupIdToPathMap,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>>importTransformers");
        AdminImportTransformersTask task = new AdminImportTransformersTask(transformers,transformerArguments,transformerConfigurationAttributes,transformerInstances,userGroupIdToPathMap,isOverwrite);
        TaskResult<List<TransformerInfo>> result = super.executeTask(task, securitySession);
        List<TransformerInfo> transformerList = result.getResultObject();
        log.trace("<<<importTransformers");
        return transformerList;
    }
	// The metadata table import returns nothing, and the TaskResult from executeTask is dropped.
	// Callers learn of a failure only through a thrown BaseTeamsException.
	public void importCreateUpdateMetadataTable(DatabaseTable table,boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException{
	 log.trace(">>>importCreateUpdateMetadataTable");
	        final AdminImportCreateUpdateMetadataTableTask task = new AdminImportCreateUpdateMetadataTableTask(table,isOverwrite);
	        super.executeTask(task, securitySession);
        log.trace("<<<importCreateUpdateMetadataTable");
    }
    
    // Plain and cascading lookup tables go through separate tasks of the same shape: one table
    // object and the overwrite flag, with no return value.
    public void importCreateLookupTable(LookupTable table, boolean isOverwrite, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>>importCreateLookupTable");
        final AdminImportCreateLookupTableTask task = new AdminImportCreateLookupTableTask(
                table, isOverwrite);
        super.executeTask(task, securitySession);
        log.trace("<<<importCreateLookupTable");
    }
	// A CascadingLookupTable is handled only by this method's task; passing it to
	// importCreateLookupTable would need it to be a LookupTable, which the signatures here do not
	// show.
	public void importCreateCascadingLookupTable(CascadingLookupTable table, boolean isOverwrite, SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>>importCreateCascadingLookupTable");
        final AdminImportCreateCascadingLookupTableTask task = new AdminImportCreateCascadingLookupTableTask(
                table, isOverwrite);
        super.executeTask(task, securitySession);
        log.trace("<<<importCreateCascadingLookupTable");
    }
	// Both custom table editor methods take the same CustomTableConfiguration but run different
	// tasks, one for values and one for domains. Applying both kinds of change to a configuration
	// therefore takes two calls.
	public void importCustomTableEditorUpdateValue(CustomTableConfiguration conf,boolean isOverwrite,SecuritySession securitySession)throws BaseTeamsException {
		log.trace(">>>importCustomTableEditorUpdateValue");
		AdminImportCustomTableEditorUpdateValueTask task = new AdminImportCustomTableEditorUpdateValueTask(conf,isOverwrite);
		// This call has no super prefix, but because this bean declares no executeTask of its own,
		// it resolves to the same inherited method the other imports use.
		executeTask(task, securitySession);
		log.trace("<<<importCustomTableEditorUpdateValue");
	}
	public void importCustomTableEditorUpdateDomains(CustomTableConfiguration conf,boolean isOverwrite,SecuritySession securitySession)throws BaseTeamsException {
		log.trace(">>>importCustomTableEditorUpdateDomains");
		AdminImportCustomTableEditorUpdateDomainsTask task = new AdminImportCustomTableEditorUpdateDomainsTask(conf,isOverwrite);
		executeTask(task, securitySession);
		log.trace("<<<importCustomTableEditorUpdateDomains");
	}
	
	// Group mappings and field value mappings share the EmbeddedMetadataConfiguration type and are
	// told apart only by argument position. Swapping them would still compile and reach the task
	// unnoticed.
	public void importEmbeddedMetadataMappings(
	            List<EmbeddedMetadataConfiguration> embeddedMetadataGroupMappings,
	            List<EmbeddedMetadataConfiguration> embeddedMetadataFieldValueMappings, boolean isOverwrite,
	            SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>importEmbeddedMetadataMappings");
		final AdminImportEmbeddedMetadataMappingsTask task = new AdminImportEmbeddedMetadataMappingsTask(embeddedMetadataGroupMappings, embeddedMetadataFieldValueMappings, isOverwrite);
		super.executeTask(task, securitySession);
		log.trace("<<<importEmbeddedMetadataMappings");
	}
	
	// Custom tags arrive split by standard, with one list each for EXIF, IPTC and XMP, in the same
	// order in both the signature and the task constructor.
	public void importEmbeddedMetadataCustomTags(
	        List<EXIFCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsEXIF,
	        List<IPTCCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsIPTC,
	        List<XMPCustomEmbeddedMetadataConfiguration> embeddedMetadataCustomTagsXMP,
	        boolean isOverwrite, SecuritySession securitySession)
	        throws BaseTeamsException {
		log.trace(">>>importEmbeddedMetadataCustomTags");
		final AdminImportEmbeddedMetadataCustomTagsTask task = new AdminImportEmbeddedMetadataCustomTagsTask(
		        embeddedMetadataCustomTagsEXIF, 
		        embeddedMetadataCustomTagsIPTC, 
		        embeddedMetadataCustomTagsXMP, 
		        isOverwrite);
		super.executeTask(task, securitySession);
		log.trace("<<<importEmbeddedMetadataCustomTags");
	}
	
	// Media analysis metadata arrives as two raw JSON strings, image then video. This bean passes
	// them on unparsed, so any parsing or validation belongs to the task.
	public void importMediaAnalysisMetadata(
	        String mediaAnalysisMetadataImageJSON,
	        String mediaAnalysisMetadataVideoJSON,
	        boolean isOverwrite,
	        SecuritySession securitySession)
	        throws BaseTeamsException {
		log.trace(">>>importMediaAnalysisMetadata");
		final AdminImportMediaAnalysisMetadataTask task = new AdminImportMediaAnalysisMetadataTask(
		        mediaAnalysisMetadataImageJSON, 
		        mediaAnalysisMetadataVideoJSON, 
		        isOverwrite);
		super.executeTask(task, securitySession);
		log.trace("<<<importMediaAnalysisMetadata");
	}
	// Business units are imported as LookupValue entries. Unlike the other list imports, the exit
	// trace is written before the result object is read, which gives the same outcome because
	// reading the result happens after executeTask has already returned.
	public List<LookupValue> importBusinessUnits(List<LookupValue> businessUnits, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>>importBusinessUnits");
        final AdminImportBusinessUnitsTask task = new AdminImportBusinessUnitsTask(businessUnits, isOverwrite);
        TaskResult<List<LookupValue>> result = super.executeTask(task, securitySession);
        log.trace("<<<importBusinessUnits");
        return result.getResultObject();
    }

	    // Locales follow the same no-return pattern as the table imports: a list and the overwrite
	    // flag go into the task, and the TaskResult is not kept.
	    public void importMetadataLocales(List<MetadataLocale> localeList, boolean isOverwrite, SecuritySession securitySession) throws BaseTeamsException {
	        log.trace(">>>importMetadataLocales");
			final AdminImportMetadataLocalesTask task = new AdminImportMetadataLocalesTask(
			        localeList,
			        isOverwrite);
			// As in the other void imports, success is signalled only by this call returning
			// without a BaseTeamsException.
			super.executeTask(task, securitySession);
			log.trace("<<<importMetadataLocales");
		}
	 
	
}
