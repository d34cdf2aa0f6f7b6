/*
 * Checks the shared core context. Building it copies core's metamodel file into core's state
 * location. The repository then holds a generic object for each metamodel object type, the
 * general-uses association type, a lineNumber property and a detection plug-in. A second test
 * builds a MetamodelRepository by hand whose metamodel directory is rejected and whose object and
 * model repositories only record method names. Its reset is expected to call
 * setMetamodelRepository and then reloadRepository, and nothing else.
 */
package com.lanrira.studio.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IResourceTypeDetectionPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.metamodel.MetamodelInitializer;
import com.lanrira.studio.core.repository.metamodel.MetamodelRepository;
import com.lanrira.studio.core.repository.metamodel.db.MetamodelDataAccessLayer;
import com.lanrira.studio.core.repository.model.IModelRepository;
import com.lanrira.studio.core.repository.object.IObjectRespository;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CoreContextTest {

	@Test
	public void theContextLoadsAndReadsTheMetamodelFromTheCopiedFiles() throws Exception {
		CoreFixture.core();
		// The copy is expected at metamodel/com.lanrira.studio.core/core-metamodel.xml below
		// core's state location.
		File copied = LanriraCorePlugin.getDefault().getStateLocation()
				.append("metamodel").append("com.lanrira.studio.core").append("core-metamodel.xml").toFile();
		assertTrue("core's metamodel is copied to " + copied, copied.isFile());
		IMetamodelRepository metamodel = CoreFixture.metamodelRepository();
		// Every enum constant is checked, so a new constant needs a generic object in the
		// metamodel files or this fails.
		for (MetamodelObjectTypeEnum type : MetamodelObjectTypeEnum.values()) {
			assertNotNull("no #generic " + type, metamodel.getGenericObject(type));
		}
		assertEquals(IAssociationType.AssociationCategory.Uses,
				((IAssociationType) CoreFixture.type(MetamodelObjectTypeEnum.AssociationType, "general-uses")).getAssociationCategory());
		assertNotNull(metamodel.getGenericObject(MetamodelObjectTypeEnum.ComponentType).getPropertyDescriptor("lineNumber"));
		// Only the first general detection plug-in is checked; get(0) throws if the list is empty.
		assertTrue(metamodel.getGeneralPlugins(MetamodelObjectPluginTypeEnum.Detection).get(0) instanceof IResourceTypeDetectionPlugin);
	}

	@Test
	public void aMetamodelThatCannotBeReadKeepsTheStoredModelAndItsSignature() throws Exception {
		CoreFixture.core();
		final List<String> calls = new ArrayList<String>();
		// Both proxies share this handler, which logs each call by method name and returns null. A
		// call to a method with a primitive return type would therefore throw a
		// NullPointerException.
		InvocationHandler recorder = (proxy, method, args) -> {
			calls.add(method.getName());
			return null;
		};
		// Built with new rather than taken from the context, so each collaborator can be replaced
		// below.
		MetamodelRepository repository = new MetamodelRepository();
		// the database is the shared one of the other tests: this repository's metamodel writes go nowhere
		repository.setDataAccessLayer(new MetamodelDataAccessLayer() {
			public void startMetamodelInitialization() {
			}

			public void finishMetamodelInitialization() {
			}

			public void resetDbMetamodel() {
			}

			public void updateMetamodelObject(IMetamodelObject object) {
			}
		});
		// a metamodel folder that cannot be created
		repository.setMetamodelInitializer(new MetamodelInitializer() {
			// Every directory is rejected, so the metamodel folder counts as unusable.
			public boolean validateDirectory(File directory) {
				return false;
			}
		});
		repository.setObjectRepository((IObjectRespository) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IObjectRespository.class}, recorder));
		repository.setModelRepository((IModelRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IModelRepository.class}, recorder));
		repository.reset();
		// Equality on the whole list also fails on any extra call, for example a reset, made on
		// either proxy. Because both proxies log into one list, it cannot tell which proxy
		// received which call.
		assertEquals(List.of("setMetamodelRepository", "reloadRepository"), calls);
	}
}
