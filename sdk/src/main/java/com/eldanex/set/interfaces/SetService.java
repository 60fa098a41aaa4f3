/*
 * Declares six set operations: create one set and get back a number id, retrieve a list of sets
 * chosen by a SetRetrievalRequest, and lock, unlock, update or delete sets passed as collections.
 * Every method takes the caller's SecuritySession and declares BaseTeamsException. updateSets also
 * takes a boolean flag for the set elements.
 */
package com.eldanex.set.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.set.Set;
import com.eldanex.set.SetRetrievalRequest;
import java.util.Collection;
import java.util.List;

/**
 * Remote business interface of SetBean: its business methods as the bean declares them.
 */
public interface SetService
{
	TeamsNumberIdentifier createSet(Set set, SecuritySession session) throws BaseTeamsException;

	List<Set> retrieveSets(SetRetrievalRequest retrievalRequest, SecuritySession session) throws BaseTeamsException;

	void lockSets(Collection<TeamsNumberIdentifier> setIds, SecuritySession session) throws BaseTeamsException;

	void unlockSets(Collection<TeamsNumberIdentifier> setIds, SecuritySession session) throws BaseTeamsException;

	void updateSets(Collection<Set> sets, boolean updateSetElements, SecuritySession session) throws BaseTeamsException;

	void deleteSets(Collection<TeamsNumberIdentifier> setIds, SecuritySession session) throws BaseTeamsException;

}
