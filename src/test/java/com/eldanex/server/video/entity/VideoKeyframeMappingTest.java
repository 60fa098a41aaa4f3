/*
 * Loads only the keyframe mapping into Hibernate metadata without a database and checks that three
 * named queries are registered under the manager's class-name prefix. It then opens a session in
 * which the manager's query strings, read by reflection, are parsed. Finally it uses the entity
 * persister directly to check the thumbnail's SQL type and to fill an entity from an array of
 * property values, the way a loaded row is applied, and reads those values back through the
 * entity's keyframe.
 */
package com.eldanex.server.video.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.engine.jdbc.BlobProxy;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.junit.Test;

/**
 * The keyframe mapping fits VideoKeyframeEntity: the named and built HQL queries of
 * VideoKeyframeEntityStorageManager parse, the thumbnail goes to a plain binary column, and a row read
 * fills the keyframe with its asset, timecodes and thumbnail bytes (no database needed).
 */
public class VideoKeyframeMappingTest
{
	/**
	 * Named queries are registered under this prefix plus the constant's name, for example PREFIX
	 * + "GET_KEYFRAME_BY_ID".
	 */
	private static final String PREFIX = "com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager.";

	/**
	 * Reads a static String constant of the manager by reflection. setAccessible lets it read a
	 * private field, and get(null) works only because the field is static.
	 */
	private static String managerQuery(String name) throws Exception
	{
		Field field = VideoKeyframeEntityStorageManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(null);
	}

	@Test
	public void rowFillsTheKeyframeAndTheManagersQueriesParse() throws Exception
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry).addResource("com/eldanex/server/video/entity/VideoKeyframes.hbm.xml").buildMetadata();
		for (String query : new String[] { "GET_KEYFRAME_BY_ID", "GET_KEYFRAME_BY_ASSET_ID", "GET_KEYFRAMES_BY_ID_LIST" })
		{
			// The query name is the assertion message, so a failure tells which named query is
			// missing.
			assertNotNull(query, metadata.getNamedQueryDefinition(PREFIX + query));
		}
		SessionFactory factory = metadata.buildSessionFactory();
		Session session = factory.openSession();
		try
		{
			// retrieveKeyframes' query with its timecode range and sort, retrieveAssetByKeyFrameObjectId's
			session.createQuery(managerQuery("VIDEO_KEYFRAMES_HIBERNATE_DATA") + " and time_smpte >= :smpteIn and time_smpte <= :smpteOut"
					+ managerQuery("VIDEO_KEYFRAMES_HIBERNATE_SORT"));
			session.createQuery("from com.eldanex.server.video.entity.VideoKeyframeEntity k where k.objectId = :objectId");

			// The persister is reached through SessionFactoryImplementor's metamodel, which the
			// plain SessionFactory interface does not expose.
			EntityPersister persister = factory.unwrap(SessionFactoryImplementor.class).getMetamodel().entityPersister(VideoKeyframeEntity.class);
			// Only the first SQL type of the thumbnail property is checked, and it must be
			// VARBINARY.
			assertEquals(Types.VARBINARY, persister.getPropertyType("thumbnail").sqlTypes(factory.unwrap(SessionFactoryImplementor.class))[0]);

			// as Hibernate loads a row: the identifier first, then the columns
			VideoKeyframeEntity entity = (VideoKeyframeEntity) persister.instantiate("41", (SharedSessionContractImplementor) session);
			List<String> names = Arrays.asList(persister.getPropertyNames());
			// The array is sized and indexed by the persister's own property names, so positions
			// follow the mapping's property order, and any property not set below stays null.
			Object[] row = new Object[names.size()];
			row[names.indexOf("assetId")] = "a1b2";
			row[names.indexOf("objectId")] = "obj9";
			row[names.indexOf("smpteTimecode")] = "00:00:02:10";
			row[names.indexOf("msecTimecode")] = 2400;
			// The thumbnail is handed over as a Blob that wraps three bytes, and the keyframe must
			// give back those same bytes from getThumbnail.
			row[names.indexOf("thumbnail")] = BlobProxy.generateProxy(new byte[] { 1, 2, 3 });
			persister.setPropertyValues(entity, row);

			// The identifier "41" given to instantiate comes back through getEntityId.
			assertEquals("41", entity.getEntityId().asString());
			assertEquals("a1b2", entity.getVideoKeyframe().getAssetId().asString());
			assertEquals("obj9", entity.getVideoKeyframe().getObjectId().asString());
			assertEquals(2400, entity.getVideoKeyframe().getMsecTimecode());
			assertArrayEquals(new byte[] { 1, 2, 3 }, entity.getVideoKeyframe().getThumbnail());
		}
		finally
		{
			session.close();
			factory.close();
		}
	}
}
