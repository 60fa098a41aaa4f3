package com.eldanex.server.system.entity;

import java.util.Set;

import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.system.SystemSettingConfigurationGroup;

/**
 * Storage form of a system settings group (table SYSTEM_SETTINGS_GROUP), with its components.
 */
public class SystemSettingConfigurationGroupEntity implements TeamsEntity
{
	private Long id;
	private SystemSettingConfigurationGroup systemSettingConfigurationGroup;
	private Set<SystemSettingComponentEntity> systemSettingComponentEntity;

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

	public SystemSettingConfigurationGroup getSystemSettingConfigurationGroup()
	{
		return systemSettingConfigurationGroup;
	}

	public void setSystemSettingConfigurationGroup(SystemSettingConfigurationGroup systemSettingConfigurationGroup)
	{
		this.systemSettingConfigurationGroup = systemSettingConfigurationGroup;
	}

	public Set<SystemSettingComponentEntity> getSystemSettingComponentEntity()
	{
		return systemSettingComponentEntity;
	}

	public void setSystemSettingComponentEntity(Set<SystemSettingComponentEntity> systemSettingComponentEntity)
	{
		this.systemSettingComponentEntity = systemSettingComponentEntity;
	}
}
