package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchFulltextCondition;

/**
 * Holds criteria for search within a fulltext field.
 * Instances are persisted as the object SearchFulltextCondition
 * stored in an internal field.  All calls are delegated to this objects.
 */
public class SearchFulltextConditionEntity extends SearchConditionEntity {

    /**
     * fields for mapping objects and order of criteria applied.
     */
    private Long _sequenceNum = null;

    /**
     * The condition is created here because every accessor casts the parent's condition to
     * SearchFulltextCondition; a condition of any other type set later makes those casts throw
     * ClassCastException.
     */
    public SearchFulltextConditionEntity() {
        SearchFulltextCondition fulltextCondition = new SearchFulltextCondition();
        super.setSearchCondition(fulltextCondition);
    }

    /**
     * @param searchFulltextCondition SearchFulltextCondition transfer object
     */
    public void setSearchFulltextCondition(SearchFulltextCondition searchFulltextCondition) {
        super.setSearchCondition(searchFulltextCondition);
    }
    /**
     * @return SearchFulltextCondition transfer object
     */
    public SearchFulltextCondition getSearchFulltextCondition() {
        return (SearchFulltextCondition)super.getSearchCondition();
    }

    /**
     * @return keyword
     */
    public String getKeyword() {
        // Keyword maps to the original keyword of the transfer object, not to any processed form.
        return ((SearchFulltextCondition)super.getSearchCondition()).getOriginalKeyword();
    }
    /**
     * @param keyword String
     */
    public void setKeyword(String keyword) {
        ((SearchFulltextCondition)super.getSearchCondition()).setOriginalKeyword(keyword);
    }

    /**
     * @return scopeId
     */
    public Long getScopeId() {
        // The scope id crosses between a Long and the string form of TeamsIdentifier; for example
        // scope 42 is stored as identifier "42" and read back as 42. A null or non-numeric
        // identifier makes this throw.
        return new Long(((SearchFulltextCondition)super.getSearchCondition()).getScopeId().asString());
    }
    /**
     * @param scopeId Long
     */
    public void setScopeId(Long scopeId) {
        ((SearchFulltextCondition)super.getSearchCondition()).setScopeId(new TeamsIdentifier(scopeId.toString()));
    }

    /**
     * @return leftParen
     */
    @Override
    public String getLeftParen() {
        return ((SearchFulltextCondition)super.getSearchCondition()).getLeftParen();
    }
    /**
     * @param leftParen String
     */
    @Override
    public void setLeftParen(String leftParen) {
        ((SearchFulltextCondition)super.getSearchCondition()).setLeftParen(leftParen);
    }

    /**
     * @return rightParen
     */
    @Override
    public String getRightParen() {
        return ((SearchFulltextCondition)super.getSearchCondition()).getRightParen();
    }
    /**
     * @param rightParen String
     */
    @Override
    public void setRightParen(String rightParen) {
        ((SearchFulltextCondition)super.getSearchCondition()).setRightParen(rightParen);
    }

    /**
     * @return sequenceNum
     */
    public Long getSequenceNum() {
        // The sequence number is held on this entity only, not in the transfer object, so it is
        // lost when only the transfer object is passed on.
        return _sequenceNum;
    }
    /**
     * @param sequenceNum Long
     */
    public void setSequenceNum(Long sequenceNum) {
        _sequenceNum = sequenceNum;
    }
}
