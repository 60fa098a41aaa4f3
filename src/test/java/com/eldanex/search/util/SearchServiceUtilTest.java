package com.eldanex.search.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.RootIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchFilter;
import com.eldanex.search.facet.FacetFieldRestriction;
import com.eldanex.search.facet.FacetSimpleFieldRestriction;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;

/**
 * Tests the merging of facet restrictions and the parsing of search filter definitions.
 */
public class SearchServiceUtilTest {

	private static FacetFieldRestriction on(String field) {
		FacetSimpleFieldRestriction r = new FacetSimpleFieldRestriction();
		r.setFieldId(new TeamsIdentifier(field));
		return r;
	}

	@Test
	public void addedRestrictionReplacesTheOneOnTheSameField() {
		FacetFieldRestriction a = on("A"), b = on("B"), b2 = on("B"), c = on("C");
		List<FacetFieldRestriction> merged = SearchServiceUtil.mergeFacetRestrictionLists(Arrays.asList(a, b), Arrays.asList(b2, c));
		assertEquals(3, merged.size());
		assertSame(a, merged.get(0));
		assertSame(b2, merged.get(1));
		assertSame(c, merged.get(2));
	}

	@Test
	public void filterDefinitionIsParsed() throws BaseTeamsException {
		SearchFilter f = SearchServiceUtil.parseFilter("f1", "FIELD|ELDANEX.OPERATOR.CHAR.IS|x|true");
		assertEquals("FIELD", f.getFieldId());
		assertEquals("x", f.getValue());
		assertTrue(f.isMandatory());
	}

	@Test(expected = BaseTeamsException.class)
	public void incompleteFilterDefinitionIsRefused() throws BaseTeamsException {
		SearchServiceUtil.parseFilter("f1", "FIELD|OP");
	}

	@Test
	public void onlyTheFourRootFormsBecomeRootIdentifiers() {
		SecuritySession session = new SecuritySession();
		session.setUserId(new UserIdentifier("17"));
		assertTrue(SearchServiceUtil.getContainerFilterIdentifier(session, "17y") instanceof RootIdentifier);
		assertTrue(SearchServiceUtil.getContainerFilterIdentifier(session, "ELDANEX.PUBLIC.TREEN") instanceof RootIdentifier);
		assertFalse(SearchServiceUtil.getContainerFilterIdentifier(session, "18Y") instanceof RootIdentifier);
	}
}
