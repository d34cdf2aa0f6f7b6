/*
 * Builds components, a resource and an association in memory and checks two things: how deleting a
 * component updates the association that uses it, and how equal components behave in hashed
 * collections. The repository these objects reach is a dynamic proxy. It answers getObject with
 * the resource and answers each getObjects call with the next list from a queue, so the order of
 * those lookups during delete decides which list each call gets.
 */
package com.lanrira.studio.core.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanrira.studio.core.metamodel.impl.GenericComponentType;
import com.lanrira.studio.core.repository.model.IModelRepository;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Model objects outside a database, with assertions enabled as Surefire runs them; the repository a cached object
 * reaches is a stand-in answering the lookups the objects make.
 */
public class ModelObjectsTest {

	/**
	 * One component type shared by every component the tests build; the constructor gives it id 1
	 * before any test runs.
	 */
	private final GenericComponentType componentType = new GenericComponentType();

	public ModelObjectsTest() {
		componentType.setId(1);
	}

	/**
	 * Marks each component clean right after construction, so every test starts from that state
	 * rather than the newly built one.
	 */
	private Component component(int id) {
		Component result = new Component(id, componentType);
		result.markClean();
		return result;
	}

	@Test
	public void deletingAComponentEjectsItFromItsActiveAssociationAndKeepsItsKey() {
		Resource resource = new Resource(3, null);
		resource.markClean();
		Component from = component(7);
		Component to = component(8);
		Association association = new Association(5, null);
		// The copy into an ArrayList is needed because List.of is immutable and remove(0) would
		// throw on it. The first getObjects call gets the list holding the association and the
		// second gets an empty list; a third call would throw IndexOutOfBoundsException.
		final List<List<Association>> associationsFromThenTo =
				new ArrayList<List<Association>>(List.of(List.of(association), List.<Association> of()));
		// getObject returns the resource, getObjects takes the next queued list, and every other
		// method returns null.
		IModelRepository repository = (IModelRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IModelRepository.class}, (proxy, method, args) -> method.getName().equals("getObject") ? resource
						: method.getName().equals("getObjects") ? associationsFromThenTo.remove(0) : null);
		association.setModelRepository(repository);
		association.setSourceResource(resource);
		association.setFromComponent(from);
		association.setToComponent(to);
		from.setModelRepository(repository);

		from.delete();

		// After deleting component 7, the association keeps no from-id (0) but still records 7 in
		// the ejected key for the From role. The To side stays the same instance, and the
		// association stays active.
		assertEquals(0, association.getFromComponentId());
		assertEquals(7, association.getEjectedComponentKey(Association.AssocicationRole.From).getId());
		assertSame(to, association.getToComponent());
		assertTrue(association.isActive());
	}

	@Test
	public void objectsThatAreEqualAreFoundInHashedCollections() {
		// Two distinct instances with the same id and type must agree in both equals and hashCode,
		// or the HashSet lookup would miss fetchedAgain.
		Component stored = component(7);
		Component fetchedAgain = component(7);
		assertEquals(stored, fetchedAgain);
		assertTrue(new HashSet<Component>(Collections.singleton(stored)).contains(fetchedAgain));
	}
}
