package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchTabularCondition;

/**
 * Holds criteria for search within a table for an asset.
 *
 * All calls are delegated to the object SearchTabularCondition
 * stored in an internal field.
 *
 * Each condition in the search is prefaced with a leftParen and followed by a rightParen.
 */
public class SearchTabularConditionEntity extends SearchConditionEntity {
    
    /**
     * field for mapping objects and order of criteria applied.
     */
    private Long _conditionSequence = null;

    /**
     * Every accessor casts the parent's condition to SearchTabularCondition, so the condition held
     * must always be of that type or the accessors throw ClassCastException.
     */
    public SearchTabularConditionEntity() {
        SearchTabularCondition tabularCondition = new SearchTabularCondition();
        super.setSearchCondition(tabularCondition);
    }

    /**
     * The given condition is shared with the caller, not copied.
     */
    public SearchTabularConditionEntity(SearchTabularCondition tabularCondition) {
        super.setSearchCondition(tabularCondition);
    }

    /**
     * @return leftParen
     */
    @Override
    public String getLeftParen() {
        return ((SearchTabularCondition)super.getSearchCondition()).getLeftParen();
    }
    /**
     * @param leftParen String
     */
    @Override
    public void setLeftParen(String leftParen) {
        ((SearchTabularCondition)super.getSearchCondition()).setLeftParen(leftParen);
    }

    /**
     * @return rightParen
     */
    @Override
    public String getRightParen() {
        return ((SearchTabularCondition)super.getSearchCondition()).getRightParen();
    }
    /**
     * @param rightParen String
     */
    @Override
    public void setRightParen(String rightParen) {
        ((SearchTabularCondition)super.getSearchCondition()).setRightParen(rightParen);
    }

    /**
     * @return conditionSequence indicating order of criteria
     */
    public Long getConditionSequence() {
        // The sequence is held on this entity only and sets the order of criteria.
        return _conditionSequence;
    }
    /**
     * @param conditionSequence indicating order of criteria
     */
    public void setConditionSequence(Long conditionSequence) {
        _conditionSequence = conditionSequence;
    }
    
    /**
	 * @return TeamsIdentifier of the metadata table held by this object.
	 */
    public TeamsIdentifier getMetadataTableId() {
        // A tabular condition names a metadata table rather than a single field.
        return ((SearchTabularCondition)super.getSearchCondition()).getMetadataTableId();
    }
    
	/**
	 * @param metadataTableId TeamsIdentifier of the metadata table held by this object.
	 */
    public void setMetadataTableId(TeamsIdentifier metadataTableId) {
        ((SearchTabularCondition)super.getSearchCondition()).setMetadataTableId(metadataTableId);
    }

}
