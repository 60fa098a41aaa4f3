package com.eldanex.server.vocabulary.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.test.DeployedServer;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermCriteria;
import com.eldanex.vocabulary.TermDataRequest;
import com.eldanex.vocabulary.interfaces.VocabularyService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * VocabularyBean on the deployed server: terms created under a locked root are read back with their
 * parent and path (the recursive parent query on PostgreSQL), a term of an unlocked root is not
 * deleted, and a deleted term goes with its descendants.
 */
public class VocabularyBeanRemoteTest
{
	@Test
	public void termsUnderALockedRootAreCreatedReadAndDeleted() throws Exception
	{
		VocabularyService vocabulary = DeployedServer.bean("VocabularyBean", VocabularyService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		Term root = new Term();
		root.setName("Root" + unique);
		root.setId(vocabulary.createRootTerm(root, DeployedServer.session()));
		vocabulary.lockRootTerm(root.getId(), DeployedServer.session());
		List<Term> children = new ArrayList<Term>();
		for (String name : new String[] {"Alpha" + unique, "Beta" + unique})
		{
			Term child = new Term();
			child.setName(name);
			child.setParentTerm(root);
			children.add(child);
		}
		List<TeamsNumberIdentifier> childIds = vocabulary.createTerms(children, DeployedServer.session());
		Term grandChild = new Term();
		grandChild.setName("Gamma" + unique);
		grandChild.setParentTerm(new Term(childIds.get(0)));
		TeamsNumberIdentifier grandChildId = vocabulary.createTerms(Arrays.asList(grandChild), DeployedServer.session()).get(0);

		TermCriteria byIds = new TermCriteria();
		byIds.setTermIdList(new ArrayList<TeamsNumberIdentifier>(Arrays.asList(childIds.get(1), grandChildId)));
		List<Term> read = vocabulary.retrieveTerms(byIds, new TermDataRequest(false, false, false, false), DeployedServer.session());
		assertEquals(2, read.size());
		for (Term term : read)
		{
			if (term.getId().equals(grandChildId))
			{
				assertEquals("Gamma" + unique + ":Alpha" + unique + ":Root" + unique, term.getPath());
				assertEquals(childIds.get(0), term.getParentTerm().getId());
			}
			else
			{
				assertEquals("Beta" + unique + ":Root" + unique, term.getPath());
				assertEquals(root.getId(), term.getParentTerm().getId());
			}
		}

		vocabulary.unlockRootTerm(root.getId(), DeployedServer.session());
		try
		{
			vocabulary.deleteTerm(childIds.get(0), DeployedServer.session());
			fail("a term of an unlocked root was deleted");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.vocabulary.term-not-locked", e.getMessageId());
		}
		vocabulary.lockRootTerm(root.getId(), DeployedServer.session());
		vocabulary.deleteTerm(childIds.get(0), DeployedServer.session());
		TermCriteria left = new TermCriteria();
		left.setTermIdList(new ArrayList<TeamsNumberIdentifier>(Arrays.asList(root.getId(), childIds.get(1))));
		read = vocabulary.retrieveTerms(left, new TermDataRequest(false, false, false, false), DeployedServer.session());
		assertEquals(2, read.size());
		for (Term term : read)
		{
			assertEquals(term.getId().equals(root.getId()) ? 1 : 0, term.getChildCount());
		}
		vocabulary.unlockRootTerm(root.getId(), DeployedServer.session());
	}
}
