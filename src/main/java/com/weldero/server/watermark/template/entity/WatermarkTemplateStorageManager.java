package com.weldero.server.watermark.template.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.weldero.watermark.template.WatermarkTemplate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;

/**
 * This is a stateless singleton, and all state comes from the StorageContext passed in on each
 * call. Every HibernateException is turned into BaseTeamsException, so callers handle only that
 * one type.
 */
public class WatermarkTemplateStorageManager implements TeamsStorageManager{
     private static final Log log = LogFactory.getLog(WatermarkTemplateStorageManager.class);
     private static final WatermarkTemplateStorageManager instance = new WatermarkTemplateStorageManager();
     
     /**
      * Each string must match a named query declared in the Hibernate mapping; a mismatch fails at
      * getNamedQuery and shows up as a database error.
      */
     private static final String RETRIEVE_ALL_WATERMARK_TEMPLATES = "com.weldero.server.watermark.entity.RETRIEVE_ALL_WATERMARK_TEMPLATES";

     private static final String RETRIEVE_WATERMARK_TEMPLATES_BY_NAME =
             "com.weldero.server.watermark.entity.WatermarkStorageManager.RETRIEVE_WATERMARK_TEMPLATES_BY_NAME";

     private static final String DELETE_WATERMARK_TEMPLATE = "com.weldero.server.watermark.entity.WatermarkStorageManager.DELETE_WATERMARK_TEMPLATE_BY_ID";

     private static final String OTMM_WATERMARK_TEMPLATE_SEQUENCE = "otmm_watermark_Template_seq";

     private WatermarkTemplateStorageManager(){
         
     }

     public static WatermarkTemplateStorageManager getInstance() {
         return instance;
     }
     
    /**
     * Retrieve all WatermarkTemplate from the database.
     * @return It returns all the WatermarkTemplates.
     * @throws BaseTeamsException
     */
    public List<WatermarkTemplate> retrieveAllWatermarkTemplates(StorageContext context) throws BaseTeamsException {
        log.trace(">>>retrieveAllWatermarks");
        List<WatermarkTemplate> watermarkList = new ArrayList<>();
        List<WatermarkTemplateEntity> watermarksEntityList = null;

        try {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery(RETRIEVE_ALL_WATERMARK_TEMPLATES);
            watermarksEntityList = query.list();

        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "database error", e);
        }

        // query.list() gives an empty list rather than null, so the else branch is defensive, and
        // the method always returns a non-null list.
        if (watermarksEntityList != null) {

            for (WatermarkTemplateEntity watermarkEntity : watermarksEntityList) {
                watermarkList.add(watermarkEntity.getWatermarkTemplate());
            }

            if (log.isDebugEnabled()) {
                log.debug("Retrieved " + watermarkList.size() + " watermarks");
            }
        } else {
            log.debug("No watermarks found.");
        }
        log.trace("<<<retrieveAllWatermarks");
        return watermarkList;

    }

    /**
     * Creates a watermark template {@link WatermarkTemplate}.
     * @param watermarkTemplate A pojo containing parameters to perform watermark, and
     *            configurations can be set from it.
     * @param storageContext The current hibernate session.
     * @throws BaseTeamsException it is thorwn when we are not able to save data to database and if we have other small
     *             issues.
     */

    @SuppressWarnings("unchecked")
    public void createWatermarkTemplate(WatermarkTemplate watermarkTemplate, StorageContext storageContext, String userId) throws BaseTeamsException {
        // The order of steps matters: reject a duplicate name first, then save and flush inside
        // the same session.
        log.trace(">>>createWatermarkTemplate");
        try {
            Session session = storageContext.getHibernateSession();
            WatermarkTemplateEntity watermarkTemplateEntity = new WatermarkTemplateEntity(watermarkTemplate);
            watermarkTemplateEntity.setWatermarkTemplate(watermarkTemplate);
            watermarkTemplateEntity.setUserId(userId);

            Query query = null;     
            query = session.getNamedQuery(RETRIEVE_WATERMARK_TEMPLATES_BY_NAME);
            query.setParameter("watermarkTemplateName", watermarkTemplate.getName());
            List<WatermarkTemplateEntity> queryResult = query.list();
            // The by-name query may match loosely, so each result is checked again with an exact,
            // case-sensitive equals on the name. For example, "Draft" and "draft" both count as
            // distinct names.
            if (!queryResult.isEmpty()) {
                for (WatermarkTemplateEntity queryData : queryResult) {
                    if (queryData.getWatermarkTemplate().getName().equals(watermarkTemplate.getName())) {
                        // This BaseTeamsException is not a HibernateException, so it passes
                        // through the catch unwrapped and keeps its duplicate-name error code.
                        throw new BaseTeamsException(ErrorCode.WATERMARK_TEMPLATE.ERROR_DUPLICATE_WATERMARK_TEMPLATE_NAME,
                                "Duplicate watermark template name.");
                    }
                }
            }
            // Clearing detaches the entities loaded by the name query, so they are not flushed
            // along with the new entity. Any other pending changes in this session are also
            // dropped.
            session.clear();
            session.save(watermarkTemplateEntity);
            // The flush makes insert errors, such as constraint violations, appear here as
            // HibernateException instead of at commit time.
            session.flush();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }
        log.trace("<<<createWatermarkTemplate");
    }

    /**
     * A new detached entity carrying the template's id is reattached with update, so every mapped
     * column is overwritten from the given template. The name is not checked for duplicates on
     * update.
     */
    public void updateWatermarkTemplate(WatermarkTemplate watermarkTemplate, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>>updateWatermarkTemplate");
        try { 
            WatermarkTemplateEntity waterMarkTemplateEntity = new WatermarkTemplateEntity(watermarkTemplate);
            waterMarkTemplateEntity.setWatermarkTemplate(watermarkTemplate);
            // The id must not be null; the calling task checks this before getting here.
            waterMarkTemplateEntity.setId(watermarkTemplate.getId().asLong());
            Session session = storageContext.getHibernateSession();
            // If an entity with the same id is already loaded in this session, update throws
            // NonUniqueObjectException, which becomes a database error.
            session.update(waterMarkTemplateEntity);
            session.flush();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }
        log.trace("<<<updateWatermarkTemplate");
    }

    /**
     * Deletes a watermark template {@link WatermarkTemplate}.
     * @param storageContext The current hibernate session.
     * @param templateId The teams identifier object for template id.
     * @throws BaseTeamsException it is thorwn when we are not able to delete data to database and if we have other small
     *             issues.
     */
    public void deleteWaterMarkTemplate(StorageContext storageContext, TeamsNumberIdentifier templateId) throws BaseTeamsException {
        try {
            Session session = storageContext.getHibernateSession();
            Query query = session.getNamedQuery(DELETE_WATERMARK_TEMPLATE);
            // The named query must declare a parameter called "id".
            query.setLong("id", templateId.asLong());
            query.executeUpdate();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.watermark.template.delete.failed", "Error deleting watermark template", e);
        }
    }

    /**
     * Retrieve watermark template {@link WatermarkTemplate}by template id.
     * @param storageContext The current hibernate session.
     * @param templateId The teams identifier object for template id.
     * @throws BaseTeamsException it is thorwn when we are not able to retrieve data from database and if we have other small
     *             issues.
     */
    public WatermarkTemplate retrieveWatermarkTemplateById(StorageContext storageContext, TeamsNumberIdentifier templateId) throws BaseTeamsException {
        try {
            Session session = storageContext.getHibernateSession();
            // Lookup is by primary key, so the identifier's numeric value must fit in a long.
            WatermarkTemplateEntity watermarkTemplateEntity = session.get(WatermarkTemplateEntity.class,
                    templateId.getTeamsNumberId().longValue());
            if (watermarkTemplateEntity == null) {
                throw new BaseTeamsException("message.error.watermark.template.invalid.id",
                        "Invalid watermark template id: " + templateId.getTeamsNumberId().longValue());
            }
            return watermarkTemplateEntity.getWatermarkTemplate();
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.watermark.template.retrival.failed", "Error retrieving watermark template by id", e);
        }

    }
   
     
 }
