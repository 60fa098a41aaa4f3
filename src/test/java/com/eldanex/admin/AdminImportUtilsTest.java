/*
 * Checks the two duplicate tests an administration import runs: names compared after trimming and
 * ignoring case, and team identifiers compared by exact value.
 */
package com.eldanex.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The duplicate checks by which an administration import tells new items from updates.
 */
public class AdminImportUtilsTest {

	@Test
	public void namesMatchIgnoringCaseAndBlanks() {
		// " Editors" matches "editors" only once the blank is trimmed and case is ignored.
		// "Editor" is a prefix, not a match, and a null name is not a duplicate.
		assertTrue(AdminImportUtils.isDuplicateName(" Editors", Arrays.asList("admins", "editors")));
		assertFalse(AdminImportUtils.isDuplicateName("Editor", Arrays.asList("admins", "editors")));
		assertFalse(AdminImportUtils.isDuplicateName(null, Arrays.asList("x")));
	}

	@Test
	public void idsMatchByValue() {
		assertTrue(AdminImportUtils.isDuplicateTeamId(new TeamsIdentifier("T1"),
				Arrays.asList(new TeamsIdentifier("T0"), new TeamsIdentifier("T1"))));
		// The identifier comparison is case-sensitive, so "t1" does not match "T1".
		assertFalse(AdminImportUtils.isDuplicateTeamId(new TeamsIdentifier("t1"), Arrays.asList(new TeamsIdentifier("T1"))));
	}
}
