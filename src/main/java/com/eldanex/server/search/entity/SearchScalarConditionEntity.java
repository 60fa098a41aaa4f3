package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchScalarCondition;

/**
 * Holds criteria for search on metadata fields.
 *
 * All calls are delegated to the objects SearchScalarCondition
 * stored in an internal field.
 *
 * In brief: searching a metadata field involves a comparison of a value in a metadata field
 * for a given asset
 * to a given value to test
 * using an operator that compares the left side against the right side.
 *
 * Each condition in the search is prefaced with a leftParen and followed by a rightParen.
 */
public class SearchScalarConditionEntity extends SearchConditionEntity {

    /**
     * field for mapping objects and order of criteria applied.
     */
    private Long _conditionSequence = null;

    /**
     * Every accessor casts the parent's condition to SearchScalarCondition, so the condition held
     * must always be of that type or the accessors throw ClassCastException.
     */
    public SearchScalarConditionEntity() {
        SearchScalarCondition scalarCondition = new SearchScalarCondition();
        super.setSearchCondition(scalarCondition);
    }

    /**
     * The given condition is stored without copying, so the caller and this entity share one
     * object.
     */
    public SearchScalarConditionEntity(SearchScalarCondition scalarCondition) {
        super.setSearchCondition(scalarCondition);
    }



	/**
	 * @return TeamsIdentifier of the metadata field held by this object.
	 */
    public TeamsIdentifier getMetadataFieldId() {
        // Field id, operator id and value together form one comparison of an asset's field value
        // against the given value.
        return ((SearchScalarCondition)super.getSearchCondition()).getMetadataFieldId();
    }

	/**
	 * @param metadataFieldId TeamsIdentifier of the metadata field held by this object.
	 */
    public void setMetadataFieldId(TeamsIdentifier metadataFieldId) {
        ((SearchScalarCondition)super.getSearchCondition()).setMetadataFieldId(metadataFieldId);
    }


	/**
	 * @return TeamsIdentifier value of the operator to apply with the metadata held by this object.
	 */
    public TeamsIdentifier getRelationalOperatorId() {
        return ((SearchScalarCondition)super.getSearchCondition()).getRelationalOperatorId();
    }

	/**
	 * @param relationalOperatorId TeamsIdentifier value of the operator to apply with the metadata held by this object.
	 */
    public void setRelationalOperatorId(TeamsIdentifier relationalOperatorId) {
        ((SearchScalarCondition)super.getSearchCondition()).setRelationalOperatorId(relationalOperatorId);
    }

	/**
	 * @return String value of the value to apply with the metadata held by this object.
	 */
    public String getValue() {
        return ((SearchScalarCondition)super.getSearchCondition()).getValue();
    }

	/**
	 * @param value String value of the value to apply with the metadata held by this object.
	 */
    public void setValue(String value) {
        ((SearchScalarCondition)super.getSearchCondition()).setValue(value);
    }

    /**
     * @return leftParen
     */
    @Override
    public String getLeftParen() {
        // The parentheses live in the transfer object and group this condition with its neighbours
        // in the search expression.
        return ((SearchScalarCondition)super.getSearchCondition()).getLeftParen();
    }
    /**
     * @param leftParen String
     */
    @Override
    public void setLeftParen(String leftParen) {
        ((SearchScalarCondition)super.getSearchCondition()).setLeftParen(leftParen);
    }

    /**
     * @return rightParen
     */
    @Override
    public String getRightParen() {
        return ((SearchScalarCondition)super.getSearchCondition()).getRightParen();
    }
    /**
     * @param rightParen String
     */
    @Override
    public void setRightParen(String rightParen) {
        ((SearchScalarCondition)super.getSearchCondition()).setRightParen(rightParen);
    }

    /**
     * @return conditionSequence indicating order of criteria
     */
    public Long getConditionSequence() {
        // The sequence is held on this entity only and sets the order of criteria; it is not
        // carried by the transfer object.
        return _conditionSequence;
    }
    /**
     * @param conditionSequence Long indicating order of criteria
     */
    public void setConditionSequence(Long conditionSequence) {
        _conditionSequence = conditionSequence;
    }

}
