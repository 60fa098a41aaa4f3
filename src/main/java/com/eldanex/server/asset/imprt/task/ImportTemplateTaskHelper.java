package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportTemplate;
import com.eldanex.asset.imprt.services.ImportTemplateDataLoadRequest;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnModelTask;
import com.eldanex.server.asset.security.task.RetrieveSecurityPoliciesForAssetsTask;
import com.eldanex.server.asset.vocabulary.task.RetrieveTermAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.user.task.RetrieveUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.vocabulary.Term;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for import Template task related functions
 */

class ImportTemplateTaskHelper {

    private static final Log log = LogFactory.getLog ( ImportTemplateTaskHelper.class );

    /**
     * Responsible for loading all data requested by the ImportTemplateDataLoadRequest object
     *
     * @param importTemplateDataLoadRequest - the object containing the load request i.e. which data should be loaded
     * @param assetArray - the list of asset objects to be loaded with the requested data.
     * @param request - the task request originally made
     * @param session - the current user's session
     * @throws BaseTeamsException - indicating that a system component error has occurred.
     */
    static void enforceDataLoadRequest ( ImportTemplateDataLoadRequest importTemplateDataLoadRequest,
                                         AssetEntity[] assetArray, TaskRequest request,
                                         SecuritySession session ) throws BaseTeamsException {
        if ( importTemplateDataLoadRequest != null ) {

            if ( importTemplateDataLoadRequest.isLoadMetadata () )
                loadMetadata ( assetArray, request, session );

            if ( importTemplateDataLoadRequest.isLoadSecurityPolicies () )
                loadSecurityPolicies ( assetArray, request, session );

            if ( importTemplateDataLoadRequest.isLoadCategories () )
                loadCategories ( assetArray, request, session );
        }
    }

    /**
     * responsible for creating an ImportTemplate object from an Asset object
     *
     * @param asset - asset out of which a new ImportTemplate object is created
     * @return ImportTemplate - new ImportTemplate object which is created
     */
    static ImportTemplate createImportTemplate ( Asset asset ) {
        ImportTemplate importTemplate = new ImportTemplate ();
        importTemplate.setId ( asset.getAssetId ().asString () );
        importTemplate.setName ( asset.getName () );
        importTemplate.setMetadataModelId ( asset.getMetadataModelId ().asString () );
        importTemplate.setCreatedBy ( asset.getCreatorId ().asString () );
        importTemplate.setCreatedDate ( asset.getDateCreated () );

        Date updateDate = null;
        if ( asset.getDateLastUpdated () != null ) {
            updateDate = asset.getDateLastUpdated ();
        }
        importTemplate.setUpdateDate ( updateDate );

        boolean canEdit = asset.getAccessControlDescriptor ().hasPermission ( "text.securityPolicy.permission.MetaDataEditPermission" );
        boolean canDelete = asset.getAccessControlDescriptor ().hasPermission ( "text.securityPolicy.permission.DeleteAssetPermission" );

        importTemplate.setCanDelete ( canDelete );
        importTemplate.setCanEdit ( canEdit );

        importTemplate.setMetadatCollection ( asset.getMetadata () );
        importTemplate.setSecurityPolicyList ( asset.getSecurityPolicyList () );
        importTemplate.setCategoryList ( asset.getVocabTermList () );

        return importTemplate;
    }

    /**
     * Responsible for loading security policy objects for the specified array of assets
     *
     * @param assetArray the assets for which to load the security data
     * @param request the task request associated with this call, if any
     * @param session the user's session
     * @throws BaseTeamsException - indicating that a system component error has occurred, the security policies
     * could not be loaded.
     */
    private static void loadSecurityPolicies ( AssetEntity[] assetArray, TaskRequest request, SecuritySession session ) throws BaseTeamsException {
        log.trace ( ">>loadSecurityPolicies()" );

        RetrieveSecurityPoliciesForAssetsTask policiesTask =
                new RetrieveSecurityPoliciesForAssetsTask (assetArray);

        TaskResult result = policiesTask.execute ( request, session );

        if ( !result.isResultSuccessful () ) {

            log.warn ( "Unable to load security policies" );
            throw new BaseTeamsException ( "messsage.error.asset.cant-load-security-data", "Unable to load security policies" );

        }

        AssetIdMap map = ( AssetIdMap ) result.getResultObject ();
        for ( int i = 0 ; i < assetArray.length ; i++ ) {

            SecurityPolicy[] securityPolicies =
                    ( SecurityPolicy[] ) map
                            .getAssociatedObjectForAssetId ( assetArray[i].getAsset ().getAssetId () );
            // Note: cannot assume that an entry exists for each asset Id.
            if ( securityPolicies == null )
                securityPolicies = new SecurityPolicy[0];

            assetArray[i].getAsset ().setSecurityPolicies ( securityPolicies );
        }

        log.trace ( "<<loadSecutityPolicies()" );
    }

    /**
     * responsible for loading metadata information, if it exists, for the given assets
     *
     * @param assetArray - the assets for which to load the metadata data
     * @param request - original request if any
     * @param session - the user's session
     * @throws BaseTeamsException - indicating that a system component error has occurred, the metadata
     * could not be loaded.
     */
    private static void loadMetadata ( AssetEntity[] assetArray, TaskRequest request,
                                       SecuritySession session ) throws BaseTeamsException {

        log.trace ( ">>loadMetadata()" );
        AssetIdMap<MetadataModel> metadataModelMap = ( AssetIdMap ) CacheManager.getInstance ().getCachedObject ( "IMPORT", "IMPORT_TEMPLATES" );

        for ( int i = 0 ; i < assetArray.length ; i++ ) {

            AssetIdentifier assetId = assetArray[i].getAsset ().getAssetId ();
            if ( metadataModelMap == null || ! metadataModelMap.containsAssetId ( assetId ) ) {
                metadataModelMap = loadMetadataInfo ( assetArray, request, session );
            }
            MetadataCollection metadataCollection =
                    ( MetadataCollection ) metadataModelMap.getAssociatedObjectForAssetId ( assetId );
            assetArray[i].getAsset ().setMetadata ( metadataCollection );

        }

        log.trace ( "<<loadMetadata()" );
    }

    /**
     * Responsible for loading metadata information for assets for which metadata has not yet been loaded
     *
     * @param assetArray - the assets for which to load metadata.
     * @param request - the task request associated with this call, if any.
     * @param session - the User's session.
     */
    private static AssetIdMap< MetadataModel > loadMetadataInfo ( AssetEntity[] assetArray, TaskRequest request, SecuritySession session ) throws BaseTeamsException {

        log.trace ( ">>loadMetadataInfo()" );

        AssetIdMap<MetadataModel> metadataModelMap = ( AssetIdMap ) CacheManager.getInstance ().getCachedObject ( "IMPORT", "IMPORT_TEMPLATES" );

        RetrieveMetadataBasedOnModelTask metadataTask = null;

        if ( session.isSystemAdministrator () ) {
            metadataTask = new RetrieveMetadataBasedOnModelTask (assetArray);
        }
        else {
            RetrieveImportTemplateIDSTask getTemplateIdsTask =
                    new RetrieveImportTemplateIDSTask ();
            List< AssetIdentifier > templateIds =
                    getTemplateIdsTask.execute ( request, session ).getResultObject ();

            metadataTask =
                    new RetrieveMetadataBasedOnModelTask (
                            templateIds.toArray ( new AssetIdentifier[0] ) );

        }

        SecuritySession sysAdminSecSession = null;

        //if user is not System Admin then client will get metadata as System Admin user.
        if ( ! session.isSystemAdministrator () ) {

            // get all sys admin users
            UserCriteria userCriteria = new UserCriteria ();
            userCriteria.setRoleId ( new RoleIdentifier ( 1L ) );
            RetrieveUsersTask retrieveUsersTask = new RetrieveUsersTask ( userCriteria );
            List< TeamsUser > teamsAdminUsers = ( List< TeamsUser > ) retrieveUsersTask.execute ( request, session ).getResultObject ();
            if ( teamsAdminUsers == null || teamsAdminUsers.size () == 0 ) {
                throw new BaseTeamsException(ErrorCode.SECURITY.GEN, "No Admin User Found");
            }
            String adminLoginName = null;
            for ( TeamsUser adminUser : teamsAdminUsers ) {
                if ( ! adminUser.isDisabled () ) {
                    adminLoginName = adminUser.getLoginName ();
                    break;
                }
            }
            if ( adminLoginName == null ) {
                throw new BaseTeamsException(ErrorCode.SECURITY.GEN, "No Enabled Admin User Found");
            }

            // create sysadmin security session
            sysAdminSecSession = ( new CreateLocalSessionTask ( adminLoginName ) ).execute ( request, session ).getResultObject ();
        }

        metadataTask.setLoadMultilingualMetadata ( true );

        TaskResult result = null;
        if ( session.isSystemAdministrator () ) {
            result = metadataTask.execute ( request, session );
        }
        else {
            result = metadataTask.execute ( request, sysAdminSecSession );
        }

        if ( ! result.isResultSuccessful () ) {
            log.warn ( "Unable to load metadata" );
            throw TeamsExceptionUtils.buildExceptionFromBulkResult ( "ComponentMsg131114", "Unable to load metadata ", result.getResultDetails () );
        }

        metadataModelMap = ( AssetIdMap ) result.getResultObject ();
        CacheManager.getInstance ().setCachedObject ( "IMPORT", "IMPORT_TEMPLATES", metadataModelMap );

        log.trace ( "<<loadMetadataInfo()" );

        return metadataModelMap;
    }

    /**
     * Responsible for loading category objects for the specified array of assets
     *
     * @param assetArray - the assets for which to load the category data
     * @param request - the task request associated with this call, if any
     * @param session - the user's session
     * @throws BaseTeamsException - indicating that a system component error has occurred,
     * the category data could not be loaded.
     */
    private static void loadCategories ( AssetEntity[] assetArray, TaskRequest request, SecuritySession session ) throws BaseTeamsException {
        log.trace ( ">>loadCategories()" );

        RetrieveTermAssignmentsTask categoriesTask = new RetrieveTermAssignmentsTask (
                assetArray, true );

        TaskResult result = categoriesTask.execute ( request, session );

        if ( ! result.isResultSuccessful () ) {

            log.warn ( "Unable to load categories" );
            throw new BaseTeamsException ( "messsage.error.asset.cant-load-terms", "Unable to load categories" );

        }

        AssetIdMap vocabMap = ( AssetIdMap ) result.getResultObject ();
        for ( int i = 0 ; i < assetArray.length ; i++ ) {

            List< Term > categoryList =
                    ( List< Term > ) vocabMap.getAssociatedObjectForAssetId ( assetArray[i].getAsset ().getAssetId () );

            assetArray[i].getAsset ().setVocabTermList ( categoryList );
        }

        log.trace ( "<<loadCategories()" );

    }

}
