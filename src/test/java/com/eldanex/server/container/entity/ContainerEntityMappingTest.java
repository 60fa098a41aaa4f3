package com.eldanex.server.container.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.mapping.PersistentClass;
import org.junit.Test;

import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.uoi.entity.UoiEntity;

/**
 * The UOIS rows map as UoiEntity with AssetEntity and, for DATA_TYPE 'CONTAINER', ContainerEntity beneath it, and the
 * queries the code runs on ContainerEntity and UoiEntity parse against the mappings (no database needed).
 */
public class ContainerEntityMappingTest
{
	@Test
	public void containersAreAssetsOfTheUoiTableAndTheirQueriesParse()
	{
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
			.applySetting("hibernate.dialect", "org.hibernate.dialect.PostgreSQL95Dialect")
			.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false")
			.build();
		Metadata metadata = new MetadataSources(registry)
			.addResource("com/eldanex/server/asset/entity/Asset.hbm.xml")
			.addResource("com/weldero/server/job/entity/Job.hbm.xml")
			.addResource("com/eldanex/server/container/entity/Container.hbm.xml")
			.addResource("com/eldanex/server/container/entity/ContainerEntity.hbm.xml")
			.buildMetadata();
		PersistentClass container = metadata.getEntityBinding(ContainerEntity.class.getName());
		assertEquals("CONTAINER", container.getDiscriminatorValue());
		assertEquals(AssetEntity.class.getName(), container.getSuperclass().getEntityName());
		assertEquals(UoiEntity.class.getName(), container.getRootClass().getEntityName());
		assertNotNull(container.getProperty("containerTableEntity"));

		SessionFactory factory = metadata.buildSessionFactory();
		try (Session session = factory.openSession())
		{
			// AssetEntityStorageManager.retrieveDuplicateAssetsBasedOnCriteria, folder boundary
			session.createQuery("select distinct ae from com.eldanex.server.container.entity.ContainerEntity ae, "
					+ "com.eldanex.server.container.entity.LinkMatrixEntity lm where lm.node.parentId = :partentIdVal  "
					+ "and ae.id = lm.node.childId and ae.name in (:assetNameList)");
			// RecentAccessObjectEntityStorageManager / CollectionStorageManager: joins on UoiEntity
			session.createQuery("select uoi.id from com.eldanex.server.uoi.entity.UoiEntity uoi where uoi.originalUoiId = :id "
					+ "and uoi.asset.latestVersion = true and uoi.dataType = 'CONTAINER'");
			// ContainerStorageManager.getLightContainerInfo projects these
			session.createQuery("select c.hbmContainer.name, c.originalUoiId, c.id, c.hbmContainer.contentState, "
					+ "c.containerTableEntity.treeId from ContainerEntity c where c.id in (:ids)");
		}
		finally
		{
			factory.close();
		}
	}
}
