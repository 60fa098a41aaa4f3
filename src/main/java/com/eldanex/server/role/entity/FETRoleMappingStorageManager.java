package com.eldanex.server.role.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.container.entity.AbstractStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Storage manager for mappings between roles and FETs.
 */
public class FETRoleMappingStorageManager extends AbstractStorageManager<FETRoleMapping>{
 
    
    /**
     * The single instance is built eagerly when the class loads, so getInstance never returns null
     * and needs no locking.
     */
    private static FETRoleMappingStorageManager instance = new FETRoleMappingStorageManager();
    /**
     * enforce singleton!
     */
    public static FETRoleMappingStorageManager getInstance(){
        return instance;
    }
    //---------------------------------------------------------
    
    private FETRoleMappingStorageManager(){
        super(FETRoleMapping.class);
    }

    /**
     * delete mappings for a given role
     * @param context 
     * @param roleId 
     * @throws BaseTeamsException
     */
    public void deleteMappingsForRole(StorageContext context,long roleId) throws BaseTeamsException{
        Session session = context.getHibernateSession();
        // The named query is looked up by this class's fully qualified name plus a suffix, so
        // renaming or moving the class changes the key the mapping must declare.
        Query q = session.getNamedQuery(this.getClass().getName() + ".DELETE_BY_ROLE");
        q.setLong("id", roleId);
        // This is a bulk update run straight against the database, so mapping objects already
        // loaded in this session are not removed or refreshed.
        q.executeUpdate();
    }
    
    /**
     * delete all mappings for a given fet
     * @param context 
     * @param fetId 
     * @throws BaseTeamsException
     */
    public void deleteMappingsForFET(StorageContext context,TeamsIdentifier fetId)throws BaseTeamsException{
        Session session = context.getHibernateSession();
        Query q = session.getNamedQuery(this.getClass().getName() + ".DELETE_BY_FET");
        // setParameter lets Hibernate infer the type from the TeamsIdentifier value, unlike the
        // long binding used for roles.
        q.setParameter("id", fetId);
        q.executeUpdate();
    }
    
    /**
     * retrieve all Mappings for this role
     * @param context 
     * @param roleId 
     * @return List
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public List<FETRoleMapping> getMappingsForRole(StorageContext context,long roleId)throws BaseTeamsException{
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(FETRoleMapping.class);
        // If no mapping matches the role, the result is an empty list, not null.
        cr.add(Restrictions.eq("roleId", roleId));
        return cr.list();
    }

    /**
     * retrieve all Mappings for this entity
     * @param context 
     * @param fetId 
     * @return List
     * @throws BaseTeamsException
     */
    @SuppressWarnings("unchecked")
    public List<FETRoleMapping> getMappingsForFET(StorageContext context,TeamsIdentifier fetId)throws BaseTeamsException{
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(FETRoleMapping.class);
        cr.add(Restrictions.eq("fetId", fetId));
        return cr.list();
    }


}
