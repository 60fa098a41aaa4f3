package com.eldanex.server.role.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * utility class for FET handling.
 */
public class FETUtils {

    /**
     * gets all existing FETs stored in repository 
     * @param smFET 
     * @param context 
     * @return Map
     * @throws BaseTeamsException
     */
    public static Map<TeamsIdentifier,FETEntity> getExisitingFETs(FETStorageManager smFET,StorageContext context)throws BaseTeamsException{
        // The map is sized from the list to avoid rehashing while it is filled.
        List<FETEntity> existing =  smFET.retrieveAll(context);
        Map<TeamsIdentifier,FETEntity> result = new HashMap<TeamsIdentifier,FETEntity>(existing.size());
        for(FETEntity entity:existing){
            // If two entities share an id, the later one in list order replaces the earlier.
            result.put(entity.getEntityId(), entity);
        }
        return result;
    }
    /**
     * gets all existing roles stored in repository 
     * @param smRoles 
     * @param context 
     * @return Map
     * @throws BaseTeamsException
     */
    public static Map<Long,RoleEntity> getExisitingRoles(RoleStorageManager smRoles,StorageContext context)throws BaseTeamsException{
        List<RoleEntity> existing =  smRoles.retrieveAll(context);
        Map<Long,RoleEntity> result = new HashMap<Long,RoleEntity>(existing.size());
        for(RoleEntity entity:existing){
            // Entities with the same id overwrite each other, so the map holds one role per id.
            result.put(entity.getId(), entity);
        }
        return result;
    }
}
