/*
 * Runs CreateCollectionStep and UpdateCollectionStep through the in-server executor with
 * serialized bean properties, then reads the collection back through CollectionBean to check its
 * shares. Each test first creates a user group under a fresh name. It then hands the step a SHARED
 * collection whose one share names that group only by name. The stored share is expected to carry
 * the group's numeric id. The executor's result array holds the exit status at index 0 and the job
 * context after the step at index 1.
 */
package com.weldero.server.activity.step.collection;

import static org.junit.Assert.assertEquals;

import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.interfaces.SecurityService;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.weldero.collection.Collection;
import com.weldero.collection.CollectionType;
import com.weldero.collection.interfaces.CollectionService;
import com.weldero.collection.security.CollectionAccessLevel;
import com.weldero.collection.security.CollectionShareAccessInfo;
import com.weldero.job.JobContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * CreateCollectionStep, a job's step with the collection details the activity modeler hands it, run by ExecutorBean
 * as the job's Executor does: a shared collection whose share names a user group is stored shared with that group.
 */
public class CreateCollectionStepRemoteTest
{
	@Test
	public void aShareThatNamesAGroupSharesTheCollectionWithIt() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		String name = "grp" + Long.toString(System.nanoTime(), 36);
		// The group has to exist before the step runs, so that its name can be found.
		TeamsNumberIdentifier group = group(name, session);
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("beanProperties(collectionData)", new JAXBSerializer().serialize(sharedWith(name)));
		// A braced value is a context key: the step's new collection id is read back from the
		// context under collectionId below.
		properties.put("beanProperties(collectionId)", "{collectionId}");

		// The step starts from an empty context, so it has only the properties to go on.
		Object[] done = InServer.executor().execute(CreateCollectionStep.class.getName(), properties, null, new JobContext(), session);
		assertEquals("COMPLETED", done[0]);
		// The cast expects the step to leave the new id in the context as a TeamsIdentifier.
		assertSharedWith(group, (TeamsIdentifier) ((JobContext) done[1]).getData().get("collectionId"), session);
	}

	/** UpdateCollectionStep resolves a share that names a user group in the same way. */
	@Test
	public void anUpdatedShareThatNamesAGroupSharesTheCollectionWithIt() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		String name = "grp" + Long.toString(System.nanoTime(), 36);
		TeamsNumberIdentifier group = group(name, session);
		Collection created = new Collection();
		created.setName(name);
		// Created PRIVATE and without shares, so any share found afterwards comes from the update
		// step.
		created.setCollectionType(CollectionType.PRIVATE);
		TeamsIdentifier id = DeployedServer.bean("CollectionBean", CollectionService.class).createCollection(created, null, session).getId();
		Collection target = new Collection();
		// The braced id is resolved from the context entry set below rather than given directly.
		target.setId(new TeamsIdentifier("{collectionId}"));
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("beanProperties(collectionData)", new JAXBSerializer().serialize(sharedWith(name)));
		properties.put("beanProperties(collectionId)", new JAXBSerializer().serialize(target));
		JobContext context = new JobContext();
		// Stored as a string, unlike the identifier object the create step leaves behind.
		context.getData().put("collectionId", id.asString());

		Object[] done = InServer.executor().execute(UpdateCollectionStep.class.getName(), properties, null, context, session);
		assertEquals("COMPLETED", done[0]);
		assertSharedWith(group, id, session);
	}

	private static TeamsNumberIdentifier group(String name, SecuritySession session) throws Exception
	{
		// Returns the new group's id, which assertSharedWith compares against the stored share.
		return DeployedServer.bean("SecurityBean", SecurityService.class).createUserGroup(new TeamsNumberIdentifier(1L),
			new UserGroup(name, "shared by name", null), session);
	}

	/** A shared collection of that name whose one share names the user group of that name. */
	private static Collection sharedWith(String name)
	{
		Collection collection = new Collection();
		collection.setName(name);
		collection.setCollectionType(CollectionType.SHARED);
		CollectionShareAccessInfo share = new CollectionShareAccessInfo();
		share.setAccessLevel(CollectionAccessLevel.USERGROUP);
		// The share names the group but sets no group id, so a stored share with the group's id
		// means the step resolved the name.
		share.setUserGroupName(name);
		share.setAccessId(new TeamsNumberIdentifier(1L));
		collection.setCollectionShareAccessInfo(new ArrayList<CollectionShareAccessInfo>(Collections.singletonList(share)));
		return collection;
	}

	private static void assertSharedWith(TeamsNumberIdentifier group, TeamsIdentifier id, SecuritySession session) throws Exception
	{
		List<CollectionShareAccessInfo> shares = DeployedServer.bean("CollectionBean", CollectionService.class)
			.getUserCollectionById(id, "full", session).getCollectionShareAccessInfo();
		// Exactly one share: the named group must not be added beside another share.
		assertEquals(1, shares.size());
		// Compared as longs, since the group id and the share's user group id are held as separate
		// identifier objects.
		assertEquals(group.asLong(), shares.get(0).getUserGroupId().asLong());
	}
}
