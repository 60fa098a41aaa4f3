/*
 * Entity holding its own id plus the uoiId and exportURLId it links, exposing the id as a
 * TeamsIdentifier through the TeamsEntity interface.
 */
package com.eldanex.server.export.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportURLAssetsEntity implements TeamsEntity, Serializable {
	
	private static final Log log = LogFactory.getLog(ExportURLAssetsEntity.class);
	private String id = null;
	private String uoiId = null;
	private String exportURLId = null;
	
	@Override
	public TeamsIdentifier getEntityId() {
		// A new TeamsIdentifier is built from id on every call.
		return new TeamsIdentifier(id);
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUoiId() {
		return uoiId;
	}

	public void setUoiId(String uoiId) {
		this.uoiId = uoiId;
	}

	public String getExportURLId() {
		return exportURLId;
	}

	public void setExportURLId(String exportURLId) {
		this.exportURLId = exportURLId;
	}

	/**
	 * Equality uses only uoiId and exportURLId, ignores id, and requires the exact same class; an
	 * entity with either field null equals no object, itself included.
	 */
	public boolean equals(Object object) {
		boolean result = false;
		if (object == null || object.getClass() != getClass()) {
			result = false;
		}
		else {
			ExportURLAssetsEntity exportURLassetsentity = (ExportURLAssetsEntity) object;

			if (this.uoiId != null && this.uoiId.equals(exportURLassetsentity.getUoiId()) && this.exportURLId != null &&
					this.exportURLId.equals(exportURLassetsentity.getExportURLId())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Hashes the same two fields as equals, so equal entities share a hash; with both null it
	 * gives 31 * (31 * 1 + 0) + 0 = 961.
	 */
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + ((uoiId == null) ? 0 : uoiId.hashCode());
		result = prime * result + ((exportURLId == null) ? 0 : exportURLId.hashCode());
		return result;
	}

}
