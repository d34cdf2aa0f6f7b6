/*
 * Before each test, empties the model repository, stores three components under one resource and
 * runs cleanup(true). Searches then go through a FullTextSearchKey on the generic component type.
 * The search helper turns the hits into a sorted set of names and treats a null result as no hits.
 * Tests cover prefix terms, letter case, reindexing and empty or unmatched terms.
 */
package com.lanrira.studio.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.FullTextSearchKey;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IResourceControl;
import com.lanrira.studio.core.repository.model.IModelRepository;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Full-text search over component names through the Lucene index, as the navigator's search does it.
 */
public class FullTextSearchTest {

	private IComponentType componentType;

	@Before
	public void storeComponents() throws Exception {
		IModelRepository repository = CoreFixture.modelRepository();
		IResourceType resourceType = (IResourceType) CoreFixture.metamodelRepository().getGenericObject(MetamodelObjectTypeEnum.ResourceType);
		componentType = (IComponentType) CoreFixture.metamodelRepository().getGenericObject(MetamodelObjectTypeEnum.ComponentType);
		// Clearing first leaves exactly these three components, whatever earlier tests stored in
		// the shared database.
		repository.resetRepository();
		IResourceControl resource = resourceType.provideResource("/shop/src/Order.java");
		componentType.provideOwnedComponent("OrderService", "shop.", resource, 10);
		componentType.provideOwnedComponent("OrderRepository", "shop.", resource, 20);
		componentType.provideOwnedComponent("Customer", "shop.", resource, 30);
		repository.cleanup(true);
	}

	private Set<String> search(String term) {
		List<? extends IModelObject> found = componentType.retreiveModelObjects(new FullTextSearchKey(MetamodelObjectTypeEnum.ComponentType, term));
		Set<String> names = new TreeSet<String>();
		if (found != null) {
			for (IModelObject object : found) {
				names.add(((IComponent) object).getName());
			}
		}
		return names;
	}

	@Test
	public void aTypedNameFindsTheComponentsCarryingIt() {
		// "Order" finds both names beginning with it and not Customer; the sorted TreeSet makes
		// the comparison order-free.
		assertEquals(new TreeSet<String>(List.of("OrderRepository", "OrderService")), search("Order"));
		// The lower-case term still finds Customer, so the search ignores case.
		assertEquals(Set.of("Customer"), search("customer"));
	}

	@Test
	public void theIndexIsRebuiltFromTheDatabaseOnReindex() throws Exception {
		CoreFixture.modelRepository().reindexRepository();
		// After the index is rebuilt, the partial term "OrderSe" still matches, and only
		// OrderService, not OrderRepository.
		assertEquals(Set.of("OrderService"), search("OrderSe"));
	}

	@Test
	public void anEmptyOrUnmatchedQueryFindsNothing() {
		// An empty term returns no hits rather than every component.
		assertTrue(search("").isEmpty());
		assertTrue(search("Zebra").isEmpty());
	}
}
