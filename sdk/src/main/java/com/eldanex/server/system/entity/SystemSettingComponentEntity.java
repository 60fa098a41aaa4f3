package com.eldanex.server.system.entity;

import java.util.Set;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.system.SystemSettingComponent;

/**
 * Storage form of a system setting component (table SYSTEM_SETTINGS_COMPONENT), with the settings
 * that belong to it.
 */
public class SystemSettingComponentEntity implements TeamsEntity
{
	private Long id;
	private SystemSettingComponent systemSettingComponent;
	private Set<SystemConfigurationDataEntity> systemConfigurationDataEntity;

	@Override
	public TeamsNumberIdentifier getEntityId()
	{
		return new TeamsNumberIdentifier(id);
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public SystemSettingComponent getSystemSettingComponent()
	{
		return systemSettingComponent;
	}

	public void setSystemSettingComponent(SystemSettingComponent systemSettingComponent)
	{
		this.systemSettingComponent = systemSettingComponent;
	}

	public Set<SystemConfigurationDataEntity> getSystemConfigurationDataEntity()
	{
		return systemConfigurationDataEntity;
	}

	public void setSystemConfigurationDataEntity(Set<SystemConfigurationDataEntity> systemConfigurationDataEntity)
	{
		this.systemConfigurationDataEntity = systemConfigurationDataEntity;
	}
}
