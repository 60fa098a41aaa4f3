package com.weldero.server.watermark.template.entity;

import com.weldero.watermark.template.WatermarkTemplate;
import java.io.Serializable;

/**
 * Persistent row of a watermark template: the template value plus its id and the user who created it.
 */
public class WatermarkTemplateEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private WatermarkTemplate watermarkTemplate;
	private String userId;

	/** For Hibernate. */
	public WatermarkTemplateEntity() {
	}

	/** An entity holding the given template (its id, when set, becomes the row id). */
	public WatermarkTemplateEntity(WatermarkTemplate watermarkTemplate) {
		this.watermarkTemplate = watermarkTemplate;
		if (watermarkTemplate != null && watermarkTemplate.getId() != null) {
			this.id = watermarkTemplate.getId().asLong();
		}
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WatermarkTemplate getWatermarkTemplate() {
		return watermarkTemplate;
	}

	public void setWatermarkTemplate(WatermarkTemplate watermarkTemplate) {
		this.watermarkTemplate = watermarkTemplate;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
