/*
 * Gives client code a lazily created singleton. Each of its methods builds a TermCriteria for one
 * kind of query and hands it to retrieveTerms on the remote VocabularyService, passing the
 * caller's TermDataRequest and session through unchanged.
 */
package com.eldanex.vocabulary.services;

import java.util.List;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermCriteria;
import com.eldanex.vocabulary.TermDataRequest;
import com.eldanex.vocabulary.interfaces.VocabularyService;

/**
 * Client facade of the vocabulary service: looks VocabularyBean up through JNDI and calls it.
 */
public class VocabularyServices {

	private static VocabularyServices instance;

	private VocabularyServices() {
	}

	/**
	 * Synchronized so that two threads calling at the same time cannot each create an instance.
	 */
	public static synchronized VocabularyServices getInstance() {
		if (instance == null) {
			instance = new VocabularyServices();
		}
		return instance;
	}

	private VocabularyService getService() throws BaseTeamsException {
		// Looks the service up again on every call; no reference to it is kept in this class.
		return EjbJndiUtil.lookupRemote("VocabularyBean", VocabularyService.class);
	}

	/** The terms with the given name. */
	public List<Term> retrieveTermsByName(String termName, TermDataRequest dataRequest, SecuritySession session) throws BaseTeamsException {
		// Only the name is set; the root flag stays false and the id and path lists stay null.
		TermCriteria criteria = new TermCriteria();
		criteria.setTermName(termName);
		return getService().retrieveTerms(criteria, dataRequest, session);
	}

	/** The root terms. */
	public List<Term> retrieveRootTerms(TermDataRequest dataRequest, SecuritySession session) throws BaseTeamsException {
		TermCriteria criteria = new TermCriteria();
		// Only the root flag is set, so no name, id or path narrows the query.
		criteria.setRootTerms(true);
		return getService().retrieveTerms(criteria, dataRequest, session);
	}
}
