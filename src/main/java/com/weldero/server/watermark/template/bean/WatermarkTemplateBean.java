/*
 * Exposes watermark template create, update, list, delete and lookup as a stateless EJB with local
 * and remote views. Each method builds one task object from the template task package and passes
 * it, with the caller's SecuritySession, to the inherited executeTask. Reads then unwrap the
 * TaskResult's result object. Every method except create catches any exception from the task and
 * rethrows it as a BaseTeamsException with an operation-specific message key, keeping the original
 * as cause.
 */
package com.weldero.server.watermark.template.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.server.watermark.template.task.CreateOrUpdateWatermarkTemplateTask;
import com.weldero.server.watermark.template.task.DeleteWatermarkTemplateTask;
import com.weldero.server.watermark.template.task.RetrieveAllWaterMarkTemplatesTask;
import com.weldero.server.watermark.template.task.RetrieveWatermarkTemplateByIdTask;
import com.weldero.watermark.template.WatermarkTemplate;
import com.weldero.watermark.template.interfaces.WatermarkTemplateService;
import com.weldero.watermark.template.interfaces.WatermarkTemplateServiceLocal;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of watermark template service interfaces.
 *
 */
@Stateless
@Local(WatermarkTemplateServiceLocal.class)
@Remote(WatermarkTemplateService.class)
@Resources(
{
        // Declares component-environment references that map these local names to the server's
        // global JNDI names for the database, the XA JMS connection factory and the event
        // destination.
        @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
        @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
        @Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")
})
public class WatermarkTemplateBean extends TeamsSessionBean {

    private static final Log log = LogFactory.getLog(WatermarkTemplateBean.class);

    // Create has no catch, so a failure from the task, such as the duplicate-name or
    // creation-failed BaseTeamsException, reaches the caller with its own message key unchanged.
    public void createWatermarkTemplate(WatermarkTemplate watermarkTemplate, SecuritySession session) throws BaseTeamsException {
        log.debug(">>createWatermarkTemplate"); 
        CreateOrUpdateWatermarkTemplateTask task = new CreateOrUpdateWatermarkTemplateTask(watermarkTemplate);
        super.executeTask(task,session);
        log.debug("<<createWatermarkTemplate"); 
    }

    public void updateWatermarkTemplate(WatermarkTemplate watermarkTemplate, SecuritySession session) throws BaseTeamsException {
        log.debug(">>updateWatermarkTemplate"); 
        try {
            CreateOrUpdateWatermarkTemplateTask task = new CreateOrUpdateWatermarkTemplateTask(watermarkTemplate);
            // Must be set before executeTask. Left false, the task takes the create path, and a
            // template carrying an id, as updates need, fails that path's null-id check with
            // creation-failed.
            task.setIsUpdate(true);
            super.executeTask(task,session);
        } catch (Exception e) {
            log.error("Error updating watermark template" + e);
            throw new BaseTeamsException("message.error.watermark.template.updation.failed", "Error updating watermark template", e);
        }
        log.debug("<<updateWatermarkTemplate"); 

    }

    public List<WatermarkTemplate> retrieveAllWatermarkTemplates(SecuritySession session) throws BaseTeamsException {
        log.debug(">>retrieveAllWaterMarkTemplates");
        List<WatermarkTemplate> watermarkTemplatesList = null;
        TaskResult<List<WatermarkTemplate>> result;
        try {
            RetrieveAllWaterMarkTemplatesTask task = new RetrieveAllWaterMarkTemplatesTask();
            result = super.executeTask(task,session);
            // The storage manager fills a new ArrayList, so an empty table yields an empty list
            // rather than null.
            watermarkTemplatesList = result.getResultObject();
        } catch (Exception e) {
            log.error("Error retrieving watermark template" + e);
            throw new BaseTeamsException("message.error.watermark.template.retrival.failed", "Error retrieving watermark templates", e);
        }
        log.debug("<<retrieveAllWaterMarkTemplates");

        return watermarkTemplatesList;
    }

    public void deleteWatermarkTemplate(TeamsNumberIdentifier templateId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>deleteWatermarkTemplate()");
        try {
            // The storage manager runs a bulk delete by id and ignores the affected row count, so
            // an id with no row completes without error.
            DeleteWatermarkTemplateTask task = new DeleteWatermarkTemplateTask(templateId);
            super.executeTask(task, session);
        } catch (Exception e) {
            log.error("Error deleting watermark template");
            throw new BaseTeamsException("message.error.watermark.template.delete.failed", "Error deleting watermark template", e);
        }
        log.trace("<<deleteWatermarkTemplate()");
    }

   
    public WatermarkTemplate retriveWatermarkTemplateById(TeamsNumberIdentifier templateId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retriveWatermarkTemplateById()");
        WatermarkTemplate watermarkTemplate = null;
        TaskResult<WatermarkTemplate> result;
        try {
            RetrieveWatermarkTemplateByIdTask task = new RetrieveWatermarkTemplateByIdTask(templateId);
            result = super.executeTask(task,session);
            watermarkTemplate = result.getResultObject();
        } catch (Exception e) {
            log.error("Error retrieving watermark template by Id");
            throw new BaseTeamsException("message.error.watermark.template.retrival.failed", "Error retrieving watermark template by Id", e);
        }
        log.trace("<<retriveWatermarkTemplateById()");
        return watermarkTemplate;
    }
    
}
