/*
 * Persisted delivery-template record: the shared transformer instance fields plus the identifier
 * of a default file handling template, which DeliveryTemplateStorageManager copies to and from
 * DeliveryTemplate in both directions.
 */
package com.eldanex.server.export.template.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.transformer.entity.TransformerInstanceEntity;

public class DeliveryTemplateEntity extends TransformerInstanceEntity {
    private TeamsIdentifier defaultFileHandlingTemplate;
    
    public DeliveryTemplateEntity(){
        super();
    }

    public TeamsIdentifier getDefaultFileHandlingTemplate() {
        return defaultFileHandlingTemplate;
    }

    public void setDefaultFileHandlingTemplate( TeamsIdentifier defaultFileHandlingTemplate ) {
        this.defaultFileHandlingTemplate = defaultFileHandlingTemplate;
    }

    
}
