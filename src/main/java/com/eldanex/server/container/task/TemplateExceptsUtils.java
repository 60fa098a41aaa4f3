/*
 * Copies each PropertyTemplateExcept into a new ContainerPropertyTemplateExceptEntity, keeping
 * input order. Each entity gets a composite key made from the template's content type and
 * container id, plus the property template id.
 */
package com.eldanex.server.container.task;

import com.eldanex.container.PropertyTemplateExcept;
import com.eldanex.server.container.entity.ContainerPropertyTemplateExcept;
import com.eldanex.server.container.entity.ContainerPropertyTemplateExceptEntity;

import java.util.ArrayList;
import java.util.List;

public class TemplateExceptsUtils {
	public static List<ContainerPropertyTemplateExceptEntity> convertToEntities(List<PropertyTemplateExcept> updatedTemplates) {
		List<ContainerPropertyTemplateExceptEntity> updatedEntities = null;		
		 // Sized to the input; a null list fails here with NullPointerException, while an empty
		 // list yields an empty result.
		 updatedEntities = new ArrayList<ContainerPropertyTemplateExceptEntity>(updatedTemplates.size());
		ContainerPropertyTemplateExceptEntity updatedEntity = null;
		ContainerPropertyTemplateExcept entityKey = null;
		for (PropertyTemplateExcept t : updatedTemplates) {
			// A fresh key is created for every element so that no two entities share one key
			// object.
			entityKey = new ContainerPropertyTemplateExcept();
			entityKey.setContentType(t.getContentType());
			entityKey.setId(t.getContainerId());
			updatedEntity = new ContainerPropertyTemplateExceptEntity();
			updatedEntity.setContentExceptId(entityKey);
			updatedEntity.setPropertyTemplateId(t.getPropertyTemplateId());
			updatedEntities.add(updatedEntity);
		}
		return updatedEntities;
	}
}
