/*
 * JAXB-bound file handling template that adds a map from content type to asset file handling
 * template id, which the simple service uses to choose the template for each asset.
 */
package com.eldanex.server.export.template.service;

import com.eldanex.export.templates.FileHandlingTemplate;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType (name = "SimpleFileHandlingTemplate", namespace = "http://www.eldanex.com/ws/api")
@XmlRootElement (name = "SimpleFileHandlingTemplate")
public class SimpleFileHandlingTemplate extends FileHandlingTemplate {
    
    // Keys are content types, with "Other" as the fallback key, and values are compared with asset
    // template ids; a null map gives no match in the service.
    private Map<String,String> _contentTypeToAssetFileHandlingTemplate;
    
    public SimpleFileHandlingTemplate(){
        super();
    }

    public Map<String,String> getContentTypeToAssetFileHandlingTemplate() {
        return _contentTypeToAssetFileHandlingTemplate;
    }

    public void setContentTypeToAssetFileHandlingTemplate( Map<String,String> contentTypeToAssetFileHandlingTemplate ) {
        _contentTypeToAssetFileHandlingTemplate = contentTypeToAssetFileHandlingTemplate;
    }

    

}
