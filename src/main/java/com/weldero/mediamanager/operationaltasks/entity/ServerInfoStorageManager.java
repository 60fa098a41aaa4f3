/*
 * Performs the Hibernate reads and writes for clustered-node records, using the Hibernate session
 * taken from the StorageContext passed into each call. The class is used as a singleton, and it
 * keeps no state between calls apart from its constant query names. The tasks in this package call
 * it from their executeTask methods. Both writing methods load the entity first, change or remove
 * it, and then flush so that the SQL runs before the method returns.
 */
package com.weldero.mediamanager.operationaltasks.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.storage.StorageContext;
import com.weldero.mediamanager.operationaltasks.ServerInfo;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class ServerInfoStorageManager {
    private static final Log log = LogFactory.getLog(ServerInfoStorageManager.class);
    /**
     * Created eagerly when the class loads and shared by all callers; the private constructor
     * stops any other instance from being made.
     */
    private static final ServerInfoStorageManager _instance = new ServerInfoStorageManager();

    /**
     * Names of Hibernate named queries, looked up by these exact strings on the session.
     */
    private static final String RETRIEVE_SERVERINFO_BY_ID_QUERY =
            "com.weldero.mediamanager.operationaltasks.entity.ServerInfoStorageManager.RETRIEVE_SERVERINFO_BY_ID";
    private static final String RETRIEVE_ALL_SERVERINFO_QUERY =
            "com.weldero.mediamanager.operationaltasks.entity.ServerInfoStorageManager.RETRIEVE_ALL_SERVERINFO";

    /* ----------------------------------------------------
       constructors
       ---------------------------------------------------- */
    private ServerInfoStorageManager() {
    }

    public static final ServerInfoStorageManager getInstance() {
        return _instance;
    }

    /**
     * Executes the named query for all records and returns its result list as is, with no
     * filtering or copying.
     */
    public List<ServerInfoEntity> getAllServerInfo(StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>getAllServerInfo()");
        Session hibernateSession = storageContext.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(RETRIEVE_ALL_SERVERINFO_QUERY);
        log.trace("<<getAllServerInfo()");
        return query.list();
    }

    public ServerInfoEntity getServerInfoById(String serverId, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>getServerInfoById()");
        Session hibernateSession = storageContext.getHibernateSession();
        // Session.get returns null when no row has this identifier, so callers must handle a null
        // result.
        ServerInfoEntity serverInfoEntity = hibernateSession.get(ServerInfoEntity.class, new TeamsIdentifier(serverId));
        log.trace("<<getServerInfoById()");
        return serverInfoEntity;
    }

    public ServerInfoEntity updateServerInfo(ServerInfo serverInfo, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>getServerInfoById()");
        Session hibernateSession = storageContext.getHibernateSession();
        ServerInfoEntity serverInfoEntity = hibernateSession.get(ServerInfoEntity.class, serverInfo.getId());
        // Only protocol and port are copied onto the loaded entity, so all other stored fields
        // stay as they were. For example, a ServerInfo carrying a new port of 8443 changes only
        // the port and keeps the stored protocol if that is unchanged.
        serverInfoEntity.getServerInfo().setProtocol(serverInfo.getProtocol());
        serverInfoEntity.getServerInfo().setPort(serverInfo.getPort());
        hibernateSession.saveOrUpdate(serverInfoEntity);
        // The flush makes Hibernate send the pending SQL now, so a database error is thrown inside
        // this call and not later when the transaction commits.
        hibernateSession.flush();
        log.trace("<<getServerInfoById()");
        return serverInfoEntity;
    }

    public void deleteServerInfo(String id, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>deleteServerInfo()");
        Session hibernateSession = storageContext.getHibernateSession();
        ServerInfoEntity serverInfoEntity = hibernateSession.get(ServerInfoEntity.class, id);
        log.debug("Delete cluster member:" + id);
        // The record is loaded before it is deleted, and the flush that follows sends the delete
        // statement immediately.
        hibernateSession.delete(serverInfoEntity);
        hibernateSession.flush();
        log.trace("<<deleteServerInfo()");
    }
}
