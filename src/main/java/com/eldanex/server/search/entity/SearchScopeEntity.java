package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchScope;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Provides an entity management layer for SearchScope.
 *
 * This class provides only indirect knowledge of the underlying
 * object and just relays requests for data using the object's get and set methods.
 */

public class SearchScopeEntity implements TeamsEntity {

    /** the searchScope transfer object */
     private SearchScope _searchScope = null;

    /** Create an empty store*/
    public SearchScopeEntity() {
        // A fresh transfer object gives the private persistence accessors a target from the start.
        _searchScope = new SearchScope();
    }

    /**
     * @return the _searchScope SearchScope
     */
    public SearchScope getSearchScope() {
        return _searchScope;
    }

    /**
     * Retrieve the entity ID
     * @return EntityId
     */
	@Override
	public TeamsIdentifier getEntityId() {
        // The entity id is the scope's own id, null when none has been set.
        return getSearchScope().getId();
	}

    /** @param id String */
    private void setId(String id) {
        // Ids are exchanged as strings by the private accessors and wrapped here.
        _searchScope.setId(new TeamsIdentifier(id));
    }
    /** @return id String */
    private String getId() {
        // Throws NullPointerException when no id has been set.
        return getSearchScope().getId().asString();
    }

    /** @param name String */
    private void setName(String name) {
        getSearchScope().setName(name);
    }

    private String getDescription() {
        return getSearchScope().getDescription();
    }

    private void setDescription(String description) {
        getSearchScope().setDescription(description);
    }

    /** @return name String */
    private String getName() {
        return getSearchScope().getName();
    }

   
    /** @param tableName String */
    private void setTableName(String tableName) {
        getSearchScope().setTableName(tableName);
    }
    /** @return tableName String */
    private String getTableName() {
        return getSearchScope().getTableName();
    }

    /** @param columnName String */
    private void setColumnName(String columnName) {
        getSearchScope().setColumnName(columnName);
    }
    /** @return columnName String */
    private String getColumnName() {
        return getSearchScope().getColumnName();
    }
}
