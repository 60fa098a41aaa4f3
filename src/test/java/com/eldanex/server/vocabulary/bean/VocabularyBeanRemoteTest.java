/*
 * Drives the deployed server's vocabulary bean through its remote interface. Five of the seven
 * tests build one small tree with createLockedTree and unlock its root at the end. That tree is a
 * locked root with children Alpha and Beta and Alpha's child Gamma, each name suffixed with a
 * base-36 nanoTime so runs on a shared database do not collide. The two thesaurus tests instead
 * give loadVocabularies a text whose first line names the root and whose NT1 and NT2 lines add
 * terms one and two levels down. A later section there gives a lead term followed by its SYN
 * lines.
 */
package com.eldanex.server.vocabulary.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
 * deleted, and a deleted term goes with its descendants. A term's description and synonyms are updated, and a renamed
 * term's descendants take its new name in their paths (UPDATE_NOD_PATH); a rename to a sibling's name is refused, a
 * rename by letter case alone is not. Two new children of one name are refused. A synonym is not copied again to a
 * same-named term that has it. A
 * thesaurus is imported and its terms read back with their paths and synonyms; its name cannot be imported again.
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
		List<TeamsNumberIdentifier> childIds = createLockedTree(vocabulary, root, unique);
		// The ids come back in the order Alpha, Beta, Gamma, so index 2 is Gamma.
		TeamsNumberIdentifier grandChildId = childIds.get(2);

		TermCriteria byIds = new TermCriteria();
		byIds.setTermIdList(new ArrayList<TeamsNumberIdentifier>(Arrays.asList(childIds.get(1), grandChildId)));
		// Even with every flag of the data request false, each read term carries its path and
		// parent, as the checks below confirm.
		List<Term> read = vocabulary.retrieveTerms(byIds, new TermDataRequest(false, false, false, false), DeployedServer.session());
		assertEquals(2, read.size());
		for (Term term : read)
		{
			if (term.getId().equals(grandChildId))
			{
				// A path runs from the term up to the root, joined by colons.
				assertEquals("Gamma" + unique + ":Alpha" + unique + ":Root" + unique, term.getPath());
				assertEquals(childIds.get(0), term.getParentTerm().getId());
			}
			else
			{
				assertEquals("Beta" + unique + ":Root" + unique, term.getPath());
				assertEquals(root.getId(), term.getParentTerm().getId());
			}
		}

		// The root is unlocked first so that the delete below must be refused with
		// term-not-locked.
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
		// After relocking, deleting Alpha also removes Gamma.
		vocabulary.lockRootTerm(root.getId(), DeployedServer.session());
		vocabulary.deleteTerm(childIds.get(0), DeployedServer.session());
		TermCriteria left = new TermCriteria();
		// Only the root and Beta are asked for; both must still be found.
		left.setTermIdList(new ArrayList<TeamsNumberIdentifier>(Arrays.asList(root.getId(), childIds.get(1))));
		read = vocabulary.retrieveTerms(left, new TermDataRequest(false, false, false, false), DeployedServer.session());
		assertEquals(2, read.size());
		for (Term term : read)
		{
			// The root keeps one child, Beta, and Beta has none.
			assertEquals(term.getId().equals(root.getId()) ? 1 : 0, term.getChildCount());
		}
		vocabulary.unlockRootTerm(root.getId(), DeployedServer.session());
	}

	@Test
	public void termsAreUpdatedAndRenamedWithTheirDescendants() throws Exception
	{
		VocabularyService vocabulary = DeployedServer.bean("VocabularyBean", VocabularyService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		Term root = new Term();
		root.setName("Root" + unique);
		List<TeamsNumberIdentifier> childIds = createLockedTree(vocabulary, root, unique);
		TeamsNumberIdentifier grandChildId = childIds.get(2);

		// read asks for synonyms, so the synonym list can be compared after the update.
		Term alpha = read(vocabulary, childIds.get(0));
		alpha.setDescription("the first letter");
		alpha.setSynonymList(new ArrayList<String>(Arrays.asList("First" + unique)));
		vocabulary.updateTerm(alpha, DeployedServer.session());
		alpha = read(vocabulary, childIds.get(0));
		assertEquals("the first letter", alpha.getDescription());
		assertEquals(Arrays.asList("First" + unique), alpha.getSynonymList());

		// The suffix is lower-case base 36, so upper-casing it gives a name that differs from the
		// sibling Beta only in letter case; the refusal shows that the sibling check ignores case.
		alpha.setName("Beta" + unique.toUpperCase());
		try
		{
			vocabulary.updateTerm(alpha, DeployedServer.session());
			fail("a term was renamed to its sibling's name");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.vocabulary.duplicate-name-not-allowed", e.getMessageId());
		}
		// A rename to an unused name succeeds, and Gamma's stored path takes the new name too.
		alpha.setName("Delta" + unique);
		vocabulary.updateTerm(alpha, DeployedServer.session());
		assertEquals("Delta" + unique + ":Root" + unique, read(vocabulary, childIds.get(0)).getPath());
		assertEquals("Gamma" + unique + ":Delta" + unique + ":Root" + unique, read(vocabulary, grandChildId).getPath());
		vocabulary.unlockRootTerm(root.getId(), DeployedServer.session());
	}

	@Test
	public void aTermIsRenamedByLetterCaseAlone() throws Exception
	{
		VocabularyService vocabulary = DeployedServer.bean("VocabularyBean", VocabularyService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		Term root = new Term();
		root.setName("Root" + unique);
		List<TeamsNumberIdentifier> childIds = createLockedTree(vocabulary, root, unique);

		Term alpha = read(vocabulary, childIds.get(0));
		// Here only the term's own case changes, with no sibling involved; the new spelling is
		// stored as given.
		alpha.setName("ALPHA" + unique);
		vocabulary.updateTerm(alpha, DeployedServer.session());
		assertEquals("ALPHA" + unique, read(vocabulary, childIds.get(0)).getName());
		vocabulary.unlockRootTerm(root.getId(), DeployedServer.session());
	}

	@Test
	public void twoNewTermsOfOneNameUnderOneParentAreRefused() throws Exception
	{
		VocabularyService vocabulary = DeployedServer.bean("VocabularyBean", VocabularyService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		Term root = new Term();
		root.setName("Root" + unique);
		createLockedTree(vocabulary, root, unique);

		List<Term> twins = new ArrayList<Term>();
		// Twin and TWIN differ only in case, and both go to one createTerms call, which is refused
		// as a whole.
		for (String name : new String[] {"Twin" + unique, "TWIN" + unique})
		{
			Term twin = new Term();
			twin.setName(name);
			twin.setParentTerm(root);
			twins.add(twin);
		}
		try
		{
			vocabulary.createTerms(twins, DeployedServer.session());
			fail("two children of one name were created");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.vocabulary.duplicate-name-not-allowed", e.getMessageId());
		}
		vocabulary.unlockRootTerm(root.getId(), DeployedServer.session());
	}

	@Test
	public void aSynonymIsNotCopiedAgainToASameNamedTermThatHasIt() throws Exception
	{
		VocabularyService vocabulary = DeployedServer.bean("VocabularyBean", VocabularyService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		Term root = new Term();
		root.setName("Root" + unique);
		List<TeamsNumberIdentifier> childIds = createLockedTree(vocabulary, root, unique);

		List<TeamsNumberIdentifier> catIds = new ArrayList<TeamsNumberIdentifier>();
		// Alpha and Beta each get a Cat with the same synonym, in separate calls so that the
		// second create sees the first.
		for (TeamsNumberIdentifier parentId : childIds.subList(0, 2))
		{
			Term cat = new Term();
			cat.setName("Cat" + unique);
			cat.setParentTerm(new Term(parentId));
			cat.setSynonymList(new ArrayList<String>(Arrays.asList("Feline" + unique)));
			catIds.add(vocabulary.createTerms(Arrays.asList(cat), DeployedServer.session()).get(0));
		}
		// The first Cat still holds Feline exactly once, not twice.
		assertEquals(Arrays.asList("Feline" + unique), read(vocabulary, catIds.get(0)).getSynonymList());
		vocabulary.unlockRootTerm(root.getId(), DeployedServer.session());
	}

	@Test
	public void aThesaurusIsImportedOnce() throws Exception
	{
		VocabularyService vocabulary = DeployedServer.bean("VocabularyBean", VocabularyService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		// Cat sits under Animal because its NT2 line follows Animal's NT1 line, and the last
		// section gives Cat the synonym Kitty.
		String thesaurus = "Thesaurus" + unique + "\nNT1 Animal" + unique + "\nNT2 Cat" + unique + "\nNT1 Plant" + unique
			+ "\nCat" + unique + "\nSYN Kitty" + unique + "\n";
		// A successful load returns 0.
		assertEquals(Integer.valueOf(0), vocabulary.loadVocabularies(thesaurus, DeployedServer.session()));

		TermCriteria byName = new TermCriteria();
		byName.setTermName("Cat" + unique);
		List<Term> read = vocabulary.retrieveTerms(byName, new TermDataRequest(false, false, false, false), DeployedServer.session());
		assertEquals(1, read.size());
		assertEquals("Cat" + unique + ":Animal" + unique + ":Thesaurus" + unique, read.get(0).getPath());
		assertEquals(Arrays.asList("Kitty" + unique), read(vocabulary, read.get(0).getId()).getSynonymList());
		try
		{
			// Loading a thesaurus whose root name already exists is refused, and the debug message
			// says so.
			vocabulary.loadVocabularies(thesaurus, DeployedServer.session());
			fail("a thesaurus was imported twice");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getDebugMessage(), e.getDebugMessage().contains("already exists"));
		}
	}

	/** In the synonym section a lead term without synonyms is followed by the next lead term. */
	@Test(timeout = 120000)
	public void aLeadTermWithoutSynonymsIsFollowedByTheNext() throws Exception
	{
		// The 120-second timeout turns a load that never returns into a failure instead of a hang.
		VocabularyService vocabulary = DeployedServer.bean("VocabularyBean", VocabularyService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		// Animal is a lead term with no SYN line, so the next line, Plant, must be read as a new
		// lead term and not as a synonym of Animal; Flora appears in both a SYN line and a UF
		// line.
		String thesaurus = "Thesaurus" + unique + "\nNT1 Animal" + unique + "\nNT1 Plant" + unique
			+ "\nAnimal" + unique + "\nPlant" + unique + "\nSYN Flora" + unique + "\nUF Flora" + unique + "\n";
		assertEquals(Integer.valueOf(0), vocabulary.loadVocabularies(thesaurus, DeployedServer.session()));

		TermCriteria byName = new TermCriteria();
		byName.setTermName("Plant" + unique);
		List<Term> read = vocabulary.retrieveTerms(byName, new TermDataRequest(false, false, false, false), DeployedServer.session());
		// Plant ends up with Flora exactly once.
		assertEquals(Arrays.asList("Flora" + unique), read(vocabulary, read.get(0).getId()).getSynonymList());
	}

	/**
	 * Creates the root and locks it, then its children Alpha and Beta and Alpha's child Gamma: their ids in that order.
	 */
	private static List<TeamsNumberIdentifier> createLockedTree(VocabularyService vocabulary, Term root, String unique) throws Exception
	{
		// The new id is written back into root, so the children that reference this object carry
		// their parent's id.
		root.setId(vocabulary.createRootTerm(root, DeployedServer.session()));
		// The root stays locked when this returns; the caller unlocks it at the end of its test.
		vocabulary.lockRootTerm(root.getId(), DeployedServer.session());
		List<Term> children = new ArrayList<Term>();
		for (String name : new String[] {"Alpha" + unique, "Beta" + unique})
		{
			Term child = new Term();
			child.setName(name);
			child.setParentTerm(root);
			children.add(child);
		}
		// Alpha and Beta are created in one call, and the returned ids are copied into a mutable
		// list so that Gamma's id can be added.
		List<TeamsNumberIdentifier> ids = new ArrayList<TeamsNumberIdentifier>(vocabulary.createTerms(children, DeployedServer.session()));
		Term grandChild = new Term();
		grandChild.setName("Gamma" + unique);
		// Gamma names its parent through a Term that holds only Alpha's id.
		grandChild.setParentTerm(new Term(ids.get(0)));
		ids.add(vocabulary.createTerms(Arrays.asList(grandChild), DeployedServer.session()).get(0));
		return ids;
	}

	/** The term with its synonyms. */
	private static Term read(VocabularyService vocabulary, TeamsNumberIdentifier id) throws Exception
	{
		TermCriteria byId = new TermCriteria();
		byId.setTermIdList(new ArrayList<TeamsNumberIdentifier>(Arrays.asList(id)));
		// The third flag asks for synonyms; get(0) expects the id to match a term.
		return vocabulary.retrieveTerms(byId, new TermDataRequest(false, false, true, false), DeployedServer.session()).get(0);
	}
}
