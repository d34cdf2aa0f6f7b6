/*
 * Before each test, empties the model repository and stores two resources, Order.java and
 * Customer.java, each owning one component. A general-uses association runs each way between the
 * two components, and cleanup(true) then runs. Tests look objects up by key, by type and by path
 * prefix, and count associations with AssociationsForComponentQueryKey. Other tests delete
 * objects, reload and reset the repository, and query keys that match nothing. Component lookups
 * must pass the same name and "shop." argument used when the component was created.
 */
package com.lanrira.studio.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.IResourceControl;
import com.lanrira.studio.core.model.ResourceKey;
import com.lanrira.studio.core.repository.model.IModelRepository;
import com.lanrira.studio.core.repository.model.db.AssociationsForComponentQueryKey;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The model repository of the context built from the shipped XML: two resources, each declaring one component,
 * and two associations between the components (one each way), stored in H2.
 */
public class ModelRepositoryTest {

	/**
	 * These fields are set again before each test from the shared core context.
	 */
	private IModelRepository repository;

	private IResourceType resourceType;

	private IComponentType componentType;

	private IAssociationType usesType;

	@Before
	public void storeModel() throws Exception {
		repository = CoreFixture.modelRepository();
		resourceType = (IResourceType) CoreFixture.metamodelRepository().getGenericObject(MetamodelObjectTypeEnum.ResourceType);
		componentType = (IComponentType) CoreFixture.metamodelRepository().getGenericObject(MetamodelObjectTypeEnum.ComponentType);
		usesType = (IAssociationType) CoreFixture.type(MetamodelObjectTypeEnum.AssociationType, "general-uses");
		repository.resetRepository();
		IResourceControl order = resourceType.provideResource("/shop/src/Order.java");
		IResourceControl customer = resourceType.provideResource("/shop/src/Customer.java");
		IComponentControl orderService = componentType.provideOwnedComponent("OrderService", "shop.", order, 10);
		IComponentControl customerService = componentType.provideOwnedComponent("CustomerService", "shop.", customer, 20);
		// The third argument is the resource declaring the association, so Order.java and
		// Customer.java each declare exactly one.
		usesType.provideAssociation(orderService, customerService, order);
		usesType.provideAssociation(customerService, orderService, customer);
		repository.cleanup(true);
	}

	private IComponent component(String name) {
		// The key has to repeat the type, name and "shop." used at creation; the tests expect null
		// otherwise.
		return (IComponent) repository.getObject(new ComponentKey(componentType, name, "shop."));
	}

	private int associationsOf(String componentName) {
		// Counts associations with the component at either end: OrderService is the source of one
		// and the target of one, giving 2.
		return new AssociationsForComponentQueryKey(component(componentName)).retreiveModelObjectsCount();
	}

	@Test
	public void storedObjectsAreFoundAgainByKeyAndByType() {
		IResource order = resourceType.getResource("/shop/src/Order.java");
		assertNotNull(order);
		assertEquals("Order.java", order.getName());
		assertEquals("java", order.getFileExtension());
		IComponent orderService = component("OrderService");
		// assertSame: the path lookup and the component's source resource yield the very same
		// object.
		assertSame(order, orderService.getSourceResource());
		assertEquals(1, order.getDeclaredComponents().size());
		assertEquals(1, order.getDeclaredAssociations().size());
		assertEquals(2, repository.getObjects(new ComponentKey(componentType)).size());
		// Both stored paths start with "/shop/", so the prefix finds 2.
		assertEquals(2, resourceType.getResourcesByPathPrefix("/shop/").size());
		assertEquals(1, orderService.getAssociationsFrom().size());
		assertEquals("CustomerService", orderService.getAssociationsFrom().get(0).getToComponent().getName());
	}

	@Test
	public void associationsAreCountedInBothDirectionsPerComponent() {
		assertEquals(2, associationsOf("OrderService"));
		assertEquals(2, associationsOf("CustomerService"));
	}

	@Test
	public void deletedObjectsAreGoneFromTheDatabase() {
		IComponent orderService = component("OrderService");
		((IModelObjectControl) orderService.getAssociationsFrom().get(0)).delete();
		repository.cleanup(true);
		assertEquals(1, associationsOf("OrderService"));
		((IModelObjectControl) resourceType.getResource("/shop/src/Customer.java")).delete();
		repository.cleanup(true);
		assertNull(resourceType.getResource("/shop/src/Customer.java"));
		assertNull("a component used by no one goes with its resource", component("CustomerService"));
		assertEquals(0, associationsOf("OrderService"));
		assertNotNull(resourceType.getResource("/shop/src/Order.java"));
	}

	@Test
	public void resetEmptiesTheModelAndReloadKeepsItAndContinuesTheIds() {
		// CustomerService was created last, so its id is taken as the highest stored.
		int maxId = component("CustomerService").getId();
		// After reloading from the database, a new component must get an id above every stored
		// one, so numbering does not restart.
		repository.reloadRepository();
		IComponentControl added = componentType.provideOwnedComponent("Invoice", "shop.", resourceType.getResource("/shop/src/Order.java"), 30);
		assertTrue(added.getId() > maxId);
		repository.cleanup(true);
		// Reload kept the two stored components, and Invoice makes three.
		assertEquals(3, repository.getObjects(new ComponentKey(componentType)).size());
		// Reset removes everything: the path lookup then gives null, and the component list is
		// null or empty.
		repository.resetRepository();
		assertNull(resourceType.getResource("/shop/src/Order.java"));
		List<?> components = repository.getObjects(new ComponentKey(componentType));
		assertTrue(components == null || components.isEmpty());
	}

	@Test
	public void anUnknownKeyFindsNothing() {
		// No stored resource has this id; the lookup is expected to return null, not throw.
		assertNull(repository.getObject(new ResourceKey(987654)));
		assertNull(component("NoSuchService"));
		// A component with no owning resource and no associations, written with cleanup(false),
		// counts 0.
		componentType.provideRelatedComponent("Lonely", "shop.");
		repository.cleanup(false);
		assertEquals(0, associationsOf("Lonely"));
	}
}
