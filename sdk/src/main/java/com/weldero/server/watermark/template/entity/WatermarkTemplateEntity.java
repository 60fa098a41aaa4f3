package com.weldero.server.watermark.template.entity;

import com.weldero.watermark.template.WatermarkTemplate;
import java.io.Serializable;

/**
 * Persistent WatermarkTemplateEntity record of the watermark.template.entity area, with the members the storage code uses.
 */
public class WatermarkTemplateEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private WatermarkTemplate watermarkTemplate;
	private String userId;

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
