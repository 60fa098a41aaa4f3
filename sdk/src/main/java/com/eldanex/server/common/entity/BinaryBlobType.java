package com.eldanex.server.common.entity;

import java.sql.Blob;

import org.hibernate.type.AbstractSingleColumnStandardBasicType;
import org.hibernate.type.descriptor.java.BlobTypeDescriptor;
import org.hibernate.type.descriptor.sql.VarbinaryTypeDescriptor;

/**
 * Hibernate type of a {@link Blob} property kept in a plain binary column (PostgreSQL BYTEA): bound
 * with setBytes and read with getBytes, wrapped as a Blob. Hibernate's own "blob" type takes
 * PostgreSQL's large objects (OID columns) instead, which the plain JDBC of the tools
 * (LobUtil.setBlobAtColumn, setBinaryStream) cannot write.
 */
public class BinaryBlobType extends AbstractSingleColumnStandardBasicType<Blob>
{
	private static final long serialVersionUID = 1L;

	public BinaryBlobType()
	{
		super(VarbinaryTypeDescriptor.INSTANCE, BlobTypeDescriptor.INSTANCE);
	}

	@Override
	public String getName()
	{
		return "binary_blob";
	}
}
