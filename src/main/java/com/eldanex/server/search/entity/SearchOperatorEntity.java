package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchRelationalOperator;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Provides an entity management layer for SearchRelationalOperator.
 *
 * This class provides only indirect knowledge of the underlying
 * object and just relays requests for data using the object's get and set methods.
 */

public class SearchOperatorEntity implements TeamsEntity {

    /** the relational operator transfer object */
     private SearchRelationalOperator _searchRelationalOperator = null;

    /**
     * A fresh transfer object is created so the private accessors used for persistence always have
     * a target.
     */
    public SearchOperatorEntity() {
        _searchRelationalOperator = new SearchRelationalOperator();
    }

    /**
     * @return the _searchRelationalOperator SearchRelationalOperator
     */
    public SearchRelationalOperator getSearchRelationalOperator() {
        return _searchRelationalOperator;
    }

    /**
     * Retrieve the entity ID
     * @return EntityId
     */
	@Override
	public TeamsIdentifier getEntityId() {
        // The entity id is the transfer object's own id, returned as is, null when none has been
        // set.
        return getSearchRelationalOperator().getId();
	}

    /** @param id String */
    private void setId(String id) {
        // The private accessors exchange ids as strings; the string is wrapped in a
        // TeamsIdentifier here and unwrapped below.
        _searchRelationalOperator.setId(new TeamsIdentifier(id));
    }
    /** @return id String */
    private String getId() {
        // Throws NullPointerException when no id has been set.
        return getSearchRelationalOperator().getId().asString();
    }

    /** @param name String */
    private void setName(String name) {
        getSearchRelationalOperator().setName(name);
    }
    /** @return name String */
    private String getName() {
        return getSearchRelationalOperator().getName();
    }

    /** @param sqlExpression String */
    private void setSqlExpression(String sqlExpression) {
        getSearchRelationalOperator().setSqlExpression(sqlExpression);
    }
    /** @return sqlExpression String */
    private String getSqlExpression() {
        return getSearchRelationalOperator().getSqlExpression();
    }

    /** @param datatype String */
    private void setDatatype(String datatype) {
        getSearchRelationalOperator().setDatatype(datatype);
    }
    /** @return datatype String */
    private String getDatatype() {
        return getSearchRelationalOperator().getDatatype();
    }

    /** @param expectedValueCount int */
    private void setExpectedValueCount(int expectedValueCount) {
        getSearchRelationalOperator().setExpectedValueCount(expectedValueCount);
    }
    /** @return expectedValueCount int */
    private int getExpectedValueCount() {
        return getSearchRelationalOperator().getExpectedValueCount();
    }

    /** @param displaySequence int */
    private void setDisplaySequence(int displaySequence) {
        getSearchRelationalOperator().setDisplaySequence(displaySequence);
    }
    /** @return displaySequence int */
    private int getDisplaySequence() {
        return getSearchRelationalOperator().getDisplaySequence();
    }
}
