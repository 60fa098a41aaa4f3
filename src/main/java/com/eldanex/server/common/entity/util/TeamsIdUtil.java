/*
 * Converts between entities, their TeamsIdentifier ids and the ids' string forms, keeping input
 * order in every array or list, and creates new identifiers from a generated digest. Each method
 * is static and independent, builds a fresh result sized to its input and reads no shared state;
 * none checks its arguments for null.
 */
package com.eldanex.server.common.entity.util;

import com.eldanex.common.digest.Digest;
import com.eldanex.common.digest.TeamsDigestException;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class TeamsIdUtil {

    /**
     * Element i of the result is ids[i].asString(), so an empty input gives an empty array.
     */
    public static final String[] buildStringArrayFromIds(TeamsIdentifier[] ids) {
        String[] ret= new String[ids.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = ids[i].asString();
        }
        return ret;
    }

    public static final List<String> buildStringListFromIds(TeamsIdentifier[] ids) {
        ArrayList<String> ret= new ArrayList<String>(ids.length);
        for (int i = 0; i < ids.length; i++) {
            ret.add(ids[i].asString());
        }
        return ret;
    }

    public static final List<String> buildStringListFromIdList(
            List<TeamsIdentifier> idList) {
        ArrayList<String> ret= new ArrayList<String>(idList.size());
        for (TeamsIdentifier i: idList) {
            ret.add(i.asString());
        }
        return ret;
    }

    /**
     * The list is an Arrays.asList view backed by listObjects, so later writes to that array show
     * through every mapping, and the list cannot grow or shrink.
     */
    public static final TeamsIdMap buildMapOfList(TeamsIdentifier[] ids, Object[] listObjects) {
        TeamsIdMap map= new TeamsIdMap(ids.length);
        List list= Arrays.asList(listObjects);

        // every id is mapped to the same list
        for (int i = 0; i < ids.length; i++) {
            map.putTeamsIdAndAssociatedObject(ids[i], list);
        }
        return map;
    }

    public static final TeamsIdentifier[] buildTeamsIdArray(TeamsEntity[] bizEntities) {
        TeamsIdentifier[] ret= new TeamsIdentifier[bizEntities.length];
        for (int i = 0; i < bizEntities.length; i++) {
            ret[i] = bizEntities[i].getEntityId();
        }
        return ret;
    }

    /**
     * Walks the collection in its iterator order, so for an unordered collection the id order
     * follows that iterator.
     */
    public static final TeamsIdentifier[] buildTeamsIdArray(Collection<? extends TeamsEntity> entityCol) {
        ArrayList<TeamsIdentifier> idList= new ArrayList<TeamsIdentifier>(entityCol.size());
        Iterator<? extends TeamsEntity> entities= entityCol.iterator();
        while (entities.hasNext()) {
            TeamsEntity entity = entities.next();
            idList.add(entity.getEntityId());
        }
        // Passing an array of exactly idList.size() lets toArray fill it rather than allocate
        // another.
        return idList.toArray(new TeamsIdentifier[idList.size()]);
    }

    /**
     * Works on a raw list: each element must be a TeamsEntity or the cast throws
     * ClassCastException, and the returned raw list holds TeamsIdentifier objects.
     */
    public static final List buildTeamsIdList(List bizEntities) {
        ArrayList ret = new ArrayList(bizEntities.size());
        Iterator ids = bizEntities.iterator();
        while (ids.hasNext()) {
            ret.add(((TeamsEntity)ids.next()).getEntityId());
        }
        return ret;
    }

    public static final TeamsIdentifier generateUniqueId() throws BaseTeamsException {
        try {
            // Digest generates a digest for the algorithm name "SHA" and renders it as a string,
            // and that string becomes the new identifier's value.
            return new TeamsIdentifier(Digest.toString(Digest.generateUniqueDigest("SHA")));
        } catch (TeamsDigestException e) {
            // The checked digest failure is wrapped under the default message key, keeping it as
            // the cause.
            throw new BaseTeamsException("message.error.default", "Teams digest error", e);
        }
    }
}
