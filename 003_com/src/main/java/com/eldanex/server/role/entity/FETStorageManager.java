/*
 * Keeps one shared FETEntity storage manager, created when the class loads. It inherits its
 * generic storage operations from AbstractStorageManager and adds a bulk delete run through a
 * named query.
 */
package com.eldanex.server.role.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.container.entity.AbstractStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Storage manager for FET entities
 */
public class FETStorageManager extends AbstractStorageManager<FETEntity>{
 
    
    private static FETStorageManager instance = new FETStorageManager();
    /**
     * enforce singleton!
     */
    public static FETStorageManager getInstance(){
        return instance;
    }
    //---------------------------------------------------------
    
    private FETStorageManager(){
        super(FETEntity.class);
    }

    /**
     * Delete all entries from this table.
     * @param context 
     * @throws BaseTeamsException
     */
    public void deleteAll(StorageContext context)throws BaseTeamsException{
        Session session = context.getHibernateSession();
        // The named query is looked up under this class's full name plus ".DELETE_ALL", so the
        // mapping must declare it under that exact key. executeUpdate runs it in the context's
        // session without loading any entities.
        Query q = session.getNamedQuery(this.getClass().getName() + ".DELETE_ALL");
        q.executeUpdate();
    }
    
}
