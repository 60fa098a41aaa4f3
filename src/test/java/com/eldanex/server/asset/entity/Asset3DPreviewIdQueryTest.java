package com.eldanex.server.asset.entity;

import static org.junit.Assert.assertEquals;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

import com.eldanex.entity.TeamsIdentifier;

/**
 * ConvertTo3DTransformer asks AssetEntityStorageManager.get3DPreviewId whether an asset already has a 3D
 * preview: its query reads the mapped PREVIEW_3D_OBJ_ID of the asset as one TeamsIdentifier (no database
 * needed).
 */
public class Asset3DPreviewIdQueryTest
{
	@Test
	public void previewIdQueryReturnsTheAssetsThreeDContentId()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		SessionFactory factory = new MetadataSources(registry)
			.addResource("com/eldanex/server/asset/entity/Asset.hbm.xml")
			.addResource("com/weldero/server/job/entity/Job.hbm.xml")
			.buildMetadata().buildSessionFactory();
		try (Session session = factory.openSession())
		{
			org.hibernate.query.Query<?> query = session.getNamedQuery(
				"com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_3D_PREVIEW_ID_QUERY");
			assertEquals(1, query.getReturnTypes().length);
			assertEquals(TeamsIdentifier.class, query.getReturnTypes()[0].getReturnedClass());
			assertEquals(1, query.getParameterMetadata().getNamedParameterNames().size());
		}
		finally
		{
			factory.close();
		}
	}
}
