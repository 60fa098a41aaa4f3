package com.eldanex.server.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.eldanex.server.common.task.TaskRequest;

/**
 * Addresses whose user cannot be looked up fall back to the default locale, trimmed, blanks
 * dropped and each address once.
 */
public class EmailUtilsLocaleTest
{
	@Test
	public void unknownUsersGoUnderOneLocaleGroup()
	{
		Map<String, Set<String>> groups = EmailUtils.findLocaleForEmails(
				Arrays.asList(" a@x.org", "", "b@x.org ", "a@x.org"), new TaskRequest(), null);
		assertEquals(1, groups.size());
		assertEquals(new LinkedHashSet<String>(Arrays.asList("a@x.org", "b@x.org")), groups.values().iterator().next());
	}
}
