package com.eldanex.server.localization.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.localization.GeneratedTemplateFile;
import com.eldanex.localization.GeneratedTemplateFileType;
import com.eldanex.localization.LocalizationFile;
import com.eldanex.localization.LocalizationFileType;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

/**
 * A singleton class that manages the persistence of a LocalizationFile.
 *
 */
public class LocalizationStorageManager
{
    /** The logger for this class. */
    private static final Log log = LogFactory.getLog(LocalizationStorageManager.class);
    /** The singleton instance of this class. */
    private static final LocalizationStorageManager instance = new LocalizationStorageManager();


    /** The DELETE_LANGUAGE_PACK query id.*/
    private static final String DELETE_LANGUAGE_PACK =
            "com.eldanex.server.localization.entity.LocalizationStorageManager.DELETE_LANGUAGE_PACK";

    /** The DELETE_LOCALIZATION_FILE query id. */
    private static final String DELETE_LOCALIZATION_FILE =
            "com.eldanex.server.localization.entity.LocalizationStorageManager.DELETE_LOCALIZATION_FILE";


    /**
     * private ctor.
     */
    private LocalizationStorageManager()
    {
        super();
    }

    /**
     * Gets the singleton instance of this class.
     *
     * @return The singleton instance of this class.
     */
    public static final LocalizationStorageManager getInstance()
    {
        return instance;
    }

    /**
     * Adds the specified list of localization file wrappers to the storage medium.
     *
     * @param localizationFileList The list of LocalizationFile wrappers to add to the persistence medium.
     * @param storageContext The StorageContext containing the database session that contains the native localization
     * file object.
     * @throws BaseTeamsException If any database error occurs.
     */
    public void addLocalizationFiles(List<LocalizationFile> localizationFileList, StorageContext storageContext)
            throws BaseTeamsException
    {
        // A null or empty list is a no-op. The session is not touched and nothing is saved.
        if (localizationFileList != null && !localizationFileList.isEmpty())
        {
            List<LocalizationFileEntity> entityList = new ArrayList<LocalizationFileEntity>();
            for (LocalizationFile localizationFile : localizationFileList)
            {
                LocalizationFileEntity entity = new LocalizationFileEntity();
                // The key columns are copied out of the nested file so that criteria queries can
                // filter on them directly.
                entity.setLocaleCode(localizationFile.getLocaleCode());
                entity.setFileType(localizationFile.getFileType());
                entity.setCustom(localizationFile.isCustom());
                entity.setLocalizationFile(localizationFile);
                entityList.add(entity);
            }

            Session hiberSession = storageContext.getHibernateSession();
            // All entities go to the session in one batch call, so every one of them must be fully
            // built before this line runs.
            HibernateUtil.batchSaveEntities(entityList, hiberSession);
        }
    }

    /**
     * Updates the specified list of localization file entities.
     *
     * @param updatedFileEntityList The list of LocalizationFileEntity to update (persist) in the backend data store.
     * @param storageContext The StorageContext containing the database session that contains the native localization
     * file object.
     * @throws BaseTeamsException If any database error occurs.
     */
    public void updateLocalizationFileEntities(List<LocalizationFileEntity> updatedFileEntityList,
                                                            StorageContext storageContext)
            throws BaseTeamsException
    {
        log.debug(">>updateLocalizationFileEntities()");
        Session session = storageContext.getHibernateSession();
        // Unlike the other methods, this one does not wrap HibernateException here, so only what
        // batchUpdateEntities itself throws reaches the caller.
        HibernateUtil.batchUpdateEntities(updatedFileEntityList, session);
        log.debug("<<updateLocalizationFileEntities()");
    }

    /**
     * Queries the database for all localization files, regardless of their type and locale.
     *
     * @param storageContext The StorageContext containing the database session that contains the native localization
     * file object.
     * @return A list of all of the LocalizationFileEntity objects in the database, regardless of their type and locale.
     * @throws BaseTeamsException If any database error occurs.
     */
    public List<LocalizationFileEntity> retrieveAllLocalizationFileEntities(
            StorageContext storageContext) throws BaseTeamsException
    {
        List<LocalizationFileEntity> entityList = null;
        try
        {
            Session hiberSession = storageContext.getHibernateSession();
            // This query has no restrictions, so every row of every locale and type is loaded,
            // including the full file contents.
            Criteria criteria = hiberSession.createCriteria(LocalizationFileEntity.class);
            entityList = criteria.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error retrieving localization files", he);
        }

        return entityList;
    }

    /**
     * Retrieves an active instance of a localization file from the underlying storage medium by locale and file type.
     *
     * @param localeCode The locale code for the localization file to retrieve.
     * @param fileType The type of LocalizationFile to retrieve
     * @param custom Whether the file to retrieve is custom or shipped with the base product.
     * @param storageContext The StorageContext containing the database session that contains the native localization
     * file object.
     * @return A LocalizationFile instance representing the localization file of the specified type and locale, or null
     * if one was unable to be found.
     * @throws BaseTeamsException If any database error occurs.
     */
    public LocalizationFile retrieveLocalizationFile(String localeCode, LocalizationFileType fileType,
                                                     boolean custom, StorageContext storageContext)
            throws BaseTeamsException
    {
        LocalizationFile localizationFile = null;
        LocalizationFileEntity entity = retrieveLocalizationFileEntity(
                localeCode, fileType, custom, storageContext);
        if (entity != null)
        {
            localizationFile = entity.getLocalizationFile();
        }

        return localizationFile;
    }

    /**
     * Retrieves the entity of a localization file from the underlying storage medium by locale and file type.
     *
     * @param localeCode The locale code for the localization file to retrieve.
     * @param fileType The type of LocalizationFile to retrieve
     * @param custom Whether the file to retrieve is custom or shipped with the base product.
     * @param storageContext The StorageContext containing the database session that contains the native localization
     * file object.
     * @return A LocalizationFileEntity representing the localization file of the specified type and locale, or null
     * if one was unable to be found.
     * @throws BaseTeamsException If any database error occurs.
     */
    public LocalizationFileEntity retrieveLocalizationFileEntity(String localeCode, LocalizationFileType fileType,
                                                     boolean custom, StorageContext storageContext)
            throws BaseTeamsException
    {
        LocalizationFileEntity entity = null;
        try
        {
            Session hiberSession = storageContext.getHibernateSession();
            Criteria criteria = hiberSession.createCriteria(LocalizationFileEntity.class);
            criteria.add(Restrictions.eq("localeCode", localeCode));
            criteria.add(Restrictions.eq("fileType", fileType));
            criteria.add(Restrictions.eq("custom", custom));
            // uniqueResult throws HibernateException when more than one row matches. That surfaces
            // as the database error below rather than as a null return.
            entity = (LocalizationFileEntity) criteria.uniqueResult();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error retrieving localization file", he);
        }

        return entity;
    }

    /**
     * Queries the database for localization files with the given criteria.
     *
     * @param localeCode The locale code for the localization file to retrieve.
     * @param fileType The type of LocalizationFile to retrieve
     * @param storageContext The StorageContext containing the database session that contains the native localization
     * file object.
     * @return a list of instances of localization files which match the given criteria, or an empty list if there are
     * no matching localization entities.
     * @throws BaseTeamsException If any database error occurs.
     */
    public List<LocalizationFile> retrieveLocalizationFiles(String localeCode, LocalizationFileType fileType,
                                                            StorageContext storageContext) throws BaseTeamsException
    {
        List<LocalizationFile> fileList = new ArrayList<LocalizationFile>();
        try
        {
            Session hiberSession = storageContext.getHibernateSession();
            Criteria criteria = hiberSession.createCriteria(LocalizationFileEntity.class);
            // A null locale or type adds no restriction at all. Passing null for both returns
            // every file.
            if (localeCode != null)
            {
                criteria.add(Restrictions.eq("localeCode", localeCode));
            }
            if (fileType != null)
            {
                criteria.add(Restrictions.eq("fileType", fileType));
            }
            List<LocalizationFileEntity> result = criteria.list();
            // The list is never null on return. With no matches, the caller gets the empty list
            // created above.
            if (result != null && !result.isEmpty())
            {
                for (LocalizationFileEntity entity : result)
                {
                    LocalizationFile localizationFile = entity.getLocalizationFile();
                    fileList.add(localizationFile);
                }
            }
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error retrieving localization files", he);
        }

        return fileList;
    }

    /**
     * Retrieves a list of LocalizationFile objects from the entity table.  This method will NOT include the
     * localization content.  The localization content should be loaded from file if it is needed.
     *
     * @param localeCode The locale code for the localization file to retrieve.
     * @param fileType The type of LocalizationFile to retrieve
     * @param storageContext The StorageContext containing the database session that contains the native localization
     * file object.
     * @return a list of instances of localization files which match the given criteria, or an empty list if there are
     * no matching localization entities.
     * @throws BaseTeamsException If any database error occurs.
     */
    public List<LocalizationFile> retrieveBaseLocalizationFiles(String localeCode,
                                                                LocalizationFileType fileType,
                                                                StorageContext storageContext)
            throws BaseTeamsException
    {
        List<LocalizationFile> fileList = new ArrayList<LocalizationFile>();
        try
        {
            Session hiberSession = storageContext.getHibernateSession();
            Criteria criteria = hiberSession.createCriteria(LocalizationFileEntity.class);

            // Each index comment matches a position in the Object[] rows read below. Adding,
            // removing or reordering a property shifts every cast after it.
            ProjectionList projectionList = Projections.projectionList();
            projectionList.add(Projections.property("localeCode"));//0
            projectionList.add(Projections.property("fileType"));//1
            projectionList.add(Projections.property("custom"));//2
            // Only these scalar columns are selected, so the content of the localization file is
            // never loaded by this query.
            projectionList.add(Projections.property("localizationFile.fileName"));//3
            projectionList.add(Projections.property("localizationFile.localeName"));//4
            projectionList.add(Projections.property("localizationFile.enabled"));//5
            projectionList.add(Projections.property("localizationFile.fileVersion"));//6
            projectionList.add(Projections.property("localizationFile.updaterId"));//7
            projectionList.add(Projections.property("localizationFile.updateDate"));//8
            criteria.setProjection(projectionList);

            if (localeCode != null)
            {
                criteria.add(Restrictions.eq("localeCode", localeCode));
            }
            if (fileType != null)
            {
                criteria.add(Restrictions.eq("fileType", fileType));
            }
            List<Object[]> result = criteria.list();
            if (result != null && !result.isEmpty())
            {
                for (Object[] r : result)
                {
                    // Each result is a fresh, detached LocalizationFile, not the persisted one.
                    // Changes made to it are not saved by the session.
                    LocalizationFile file = new LocalizationFile();
                    file.setLocaleCode((String)r[0]);
                    file.setFileType((LocalizationFileType)r[1]);
                    // These casts unbox Boolean values into the setters. If those setters take
                    // primitive booleans, a null column here throws NullPointerException rather
                    // than HibernateException.
                    file.setCustom((Boolean)r[2]);
                    file.setFileName((String)r[3]);
                    file.setLocaleName((String)r[4]);
                    file.setEnabled((Boolean)r[5]);
                    file.setFileVersion((String)r[6]);
                    file.setUpdaterId((UserIdentifier)r[7]);
                    file.setUpdateDate((Date)r[8]);
                    fileList.add(file);
                }
            }
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error retrieving localization files", he);
        }
        return fileList;
    }

    /**
     * Deletes all localization files present in the system for the specified locale.
     *
     * @param localeCode The locale of the files to delete.
     * @param storageContext The StorageContext containing the database session that contains the native localization
     * file object.
     * @throws BaseTeamsException If any database error occurs.
     */
    public void deleteLanguagePack(String localeCode, StorageContext storageContext) throws BaseTeamsException
    {
        log.trace(">>deleteLanguagePack()");
        try
        {
            Session session = storageContext.getHibernateSession();
            // The HQL text is copied out of the named query into a new Query, so a change to the
            // named query's definition changes this delete.
            Query query = session.createQuery(
                    session.getNamedQuery(DELETE_LANGUAGE_PACK).getQueryString());
            query.setParameter("localeCode", localeCode);
            // This is a bulk HQL delete. It goes straight to the database without loading
            // entities, and a count of zero is logged rather than treated as an error.
            int count = query.executeUpdate();
            if (count > 0)
            {
                log.debug("Deleted all localization files for local code :" + localeCode);
            }
            else
            {
                log.debug("No localization files found for local coded :" + localeCode);
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error deleting localization files", e);
        }
        log.trace("<<deleteLanguagePack()");
    }

    /**
     * Deletes the localization file of the specified locale, type and custom flag.
     *
     * @param localeCode The locale of the file to delete.
     * @param fileType The type of the file to delete.
     * @param custom Whether the file is a custom file.
     * @param storageContext The StorageContext containing the database session that contains the native localization
     * file object.
     * @throws BaseTeamsException If any database error occurs.
     */
    public void deleteLocalizationFile(String localeCode, LocalizationFileType fileType, boolean custom,
                                       StorageContext storageContext)
            throws BaseTeamsException
    {
        log.trace(">>deleteLocalizationFile()");
        try
        {
            Session session = storageContext.getHibernateSession();
            Query query = session.createQuery(
                    session.getNamedQuery(DELETE_LOCALIZATION_FILE).getQueryString());
            query.setParameter("localeCode", localeCode);
            query.setParameter("fileType", fileType);
            query.setParameter("custom", custom);
            // Exactly one row is expected, but a count above one is logged the same way as a
            // single deletion.
            int count = query.executeUpdate();
            if (count > 0)
            {
                log.debug("Deleted localization file");
            }
            else
            {
                log.debug("Localization file not found");
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error deleting localization file", e);
        }
        log.trace("<<deleteLocalizationFile()");
    }

    /**
     * Updates a LocalizationFile object in the persistence medium.
     *
     * @param localizationFileEntity The LocalizationFile object to update.
     * @param context The StorageContext containing the database session that contains the native localization file
     * object.
     * @throws BaseTeamsException If any database error occurs.
     */
    public void updateLocalizationFileEntity(LocalizationFileEntity localizationFileEntity,
                                                         StorageContext context) throws BaseTeamsException
    {
        Session hiberSession = context.getHibernateSession();
        try
        {
            hiberSession.update(localizationFileEntity);
            // The flush forces the update to run here, so a failure shows up as BaseTeamsException
            // from this method instead of at commit.
            hiberSession.flush();
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error updating localization file.", e);
        }
    }

    /**
     * Adds a new generated template file to the database.
     *
     * @param generatedFile The GeneratedTemplateFile object to add.
     * @param storageContext The StorageContext containing the database session that contains the generated template
     * file.
     * @throws BaseTeamsException If any database error occurs.
     */
    public void addGeneratedTemplateFile(GeneratedTemplateFile generatedFile, StorageContext storageContext)
            throws BaseTeamsException
    {
        GeneratedTemplateFileEntity entity = new GeneratedTemplateFileEntity();
        // The type is copied out of the file because it is the only column that
        // retrieveGeneratedTemplateFileEntity filters on.
        entity.setFileType(generatedFile.getFileType());
        entity.setGeneratedFile(generatedFile);
        try
        {
            Session hiberSession = storageContext.getHibernateSession();
            // Nothing checks whether this type already exists. Saving a second row of the same
            // type makes the uniqueResult lookup for that type fail.
            hiberSession.save(entity);
            hiberSession.flush();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error when creating a generated template file.", e);
        }
    }

    /**
     * Updates a generated template file already in the database.
     *
     * @param generatedFileEntity The GeneratedTemplateFile object to update.
     * @param storageContext The StorageContext containing the database session that contains the generated template
     * file.
     * @throws BaseTeamsException If any database error occurs.
     */
    public void updateGeneratedTemplateFile(GeneratedTemplateFileEntity generatedFileEntity,
                                            StorageContext storageContext)
            throws BaseTeamsException
    {
        try
        {
            Session hiberSession = storageContext.getHibernateSession();
            hiberSession.update(generatedFileEntity);
            hiberSession.flush();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error when updating a generated template file.", e);
        }
    }

    /**
     * Queries the database for a generated template of the specified type.
     *
     * @param fileType The type [GeneratedTemplateFileType] of generated template file to retrieve.
     * @param storageContext The StorageContext containing the database session that contains the generated template
     * file.
     * @return The generated template file for the specified type, or null if one could not be found.
     * @throws BaseTeamsException If any database error occurs.
     */
    public GeneratedTemplateFile retrieveGeneratedTemplateFile(GeneratedTemplateFileType fileType,
                                                               StorageContext storageContext)
            throws BaseTeamsException
    {
        GeneratedTemplateFile generatedFile = null;
        GeneratedTemplateFileEntity entity = retrieveGeneratedTemplateFileEntity(fileType, storageContext);
        if (entity != null)
        {
            generatedFile = entity.getGeneratedFile();
        }
        return generatedFile;
    }

    /**
     * Queries the database for the entity of a generated template of the specified type.
     *
     * @param fileType The type [GeneratedTemplateFileType] of generated template file to retrieve.
     * @param storageContext The StorageContext containing the database session that contains the generated template
     * file.
     * @return The generated template file entity for the specified type, or null if one could not be found.
     * @throws BaseTeamsException If any database error occurs.
     */
    public GeneratedTemplateFileEntity retrieveGeneratedTemplateFileEntity(GeneratedTemplateFileType fileType,
                                                               StorageContext storageContext)
            throws BaseTeamsException
    {
        GeneratedTemplateFileEntity entity  = null;
        try
        {
            Session hiberSession = storageContext.getHibernateSession();
            Criteria criteria = hiberSession.createCriteria(GeneratedTemplateFileEntity.class);
            criteria.add(Restrictions.eq("fileType", fileType));
            // This returns null when no row of the type exists, and throws if more than one
            // exists.
            entity = (GeneratedTemplateFileEntity) criteria.uniqueResult();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error retrieving generated template file", he);
        }
        return entity;
    }

    /**
     * Removes the generated template file represented by the specified GeneratedTemplateFileEntity from the database.
     *
     * @param generatedFileEntity The GeneratedTemplateFileEntity representing the file to remove from the database.
     * @param context The StorageContext containing the database session that contains the generated template
     * file.
     * @throws BaseTeamsException If any database error occurs.
     */
    public void deleteGeneratedTemplateFileEntity(GeneratedTemplateFileEntity generatedFileEntity,
                                                  StorageContext context) throws BaseTeamsException
    {
        try
        {
            Session hibernateSession = context.getHibernateSession();
            // The entity passed in is expected to be one loaded through this session, for example
            // by retrieveGeneratedTemplateFileEntity.
            hibernateSession.delete(generatedFileEntity);
            hibernateSession.flush();
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error deleting generated template file", e);
        }
    }

    /**
     * Gets a list of GeneratedTemplateFileTypes which represent the file types currently present in the database
     * table.
     *
     * @param context The StorageContext containing the database session that contains the generated template file.
     * @return A list of types currently persisted in the database table.
     * @throws BaseTeamsException If any database error occurs.
     */
    public List<GeneratedTemplateFileType> retrievePopulatedGeneratedTemplateTypes(StorageContext context)
            throws BaseTeamsException
    {
        List<GeneratedTemplateFileType> fileTypeList = new ArrayList<GeneratedTemplateFileType>();
        try
        {
            Session hiberSession = context.getHibernateSession();
            Criteria criteria = hiberSession.createCriteria(GeneratedTemplateFileEntity.class);
            Projection projection = Projections.property("fileType");
            criteria.setProjection(projection);
            // The list holds one entry for each row, not each distinct type. Projections.property
            // does not remove duplicates.
            fileTypeList = criteria.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.common.database.error",
                    "Database error retrieving populated generated template file types", he);
        }
        return fileTypeList;
    }
}
