package com.eldanex.server.branding.entity;

import com.eldanex.branding.Branding;
import com.eldanex.branding.NoBrandingExistsException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

/**
 * Storage operations for Branding objects; most take the caller's StorageContext, and many also
 * take the SecuritySession of the logged-in user.
 */
public interface BrandingStorageManagerInterface
{
    /**
     * Marks the given branding as the default one that retrieveDefaultBranding returns.
     */
    public void setDefaultBranding(Branding defaultBrand, StorageContext storageContext, SecuritySession loggedInUser) throws BaseTeamsException;
    
    /**
     * Retrieve the default Branding (look up the default values), and if none exists, throw an exception
     * @return
     * @throws NoBrandingExistsException
     * @throws BaseTeamsException
     */
    public Branding retrieveDefaultBranding(StorageContext storageContext, SecuritySession loggedInUser) 
        throws NoBrandingExistsException, BaseTeamsException;
    
    
   
    /**
     * Retrieve the Branding for the given user
     * @return
     * @throws NoBrandingExistsException
     * @throws BaseTeamsException
     */
    public Branding retrieveBranding(UserIdentifier userId, StorageContext storageContext, SecuritySession loggedInUser)
        throws NoBrandingExistsException, BaseTeamsException;
    
    
    
    /**
     * Retrieve the Branding based on branding Id
     * @return Branding
     * @throws NoBrandingExistsException
     * @throws BaseTeamsException
     */
    public Branding retrieveBrandingById(TeamsIdentifier brandingId, StorageContext storageContext) throws NoBrandingExistsException, BaseTeamsException;
    
    /**
     * Add a new Branding instance. 
     * @param brandingToAdd
     * @return
     * @throws BaseTeamsException 
     */
    public TeamsIdentifier addBranding(Branding brandingToAdd, StorageContext storageContext, SecuritySession loggedInUser) throws BaseTeamsException;
    
    /**
     * Update a existing Branding instance, based on the id specified in the parameter.
     * @param aBrand
     * @throws BaseTeamsException
     */
    public void updateBranding(Branding aBrand, StorageContext storageContext, SecuritySession loggedInUser) throws BaseTeamsException;
    
    /**
     * Deleteing an existing branding.
     * @param aBrand
     * @throws BaseTeamsException
     */
    public void deleteBranding(Branding aBrand, StorageContext storageContext, SecuritySession loggedInUser) throws BaseTeamsException;

    /**
     * Retrieve the Branding for a language and country.
     * 
     * @param language
     * @param country
     * @return Branding for Language and Country, or default
     * @throws BaseTeamsException
     */
    public Branding retrieveBrandingForLocale(String language, String country, StorageContext aContext) throws BaseTeamsException;
  
}
