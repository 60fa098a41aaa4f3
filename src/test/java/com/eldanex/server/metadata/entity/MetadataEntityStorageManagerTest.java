/*
 * Puts maps straight into CacheManager under the "METADATA_INFO" region and the storage manager's
 * cache keys. It then calls the manager's lookups with null as the second argument and checks the
 * results against those maps. clearCache runs after each test, so maps cached by one test do not
 * answer the next.
 */
package com.eldanex.server.metadata.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;

/**
 * Lookups of MetadataEntityStorageManager (001_com) answered from the cached metadata maps: the models
 * of a field group (category), the models holding a field, the fields of a model.
 */
public class MetadataEntityStorageManagerTest {

	/**
	 * Keys are this prefix plus a map name and must match the keys the manager reads, including
	 * the hyphen.
	 */
	private static final String PREFIX = "com.eldanex.server.metadata.entity.MetadataEntityStorageManager-";

	/**
	 * The id is used as entity id, model identifier and model name; legacyId tells the models
	 * apart in the assertions.
	 */
	private static MetadataModelEntity model(String id, int legacyId, String... categoryIds) {
		MetadataModelEntity entity = new MetadataModelEntity();
		entity.setId(id);
		MetadataModel model = new MetadataModel(new TeamsIdentifier(id), id);
		model.setLegacyId(legacyId);
		entity.setModel(model);
		HashSet<TeamsIdentifier> categories = new HashSet<TeamsIdentifier>();
		for (String c : categoryIds) {
			categories.add(new TeamsIdentifier(c));
		}
		entity.setCategoryIdSet(categories);
		return entity;
	}

	@After
	public void clearCache() {
		// The manager is a singleton, so its local cache lives across tests unless cleared here.
		MetadataEntityStorageManager.getInstance().clearLocalCache();
	}

	@Test
	public void fieldGroupModelsAreTheModelsHoldingTheCategory() throws Exception {
		// A LinkedHashMap keeps the order IMAGE, DOC, VIDEO. DOC lacks the category, so the result
		// is IMAGE then VIDEO, which are legacy ids 10 and 12.
		Map<TeamsIdentifier, MetadataModelEntity> models = new LinkedHashMap<TeamsIdentifier, MetadataModelEntity>();
		for (MetadataModelEntity m : Arrays.asList(model("IMAGE", 10, "ELDANEX.CATEGORY.MEDIA ANALYSIS", "GENERAL"),
				model("DOC", 11, "GENERAL"), model("VIDEO", 12, "ELDANEX.CATEGORY.MEDIA ANALYSIS"))) {
			models.put(m.getEntityId(), m);
		}
		CacheManager.getInstance().setCachedObject("METADATA_INFO", PREFIX + "MODEL_CACHE", models);

		List<MetadataModelEntity> found = MetadataEntityStorageManager.getInstance()
				.retrieveModelFieldGroupMapEntities("ELDANEX.CATEGORY.MEDIA ANALYSIS", null);
		assertEquals(2, found.size());
		assertEquals(10, found.get(0).getModel().getLegacyId());
		assertEquals(12, found.get(1).getModel().getLegacyId());
		// An unknown category gives an empty list, not null.
		assertTrue(MetadataEntityStorageManager.getInstance().retrieveModelFieldGroupMapEntities("NONE", null).isEmpty());
	}

	@Test
	public void modelsOfAFieldAndFieldsOfAModel() throws Exception {
		Map<String, List<String>> modelToFields = new HashMap<String, List<String>>();
		modelToFields.put("M1", Arrays.asList("F1", "F2"));
		modelToFields.put("M2", Arrays.asList("F2"));
		modelToFields.put("M3", Arrays.asList("F3"));
		CacheManager.getInstance().setCachedObject("METADATA_INFO", PREFIX + "MODEL_TO_FIELD_MAP", modelToFields);

		// F2 appears under M1 and M2. The result is compared as a set because a HashMap gives no
		// iteration order.
		List<String> models = MetadataEntityStorageManager.getInstance().retrieveModelIdsByFieldId("F2", null);
		assertEquals(new HashSet<String>(Arrays.asList("M1", "M2")), new HashSet<String>(models));
		// The field list comes back in stored order. An unknown model gives null instead of an
		// empty list, unlike the category lookup above.
		assertEquals(Arrays.asList("F1", "F2"), MetadataEntityStorageManager.getInstance().retrieveFieldIdsByModelId("M1", null));
		assertNull(MetadataEntityStorageManager.getInstance().retrieveFieldIdsByModelId("UNKNOWN", null));
	}
}
