package com.eldanex.server.asset.security.entity;

import static org.junit.Assert.assertNotNull;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.junit.Test;

/**
 * The access control descriptor mapping fits the entity, the named queries of AssetSecurityStorageManager are
 * there and parse, and the descriptor join that LinkMatrixStorageManager builds parses (no database needed).
 */
public class AssetSecurityMappingTest
{
	private static final String ASSET_SECURITY = "com.eldanex.server.asset.security.entity.AssetSecurityStorageManager.";

	@Test
	public void accessControlDescriptorMappingAndQueriesFitTheEntity()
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
			.addResource("com/eldanex/server/asset/security/entity/AssetSecurity.hbm.xml")
			.buildMetadata();
		assertNotNull(metadata.getEntityBinding(AccessControlDescriptorEntity.class.getName()));
		assertNotNull(metadata.getNamedQueryDefinition(ASSET_SECURITY + "RETRIEVE_ACD_FOR_IDS"));
		assertNotNull(metadata.getNamedQueryDefinition(ASSET_SECURITY + "RETRIEVE_ACD_FOR_IDS_FOR_ADMIN"));
		assertNotNull(metadata.getNamedNativeQueryDefinition(ASSET_SECURITY + "RETRIEVE_PRIVATE_CONTAINERS"));
		// building the factory parses every named HQL query against the mappings
		SessionFactory factory = metadata.buildSessionFactory();
		try (Session session = factory.openSession())
		{
			session.createQuery("select uoi.name, uoi.contentState, child from LinkMatrixEntity child, com.eldanex.server.uoi.entity.UoiEntity uoi "
					+ " , com.eldanex.server.asset.security.entity.AccessControlDescriptorEntity acde  where acde.userId = :userId "
					+ "and acde.idOfAssociatedEntity = child.node.childId and uoi.id = child.node.childId and child.node.asset = 'N' ");
		}
		finally
		{
			factory.close();
		}
	}
}
