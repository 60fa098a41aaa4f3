/*
 * Declares the vocabulary operations for in-process callers. Its methods match VocabularyService
 * one for one, in name, arguments and exceptions, so any change to one interface has to be made in
 * the other as well. Each method takes the SecuritySession last and may throw BaseTeamsException.
 * A TermCriteria picks the terms and a TermDataRequest picks what is loaded with them.
 */
package com.eldanex.vocabulary.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermCriteria;
import com.eldanex.vocabulary.TermDataRequest;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Local business interface of VocabularyBean: vocabulary terms, their hierarchy, synonyms and related terms.
 */
public interface VocabularyServiceLocal {

	/**
	 * Raw Map return type: entries come back untyped and must be cast.
	 */
	Map retrieveNumberOfAssetsAssignedToTerms(TeamsIdentifier[] termNodeIds, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Adds two flags that filter out deleted assets and old versions.
	 */
	Map retrieveNumberOfAssetsAssignedToTermsWithFilters(TeamsIdentifier[] termNodeIds, boolean filterDeleted, boolean filterOldVersions, SecuritySession securitySession) throws BaseTeamsException;

	TeamsNumberIdentifier createRootTerm(Term term, SecuritySession securitySession) throws BaseTeamsException;

	void lockRootTerm(TeamsNumberIdentifier nodeId, SecuritySession securitySession) throws BaseTeamsException;

	void unlockRootTerm(TeamsNumberIdentifier nodeId, SecuritySession securitySession) throws BaseTeamsException;

	void deleteTerm(TeamsNumberIdentifier nodeId, SecuritySession securitySession) throws BaseTeamsException;

	void updateTerm(Term term, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Takes a list of terms and returns a list of number identifiers.
	 */
	List<TeamsNumberIdentifier> createTerms(List<Term> childTerms, SecuritySession securitySession) throws BaseTeamsException;

	List<Term> retrieveTerms(TermCriteria termCriteria, TermDataRequest requestedData, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Same as retrieveTerms apart from the loadStartersOnly flag.
	 */
	List<Term> retrieveTermsBySearchString(TermCriteria termCriteria, TermDataRequest requestedData, boolean loadStartersOnly, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Starts from a single node identifier rather than from a TermCriteria.
	 */
	List<Term> retrieveTermPath(TeamsNumberIdentifier nodeIdentifier, TermDataRequest requestedData, SecuritySession securitySession) throws BaseTeamsException;

	Integer loadVocabularies(String inputString, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The caller supplies the OutputStream that receives the output.
	 */
	Integer exportVocabularies(String thesaurusName, OutputStream stream, SecuritySession securitySession) throws BaseTeamsException;

}
