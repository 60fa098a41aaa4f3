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
		TeamsNumberIdentifier group = DeployedServer.bean("SecurityBean", SecurityService.class).createUserGroup(
			new TeamsNumberIdentifier(1L), new UserGroup(name, "shared by name", null), session);
		Collection collection = new Collection();
		collection.setName(name);
		collection.setCollectionType(CollectionType.SHARED);
		CollectionShareAccessInfo share = new CollectionShareAccessInfo();
		share.setAccessLevel(CollectionAccessLevel.USERGROUP);
		share.setUserGroupName(name);
		share.setAccessId(new TeamsNumberIdentifier(1L));
		collection.setCollectionShareAccessInfo(new ArrayList<CollectionShareAccessInfo>(Collections.singletonList(share)));
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("beanProperties(collectionData)", new JAXBSerializer().serialize(collection));
		properties.put("beanProperties(collectionId)", "{collectionId}");

		Object[] done = InServer.executor().execute(CreateCollectionStep.class.getName(), properties, null, new JobContext(), session);
		assertEquals("COMPLETED", done[0]);
		TeamsIdentifier id = (TeamsIdentifier) ((JobContext) done[1]).getData().get("collectionId");
		List<CollectionShareAccessInfo> shares = DeployedServer.bean("CollectionBean", CollectionService.class)
			.getUserCollectionById(id, "full", session).getCollectionShareAccessInfo();
		assertEquals(1, shares.size());
		assertEquals(group.asLong(), shares.get(0).getUserGroupId().asLong());
	}
}
