package com.eldanex.server.search.plugin.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.intervalprofile.NumericInterval;

/**
 * Rules of the Solr query building: search text through the preprocessor and the query
 * generator, operator conversion, and facet request validation.
 */
public class SolrSearchHelperTest {

	@Test
	public void termsAreSearchedInEveryFieldAndJoinedWithTheDefaultOperator() throws Exception {
		assertEquals("((a_text_stem:(cat) OR b_text_stem:(cat)) AND (a_text:(dog*) OR b_text:(dog*)))",
				SolrSearchHelper.preprocess("cat dog*", Arrays.asList("a_text", "b_text"), false, false, "AND"));
	}

	@Test
	public void andBindsTighterThanOrAndBinaryNotExcludes() throws Exception {
		assertEquals("(f_text_stem:(a) OR (f_text_stem:(b) AND (f_text_stem:(c) -f_text_stem:(d))))",
				SolrSearchHelper.preprocess("a OR b AND c NOT d", Collections.singletonList("f_text"), false, false, "AND"));
	}

	@Test
	public void unaryNotMatchesEverythingButTheTerm() throws Exception {
		assertEquals("(f_empty:(*) -f_text_stem:(a))",
				SolrSearchHelper.preprocess("NOT a", Collections.singletonList("f_text"), false, false, "OR"));
	}

	@Test
	public void assembledConditionsPassThroughWithTheirOperators() throws Exception {
		SolrStandardSearchField first = new SolrStandardSearchField("x_c_text", "\"v\"", "(", "", null);
		SolrStandardSearchField second = new SolrStandardSearchField("y_n_text", "[1 TO 5]", "", ")", "or");
		assertEquals("(x_c_text:(\"v\") OR y_n_text:([1 TO 5]))",
				SolrSearchHelper.generateQuery(Arrays.<SolrSearchField>asList(first, second), "AND"));
	}

	@Test(expected = BaseTeamsException.class)
	public void unbalancedSearchTextIsRejected() throws Exception {
		SolrSearchHelper.preprocess("(a OR b", Collections.singletonList("f_text"), false, false, "AND");
	}

	@Test(expected = BaseTeamsException.class, timeout = 5000)
	public void conditionEndWithoutStartIsRejected() throws Exception {
		SolrSearchHelper.preprocess("a \u0003 b", Collections.singletonList("f_text"), false, false, "AND");
	}

	@Test
	public void betweenSplitsAtTheFirstAnd() throws Exception {
		SearchScalarCondition c = new SearchScalarCondition(new TeamsIdentifier("F"),
				SearchConstants.OPERATOR_ID__NUMBER_IS_BETWEEN, "5 and 10");
		String[] r = SolrSearchHelper.convertMetadataCondition(c, "f_text", "f_empty");
		assertEquals("f_text", r[0]);
		assertEquals("[5 TO 10]", r[1]);
	}

	@Test
	public void isEmptySearchesTheEmptyFlag() throws Exception {
		SearchScalarCondition c = new SearchScalarCondition(new TeamsIdentifier("F"),
				SearchConstants.OPERATOR_ID__CHAR_IS_EMPTY, null);
		assertEquals(Arrays.asList("f_empty", "true"),
				Arrays.asList(SolrSearchHelper.convertMetadataCondition(c, "f_text", "f_empty")));
	}

	@Test
	public void dateRangeSizeGetsAPlusAndMustBePositive() throws Exception {
		assertEquals("+1DAY", SolrFacetHelper.prefixPlusForDateRangeSize("1day"));
		SolrFacetHelper.validateDateRangeRequestParams(new Date(0), new Date(1000), "+2MONTHS");
		try {
			SolrFacetHelper.validateDateRangeRequestParams(new Date(0), new Date(1000), "-1DAY");
			fail("negative gap accepted");
		} catch (BaseTeamsException expected) {
		}
	}

	@Test(expected = BaseTeamsException.class)
	public void numericRangeStartMustBeBelowEnd() throws Exception {
		SolrFacetHelper.validateNumericRangeRequestParams(10L, 10L, 1L);
	}

	@Test(expected = BaseTeamsException.class)
	public void profileIntervalsNeedALabel() throws Exception {
		NumericInterval interval = new NumericInterval();
		interval.setStartValue(1L);
		SolrFacetHelper.validateNumericIntervalRequestParams(Collections.singletonList(interval), true);
	}
}
