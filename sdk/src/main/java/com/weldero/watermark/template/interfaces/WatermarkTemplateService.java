/*
 * Declares five remote operations on watermark templates: create, update, list all, delete by id
 * and fetch by id. Each takes the caller's SecuritySession and may throw BaseTeamsException. The
 * signatures match WatermarkTemplateServiceLocal one for one, so keep the two in step when
 * changing either.
 */
package com.weldero.watermark.template.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.weldero.watermark.template.WatermarkTemplate;
import java.util.List;

/**
 * Remote business methods of WatermarkTemplateBean, as the bean declares them.
 */
public interface WatermarkTemplateService {

	void createWatermarkTemplate(WatermarkTemplate watermarkTemplate, SecuritySession session) throws BaseTeamsException;

	void updateWatermarkTemplate(WatermarkTemplate watermarkTemplate, SecuritySession session) throws BaseTeamsException;

	List<WatermarkTemplate> retrieveAllWatermarkTemplates(SecuritySession session) throws BaseTeamsException;

	void deleteWatermarkTemplate(TeamsNumberIdentifier templateId, SecuritySession session) throws BaseTeamsException;

	WatermarkTemplate retriveWatermarkTemplateById(TeamsNumberIdentifier templateId, SecuritySession session) throws BaseTeamsException;
}
