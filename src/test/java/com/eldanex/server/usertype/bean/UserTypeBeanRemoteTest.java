package com.eldanex.server.usertype.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.test.DeployedServer;
import com.eldanex.usertype.interfaces.UserTypeService;

import org.junit.Test;

/**
 * UserTypeBean on the deployed server, with the internal session (an administrator's, which also sees
 * INTERNAL): the seeded user types (97-seed-lookups.sql) found by id and by name; a name of no user
 * type is refused.
 */
public class UserTypeBeanRemoteTest
{
	@Test
	public void userTypesAreFoundByIdAndName() throws Exception
	{
		UserTypeService bean = DeployedServer.bean("UserTypeBean", UserTypeService.class);
		assertEquals("STANDARD", bean.retrieveUserTypeById(2L, DeployedServer.session()).getName());
		assertEquals("INTERNAL", bean.retrieveUserTypeById(1L, DeployedServer.session()).getName());
		assertEquals(3L, bean.retrieveUserTypeByName("REGISTERED_CONSUMER", DeployedServer.session()).getId().asLong().longValue());
		try
		{
			bean.retrieveUserTypeByName("NO_SUCH_TYPE", DeployedServer.session());
			fail("a user type of an unknown name was found");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.usertype.get.user.type.by.name", e.getMessageId());
		}
	}
}
