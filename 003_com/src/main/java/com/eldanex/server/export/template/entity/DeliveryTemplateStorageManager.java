/*
 * Keeps delivery templates as transformer instances through the inherited storage manager, adding
 * the default file handling template to the shared fields in both directions of conversion. It
 * lists descriptors for the managed-directory instances, and hides the built-in share-assets
 * template when only one transfer scheme exists. It also counts, per template id, the rows in
 * DELIVERY_TEMPLATE_EXCEPTIONS that match any of a set of user groups. To do this it builds the
 * group id list as SQL text in batches of 1000 and hands the query to a private helper, which
 * trims the trailing comma and closes the last list.
 */
package com.eldanex.server.export.template.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.DeliveryTemplateDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerProperties;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeliveryTemplateStorageManager extends TransformerInstanceStorageManager<DeliveryTemplate, DeliveryTemplateEntity> {

    /**
     * Id of the built-in share-assets delivery template, compared with equals against each
     * retrieved template id.
     */
    public static final TeamsIdentifier shareAssetDeliveryId = new TeamsIdentifier(
            "ELDANEX.DELIVERY.SHARE ASSETS");
    
    
    /**
     * Builds one descriptor per retrieved template, carrying its id, name, description and default
     * file handling template, in a new list.
     */
    public List<DeliveryTemplateDescriptor> retrieveDeliveryTemplateDescriptors(SecuritySession securitySession,
            StorageContext storageContext)  throws BaseTeamsException{
        TransformerProperties transformerProperties = new TransformerProperties();
        // Only this transformer type is requested from the inherited lookup.
        transformerProperties.setTransformerType(TransformerConstants.TRANSFORMER_TYPE.MANAGED_DIRECTORY);

        List<DeliveryTemplate> deliveryTemplates = retrieveTransformerInstance(transformerProperties,  securitySession,
            storageContext);

        // If only one transfer scheme is available, leave out the built in
        // share asset delivery template.
        String[] transferSchemes = TransferSchemeManager.getInstance().getTransferSchemes();
        
        List<DeliveryTemplateDescriptor> descriptors = new ArrayList<DeliveryTemplateDescriptor>();
        for (DeliveryTemplate deliveryTemplate : deliveryTemplates) {

            // The check runs per template, so with two or more schemes the share-assets template
            // is listed like any other.
            if (transferSchemes.length == 1 && deliveryTemplate.getId().equals(shareAssetDeliveryId)) {
                continue;
            } else {
                DeliveryTemplateDescriptor descriptor = new DeliveryTemplateDescriptor();
                descriptor.setId(deliveryTemplate.getId());
                descriptor.setName(deliveryTemplate.getName());
                descriptor.setDescription(deliveryTemplate.getDescription());
                descriptor.setDefaultFileHandlingTemplate(deliveryTemplate.getDefaultFileHandlingTemplate());

                descriptors.add(descriptor);
            }
            

        }

        return descriptors;
    }    

    /**
     * Factory hook for the base class; the entity it builds must be a DeliveryTemplateEntity,
     * because both conversions below cast to it.
     */
    @Override
    protected TransformerInstanceEntity createTransformerInstanceEntity() {
        return new DeliveryTemplateEntity();
    }

    /**
     * Entity class reported to the base storage manager, matching the factory above.
     */
    @Override
    protected Class getTransformerInstanceClass() {
        return DeliveryTemplateEntity.class;
    }

    /**
     * Returns an empty template whose fields are filled afterwards by convert; the entity argument
     * is not read here.
     */
    @Override
    protected DeliveryTemplate createInstance(TransformerInstanceEntity entity) {
        return new DeliveryTemplate();
    }
    @Override
    protected void convert(TransformerInstanceEntity loaded, DeliveryTemplate transformerInstance, TransformerInfoEntity infoEntity) {
        // The base fields are copied first and only the default file handling template is added
        // here; the cast throws ClassCastException for any entity that is not a
        // DeliveryTemplateEntity.
        super.convert(loaded, transformerInstance, infoEntity);
        
        TeamsIdentifier ft = ((DeliveryTemplateEntity)loaded).getDefaultFileHandlingTemplate();
        transformerInstance.setDefaultFileHandlingTemplate( ft );
    }
    
    
    
    @Override
    protected TransformerInstanceEntity convertToTranformerInstanceEntity (DeliveryTemplate transformerInstance) 
    throws BaseTeamsException{
        // The next line casts the inherited result to DeliveryTemplateEntity, so that result must
        // be one for the default file handling template to be stored.
        TransformerInstanceEntity tranformerInstanceEntity = super.convertToTranformerInstanceEntity (transformerInstance);
        ((DeliveryTemplateEntity)tranformerInstanceEntity).setDefaultFileHandlingTemplate( transformerInstance.getDefaultFileHandlingTemplate() );
        
        return  tranformerInstanceEntity;
    }
    
    /**
     * Returns a map from template id to the number of matching exception rows; a template with no
     * row for these groups is absent rather than mapped to zero. Example: ids 5 and 9 give the
     * text "USERGROUP_ID in (5,9,", which the helper turns into "USERGROUP_ID in (5,9)". A
     * SQLException while reading rows becomes a BaseTeamsException with fixed message keys.
     */
    public Map<TeamsIdentifier,Long> deliveryTemplateRestriction(UserGroup[] userGroupArray, StorageContext storageContext)throws BaseTeamsException {
        Map<TeamsIdentifier,Long> templateIdToUserGroupCountMap =new HashMap<TeamsIdentifier,Long>();
        StringBuilder sb=new StringBuilder("USERGROUP_ID in (");
        int batchSize = 1000; // the ids are split into "in" lists of at most this many values
        int count=0;
        ResultSet rs;
        try{
            // An empty array must return here, or the helper would trim the open parenthesis
            // instead of a comma and produce an unbalanced query.
            if (userGroupArray.length == 0) {
                return templateIdToUserGroupCountMap;
            }
            for(UserGroup usergroup : userGroupArray) {
                // Once 1000 ids are in the current list, its trailing comma is dropped and a new
                // list is opened with OR. Example: 1001 groups give "USERGROUP_ID in
                // (id1,...,id1000) OR USERGROUP_ID in (id1001,".
                if(count == batchSize){
                    String queryParam = sb.toString() ;
                    queryParam = queryParam.substring(0, queryParam.length()-1);
                    sb = new StringBuilder(queryParam);   
                    sb.append(") OR USERGROUP_ID in (");
                    count=0;
                }
                // Each id is appended as a numeric literal from asLong and followed by a comma,
                // which the next batch or the helper removes.
                sb.append(usergroup.getId().asLong());
                sb.append(",");
                count++;
            }
            rs= retrievetemplateIdToUserGroupCountMap(sb.toString(),storageContext);
            while(rs.next()) {
               // Column 1 is the transformer id as text and column 2 is its row count.
               templateIdToUserGroupCountMap.put(new TeamsIdentifier(rs.getString(1)),rs.getLong(2));
            }  
        }catch (SQLException e) {
            throw new BaseTeamsException("message.error.cannot.verify.restrictions-on.delivery.templates.for.usergroup","message.error.cannot.verify.restrictions.on.delivery.templates.for.usergroup");
        }
        return templateIdToUserGroupCountMap;
    }

    /**
     * Expects the clause text ending in a comma and missing its final closing parenthesis; the SQL
     * below adds that parenthesis before GROUP BY, and the statement is prepared from the finished
     * text with no bound parameters.
     */
    private ResultSet retrievetemplateIdToUserGroupCountMap(String queryParam, StorageContext storageContext) throws BaseTeamsException {
        queryParam = queryParam.substring(0, queryParam.length()-1);  // removing the trailing comma
        Connection connection;
        String sql;
        PreparedStatement ps;
        try{
            connection = storageContext.getJDBCConnection();
            sql = "SELECT TRANSFORMER_ID,COUNT(*) FROM DELIVERY_TEMPLATE_EXCEPTIONS where "+queryParam+") GROUP BY TRANSFORMER_ID";
            ps = connection.prepareStatement(sql);
            return ps.executeQuery();  
        }catch (SQLException e) {
            throw new BaseTeamsException("message.error.cannot.verify.restrictions-on.delivery.templates.for.usergroup","message.error.cannot.verify.restrictions.on.delivery.templates.for.usergroup");
        }
    }    
}
