/*
 * All four fields are set once in the constructor and only read afterwards, so an instance never
 * changes.
 */
package com.eldanex.server.container.entity;

import com.eldanex.container.TreeDescriptor;
import com.eldanex.entity.TeamsIdentifier;

/**
 * Simple class to represent the related src, related, treeDescriptor, and sequence number of a container relation.
 */
public class ContainerRelation 
{
	private TeamsIdentifier src;
	private TeamsIdentifier related;
	private TreeDescriptor treeDescriptor;
	private long sequenceNumber;
	
	/**
	 * Takes related before src, the reverse of the field order, so callers must pass the related
	 * id first.
	 */
	public ContainerRelation(TeamsIdentifier related, TeamsIdentifier src, TreeDescriptor treeDescriptor, long sequenceNumber) {
		super();
		this.src = src;
		this.related = related;
		this.treeDescriptor = treeDescriptor;
		this.sequenceNumber = sequenceNumber;
	}

	public TeamsIdentifier getSrc() {
		return src;
	}

	public TeamsIdentifier getRelated() {
		return related;
	}

	public TreeDescriptor getTreeDescriptor() {
		return treeDescriptor;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}
}
