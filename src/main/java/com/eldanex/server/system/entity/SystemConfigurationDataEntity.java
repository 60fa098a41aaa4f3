package com.eldanex.server.system.entity;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.system.SystemConfigurationData;

/**
 * The SystemConfigurationDataEntity is the entity wrapper
 * for the SystemConfigurationData value object,
 * linked to its owning system setting component entity.
 *
 */

public class SystemConfigurationDataEntity implements TeamsEntity
{
    private Long id;

    /**
     * This is the value object the entity wraps. It is held as given, with no defensive copy made
     * here.
     */
    private SystemConfigurationData systemConfigurationData;
    
    /**
     * The owning component entity links this setting back to the component that holds it.
     */
    private SystemSettingComponentEntity systemSettingComponentEntity;
    
    @Override
    public TeamsNumberIdentifier getEntityId()
    {
        // The identifier is built on each call and wraps the id as it stands, so it wraps null
        // until setId has run.
        return new TeamsNumberIdentifier(id);    
    }

    /**
     * @return the id
     */
    public Long getId()
    {
        return id;
    }

    /**
     * @param id the id to set
     */
    public void setId(Long id)
    {
        this.id = id;
    }

    /**
     * @return the systemConfigurationData
     */
    public SystemConfigurationData getSystemConfigurationData()
    {
        return systemConfigurationData;
    }

    /**
     * @param systemConfigurationData the systemConfigurationData to set
     */
    public void setSystemConfigurationData(SystemConfigurationData systemConfigurationData)
    {
        this.systemConfigurationData = systemConfigurationData;
    }

    /**
     * @return the systemSettingComponentEntity
     */
    public SystemSettingComponentEntity getSystemSettingComponentEntity()
    {
        return systemSettingComponentEntity;
    }

    /**
     * @param systemSettingComponentEntity the systemSettingComponentEntity to set
     */
    public void setSystemSettingComponentEntity(SystemSettingComponentEntity systemSettingComponentEntity)
    {
        this.systemSettingComponentEntity = systemSettingComponentEntity;
    }
}
