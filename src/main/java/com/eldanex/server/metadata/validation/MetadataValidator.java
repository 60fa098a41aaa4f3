/*
 * Declares a check of a metadata configuration against reference data within a security session,
 * with a separate accessor for the resulting messages.
 */
package com.eldanex.server.metadata.validation;

import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.MetadataReferenceData;
import com.eldanex.security.SecuritySession;

import java.util.List;

public interface MetadataValidator
{
	/**
	 * Declares no checked exceptions, so the verdict comes back as a boolean.
	 */
	public boolean validateMetadata (MetadataConfiguration configuration,
		MetadataReferenceData referenceData, SecuritySession session);

	/**
	 * The returned List is raw, so callers must cast its elements.
	 */
	public List getValidationMessages ();
}
