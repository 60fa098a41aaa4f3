package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchMetadataCondition;

/**
 * Holds criteria for search on metadata fields.
 * All calls are delegated to the objects SearchMetadataCondition
 * stored in an internal field.
 *
 * In brief: searching a metadata field involves a comparison of a value in a metadata field
 * for a given asset
 * to a given value to test
 * using an operator that compares the left side against the right side.
 *
 * Each condition in the search is prefaced with a leftParen and followed by a rightParen.
 */
public class SearchMetadataConditionEntity extends SearchConditionEntity {

    /**
     * field for mapping objects and order of criteria applied.
     */
    private Long _conditionSequence = null;

    /**
     * Every accessor casts the parent's condition to SearchMetadataCondition, so the condition
     * held must always be of that type or the accessors throw ClassCastException.
     */
    public SearchMetadataConditionEntity() {
        SearchMetadataCondition metadataCondition = new SearchMetadataCondition();
        super.setSearchCondition(metadataCondition);
    }

    /**
     * The given condition is stored without copying; changes made through this entity are visible
     * to the caller's object and the reverse.
     */
    public SearchMetadataConditionEntity(SearchMetadataCondition metadataCondition) {
        super.setSearchCondition(metadataCondition);
    }

	/**
	 * @return TeamsIdentifier of the metadata field held by this object.
	 */
    public TeamsIdentifier getMetadataFieldId() {
        // Field id, operator id and value together form one comparison: the field's value on an
        // asset is tested against the value using the operator.
        return ((SearchMetadataCondition)super.getSearchCondition()).getMetadataFieldId();
    }

	/**
	 * @param metadataFieldId TeamsIdentifier of the metadata field held by this object.
	 */
    public void setMetadataFieldId(TeamsIdentifier metadataFieldId) {
        ((SearchMetadataCondition)super.getSearchCondition()).setMetadataFieldId(metadataFieldId);
    }


	/**
	 * @return TeamsIdentifier value of the operator to apply with the metadata held by this object.
	 */
    public TeamsIdentifier getRelationalOperatorId() {
        return ((SearchMetadataCondition)super.getSearchCondition()).getRelationalOperatorId();
    }

	/**
	 * @param relationalOperatorId TeamsIdentifier value of the operator to apply with the metadata held by this object.
	 */
    public void setRelationalOperatorId(TeamsIdentifier relationalOperatorId) {
        ((SearchMetadataCondition)super.getSearchCondition()).setRelationalOperatorId(relationalOperatorId);
    }

	/**
	 * @return String value of the value to apply with the metadata held by this object.
	 */
    public String getValue() {
        return ((SearchMetadataCondition)super.getSearchCondition()).getValue();
    }

	/**
	 * @param value String value of the value to apply with the metadata held by this object.
	 */
    public void setValue(String value) {
        ((SearchMetadataCondition)super.getSearchCondition()).setValue(value);
    }

    /**
     * @return leftParen
     */
    @Override
    public String getLeftParen() {
        // The parentheses are read from and written to the transfer object, so they survive with
        // it, unlike the sequence below.
        return ((SearchMetadataCondition)super.getSearchCondition()).getLeftParen();
    }
    /**
     * @param leftParen String
     */
    @Override
    public void setLeftParen(String leftParen) {
        ((SearchMetadataCondition)super.getSearchCondition()).setLeftParen(leftParen);
    }

    /**
     * @return rightParen
     */
    @Override
    public String getRightParen() {
        return ((SearchMetadataCondition)super.getSearchCondition()).getRightParen();
    }
    /**
     * @param rightParen String
     */
    @Override
    public void setRightParen(String rightParen) {
        ((SearchMetadataCondition)super.getSearchCondition()).setRightParen(rightParen);
    }

    /**
     * @return conditionSequence indicating order of criteria
     */
    public Long getConditionSequence() {
        // The sequence is held on this entity only and sets the order in which conditions are
        // combined; it is not part of the transfer object.
        return _conditionSequence;
    }
    /**
     * @param conditionSequence Long indicating order of criteria
     */
    public void setConditionSequence(Long conditionSequence) {
        _conditionSequence = conditionSequence;
    }

}
