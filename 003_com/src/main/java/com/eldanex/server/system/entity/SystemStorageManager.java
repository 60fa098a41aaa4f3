/*
 * Stores and loads Announcement records through Hibernate, as one shared instance obtained from
 * getInstance. Reads and deletes run named queries. Create and update wrap the announcement in an
 * AnnouncementEntity, save or update it on the session and flush at once. Every method takes its
 * session from the caller's StorageContext and turns a HibernateException into a
 * BaseTeamsException with a database-error message key. Create draws the new id from a database
 * sequence before building the entity, because the entity copies the id when it is constructed.
 */
package com.eldanex.server.system.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.system.Announcement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class SystemStorageManager
{
    private static Log log = LogFactory.getLog(SystemStorageManager.class);

    /**
     * Names of queries declared in the Hibernate configuration and looked up with getNamedQuery;
     * the delete query binds a parameter called id.
     */
    private static final String RETRIEVE_ANNOUNCEMENTS = "com.eldanex.server.system.entity.SystemStorageManager.RETRIEVE_ANNOUNCEMENTS";
    private static final String DELETE_ANNOUNCEMENT = "com.eldanex.server.system.entity.SystemStorageManager.DELETE_ANNOUNCEMENT";

    /**
     * Sequence name passed to SequenceUtil to draw new announcement ids.
     */
    private static final String SYS_SEQUENCE = "sys_seq";

    protected SystemStorageManager()
    {
    }

    /**
     * Holder idiom: INSTANCE is created when LazyHolder is first initialized on the first
     * getInstance call, and JVM class initialization runs only once.
     */
    protected static class LazyHolder
    {
        private static final SystemStorageManager INSTANCE = new SystemStorageManager();
    }

    public static SystemStorageManager getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    /**
     * Get all announcements.
     *
     * @param storageContext contextual information
     * @return list of announcements
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public List<Announcement> getAnnouncements(StorageContext storageContext) throws BaseTeamsException
    {
        // Created up front so the method returns an empty list rather than null when the query
        // yields nothing.
        List<Announcement> announcementList = new ArrayList<Announcement>();

        List<AnnouncementEntity> announcementEntityList;

        try
        {
            Session session = storageContext.getHibernateSession();
            Query query = session.getNamedQuery(RETRIEVE_ANNOUNCEMENTS);
            announcementEntityList = (List<AnnouncementEntity>) query.list();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }

        if (announcementEntityList != null)
        {
            for (AnnouncementEntity entity : announcementEntityList)
            {
                // Only the wrapped Announcement goes back to the caller; the entity's separate id
                // field is not used.
                announcementList.add(entity.getAnnouncement());
            }
            if (log.isDebugEnabled())
            {
                log.debug("Retrieved " + announcementList.size() + " announcements");
            }
        }
        else
        {
            log.debug("No announcements found.");
        }

        return announcementList;
    }

    /**
     * Create the announcement.
     *
     * @param storageContext contextual information
     * @param announcement   the announcement to create
     * @throws BaseTeamsException
     */
    public void createAnnouncement(StorageContext storageContext, Announcement announcement) throws BaseTeamsException
    {

        // A message made only of whitespace, such as "   ", fails the trim check just as a null
        // one does; the id is not checked because it is assigned below.
        if (announcement == null || announcement.getStartTime() == null || announcement.getEndTime() == null
                || announcement.getMessage() == null || announcement.getMessage().trim().length() == 0)
        {
            throw new BaseTeamsException("message.error.system.announcement.invalid",
                    "Announcement creation failed because the announcement was invalid");
        }

        try
        {
            // Get the next id
            TeamsNumberIdentifier announcementId = new TeamsNumberIdentifier(
                    SequenceUtil.getNextValueInSequence(SYS_SEQUENCE, storageContext.getJDBCConnection()));

            // Set the id on the announcement, so the caller's object carries it too.
            announcement.setId(announcementId);

            // The constructor copies announcement.getId(), so setId above must run first, or the
            // entity would carry whatever id the caller left, possibly null.
            AnnouncementEntity entity = new AnnouncementEntity(announcement);
            entity.setAnnouncement(announcement);  // redundant, but safe

            Session session = storageContext.getHibernateSession();
            // save inserts a new row. flush sends the SQL now, so constraint or connection errors
            // surface as HibernateException inside this try rather than at a later commit.
            session.save(entity);
            session.flush();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }
    }

    /**
     * Update the announcement.
     *
     * @param storageContext contextual information
     * @param announcement   the announcement to update
     * @throws BaseTeamsException
     */
    public void updateAnnouncement(StorageContext storageContext, Announcement announcement) throws BaseTeamsException
    {
        // Unlike create, an id is required, because the update finds the existing row by it.
        if (announcement == null || announcement.getId() == null
                || announcement.getStartTime() == null || announcement.getEndTime() == null
                || announcement.getMessage() == null || announcement.getMessage().trim().length() == 0)
        {
            throw new BaseTeamsException("message.error.system.announcement.invalid",
                    "Announcement update failed because the announcement was invalid");
        }

        try
        {
            // A fresh entity is built instead of loaded; update attaches it to the session as the
            // state for that id, overwriting the stored fields.
            AnnouncementEntity entity = new AnnouncementEntity(announcement);
            entity.setAnnouncement(announcement);  // redundant, but safe

            Session session = storageContext.getHibernateSession();
            session.update(entity);
            session.flush();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }
    }

    /**
     * Delete the announcement.
     *
     * @param storageContext contextual information
     * @param announcementId id of the announcement to delete
     * @throws BaseTeamsException
     */
    public void deleteAnnouncement(StorageContext storageContext, TeamsNumberIdentifier announcementId)
            throws BaseTeamsException
    {
        // A null id is rejected before any database work.
        if (announcementId == null)
        {
            throw new BaseTeamsException("message.error.system.announcement.invalid",
                    "Announcement deletion failed because the announcement id was invalid");
        }

        try
        {
            Session session = storageContext.getHibernateSession();
            Query query = session.getNamedQuery(DELETE_ANNOUNCEMENT);
            // The identifier is bound as a primitive long; a null from asLong() would throw a
            // NullPointerException, which this catch does not handle.
            query.setLong("id", announcementId.asLong().longValue());
            // The row count returned by executeUpdate is ignored, so an id that matches no row
            // completes without error.
            query.executeUpdate();
        }
        catch (HibernateException e)
        {
            throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
        }
    }
}
