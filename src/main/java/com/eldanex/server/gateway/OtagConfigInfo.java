/*
 * Holds the trusted key and resource name together so that one task result can carry both values;
 * the constructor routes each value through its setter.
 */
package com.eldanex.server.gateway;

public class OtagConfigInfo {
    
    String trustedKey;
    String resourceName;
    
    public OtagConfigInfo( String trustedKey, String resourceName ) {
        
        setTrustedKey( trustedKey );
        setResourceName( resourceName );
        
    }
 
    
    public String getTrustedKey() {
        return trustedKey;
    }
    public void setTrustedKey( String trustedKey ) {
        this.trustedKey = trustedKey;
    }
    public String getResourceName() {
        return resourceName;
    }
    public void setResourceName( String resourceName ) {
        this.resourceName = resourceName;
    }

}
