package com.eldanex.server.export.template.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.export.templates.DeliveryTemplateDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.entity.TransformerInfoEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transfer.TransferSchemeManager;
import com.eldanex.transformer.TransformerConstants;
import com.eldanex.transformer.TransformerProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivery templates are stored as managed directory transformer instances, and this class adds
 * only the default file handling template on top of the base mapping.
 */
public class DeliveryTemplateStorageManager extends  TransformerInstanceStorageManager<DeliveryTemplate, DeliveryTemplateEntity>
{
    /**
     * This is the fixed id of the share assets template, which retrieveDeliveryTemplateDescriptors
     * hides in one case.
     */
    public static final TeamsIdentifier shareAssetDeliveryId = new TeamsIdentifier("ELDANEX.DELIVERY.SHARE ASSETS");

	/**
     * Retrieves the descriptors of all managed directory delivery templates.
     * The share assets template is left out when only one transfer scheme
     * is available.
     * <p>
     * @param session - the SecuritySession
     * @param storageContext - the StorageContext for this operation
     * @return A list of delivery template descriptors
     * @throws BaseTeamsException
     */
    public List<DeliveryTemplateDescriptor>  retrieveDeliveryTemplateDescriptors(SecuritySession session, StorageContext storageContext) 
    throws BaseTeamsException {
        TransformerProperties transformerProperties  = new TransformerProperties();
        // Only managed directory transformer instances are loaded, so other transformer types
        // never appear as delivery templates.
        transformerProperties.setTransformerType(TransformerConstants.TRANSFORMER_TYPE.MANAGED_DIRECTORY);
    	List<DeliveryTemplate> deliveryTemplates = retrieveTransformerInstance(transformerProperties, session, storageContext);
    	// The number of transfer schemes decides whether the share assets template is listed. If
    	// the array is empty, length is 0, so nothing is filtered.
    	String[] transferSchemes = TransferSchemeManager.getInstance().getTransferSchemes();
        List<DeliveryTemplateDescriptor> descriptors = new ArrayList<DeliveryTemplateDescriptor>();
        for (DeliveryTemplate deliveryTemplate : deliveryTemplates) {
            // The template is skipped only when exactly one transfer scheme exists. With 2 or more
            // schemes, it stays in the list.
            if (transferSchemes.length == 1 && deliveryTemplate.getId().equals(shareAssetDeliveryId)) 
                continue;
            DeliveryTemplateDescriptor  descriptor = new DeliveryTemplateDescriptor();
            descriptor.setId(deliveryTemplate.getId());
            descriptor.setName(deliveryTemplate.getName());
            descriptor.setDescription(deliveryTemplate.getDescription());
            descriptor.setDefaultFileHandlingTemplate(deliveryTemplate.getDefaultFileHandlingTemplate());
            descriptors.add(descriptor);
        }
        return descriptors;
    }

	/**
     * Creates the <code>TransformerInstanceEntity</code>
     * 
     * @return <code>DeliveryTemplateEntity</code>
     */
    protected TransformerInstanceEntity createTransformerInstanceEntity() {
        return new DeliveryTemplateEntity();
    }
    
    
    /**
     * This entity class has to match what createTransformerInstanceEntity returns, because the
     * casts in convert depend on it.
     */
    protected Class getTransformerInstanceClass() {
        return DeliveryTemplateEntity.class;
    }

    /**
     * The entity is ignored here. Fields are filled in afterwards by convert.
     */
    protected DeliveryTemplate createInstance(TransformerInstanceEntity entity) {
        return new DeliveryTemplate();
    }

    /**
     * Convert any additional data from <code>TransformerInstanceEntity</code>
     * class on top of the base <code>TransformerInstance</code>.
     * 
     * @param loaded
     *            <code>TransformerInstanceEntity</code>
     * @param transformerInstance
     *            <code>TransformerInstance</code>
     * @param infoEntity
     *            <code>TransformerInfoEntity</code>
     */
    protected void convert(TransformerInstanceEntity loaded,
            DeliveryTemplate transformerInstance,
            TransformerInfoEntity infoEntity) {
        // Let the super class convert the attributes from base class
        super.convert(loaded, transformerInstance, infoEntity);
        
        // This cast assumes every loaded entity is a DeliveryTemplateEntity. Any other subclass
        // throws a ClassCastException.
        TeamsIdentifier ft = ((DeliveryTemplateEntity)loaded).getDefaultFileHandlingTemplate();
        transformerInstance.setDefaultFileHandlingTemplate(ft);
    }

    /**
     * The superclass must build the entity through createTransformerInstanceEntity, or the cast
     * below fails.
     */
    protected TransformerInstanceEntity convertToTranformerInstanceEntity(
            DeliveryTemplate transformerInstance) throws BaseTeamsException {
        // Let the super class create the entity with the base class attributes
        TransformerInstanceEntity tranformerInstanceEntity = super
                .convertToTranformerInstanceEntity(transformerInstance);
        ((DeliveryTemplateEntity)tranformerInstanceEntity).setDefaultFileHandlingTemplate(transformerInstance.getDefaultFileHandlingTemplate());
        return tranformerInstanceEntity;
    }

}
