/*
 * Runs the remote interval facet profile service end to end. The `interval` helper supplies the
 * two intervals of a profile that is stored and then fetched by name. The same profile object is
 * then sent again with only its id changed, so the shared name alone must cause the refusal.
 */
package com.eldanex.server.search.intervalprofile.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.intervalprofile.IntervalFacetProfile;
import com.eldanex.search.intervalprofile.NumericInterval;
import com.eldanex.search.intervalprofile.NumericIntervalFacetProfile;
import com.eldanex.search.intervalprofile.interfaces.IntervalFacetProfileService;
import com.eldanex.test.DeployedServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * IntervalFacetProfileBean on the deployed server: a numeric profile of two intervals is created and
 * read back by name with its intervals, and a second profile under the same name is refused.
 */
public class IntervalFacetProfileBeanRemoteTest
{
	/**
	 * Builds an interval with an inclusive start; the end's inclusiveness is not set here.
	 */
	private static NumericInterval interval(String label, long start, long end)
	{
		NumericInterval interval = new NumericInterval();
		interval.setIntervalLabel(label);
		interval.setStartValue(start);
		interval.setEndValue(end);
		interval.setStartInclusive(true);
		return interval;
	}

	@Test
	public void numericProfilesAreKeptByUniqueName() throws Exception
	{
		IntervalFacetProfileService profiles = DeployedServer.bean("IntervalFacetProfileBean", IntervalFacetProfileService.class);
		// System.nanoTime written in base 36 and upper-cased keeps the name and id apart between
		// runs against the same server, so only the second create below can clash.
		String unique = Long.toString(System.nanoTime(), 36).toUpperCase();
		String name = "Sizes " + unique;
		NumericIntervalFacetProfile profile = new NumericIntervalFacetProfile();
		profile.setId(new TeamsIdentifier("PROFILE.SIZES." + unique));
		profile.setName(name);
		List<NumericInterval> intervals = new ArrayList<NumericInterval>();
		intervals.add(interval("small", 0, 100));
		// The intervals meet at 100: small ends where large starts.
		intervals.add(interval("large", 100, 1000));
		profile.setNumericIntervalList(intervals);
		profiles.createIntervalFacetProfile(profile, DeployedServer.session());

		IntervalFacetProfile read = profiles.retrieveIntervalFacetProfileByName(name, DeployedServer.session());
		// The cast expects the stored profile to come back as a numeric profile, and checking
		// index 1 shows the interval order survives the round trip.
		List<NumericInterval> readIntervals = ((NumericIntervalFacetProfile) read).getNumericIntervalList();
		assertEquals(2, readIntervals.size());
		assertEquals("large", readIntervals.get(1).getIntervalLabel());
		assertEquals(Long.valueOf(1000), readIntervals.get(1).getEndValue());

		try
		{
			// Only the id changes, so the name is all the second create shares with the first; the
			// expected message id is the duplicate-name error.
			profile.setId(new TeamsIdentifier("PROFILE.OTHER SIZES." + unique));
			profiles.createIntervalFacetProfile(profile, DeployedServer.session());
			fail("a second profile under the same name was created");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.intervalprofile.duplicate.name", e.getMessageId());
		}
	}
}
