package com.eldanex.server.vocabulary.entity;

import javax.persistence.AttributeConverter;

/**
 * Stores the node id that a term assignment keeps as a string (HibernateAssignmentId) in the numeric
 * NODE_ID column of NODES_FOR_UOIS (Vocabulary.hbm.xml).
 */
public class NodeIdConverter implements AttributeConverter<String, Long>
{
	@Override
	public Long convertToDatabaseColumn(String nodeId)
	{
		return nodeId == null ? null : Long.valueOf(nodeId.trim());
	}

	@Override
	public String convertToEntityAttribute(Long nodeId)
	{
		return nodeId == null ? null : nodeId.toString();
	}
}
