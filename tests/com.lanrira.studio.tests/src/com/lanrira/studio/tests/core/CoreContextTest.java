package com.lanrira.studio.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IResourceTypeDetectionPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import java.io.File;

import org.junit.Test;

public class CoreContextTest {

	@Test
	public void theContextLoadsAndReadsTheMetamodelFromTheCopiedFiles() throws Exception {
		CoreFixture.core();
		File copied = LanriraCorePlugin.getDefault().getStateLocation()
				.append("metamodel").append("com.lanrira.studio.core").append("core-metamodel.xml").toFile();
		assertTrue("core's metamodel is copied to " + copied, copied.isFile());
		IMetamodelRepository metamodel = CoreFixture.metamodelRepository();
		for (MetamodelObjectTypeEnum type : MetamodelObjectTypeEnum.values()) {
			assertNotNull("no #generic " + type, metamodel.getGenericObject(type));
		}
		assertEquals(IAssociationType.AssociationCategory.Uses,
				((IAssociationType) CoreFixture.type(MetamodelObjectTypeEnum.AssociationType, "general-uses")).getAssociationCategory());
		assertNotNull(metamodel.getGenericObject(MetamodelObjectTypeEnum.ComponentType).getPropertyDescriptor("lineNumber"));
		assertTrue(metamodel.getGeneralPlugins(MetamodelObjectPluginTypeEnum.Detection).get(0) instanceof IResourceTypeDetectionPlugin);
	}
}
