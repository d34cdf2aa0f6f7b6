/*
 * Checks which files MetmodelFileList accepts and how it sorts them into metamodel files and beans
 * files. With no licensed directories set, only files from the core and analysis bundles and
 * core-metamodel.xml files are accepted. Setting licensed directories admits other bundles, and
 * files that are not XML are ignored.
 */
package com.lanrira.studio.core.repository.metamodel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class MetmodelFileListTest {

	/**
	 * Builds metamodel/<bundle>/<name>, the layout the list reads the bundle from.
	 */
	private static File file(String bundle, String name) {
		return new File(new File("metamodel", bundle), name);
	}

	@Test
	public void coreFilesAndTheCoreAndAnalysisBundlesNeedNoLicensedPackage() {
		MetmodelFileList files = new MetmodelFileList();
		files.addFile(file("com.lanrira.studio.tools", "tools-metamodel.xml"));
		files.addFile(file("com.lanrira.studio.analysis", "analysis-metamodel.xml"));
		files.addFile(file("com.lanrira.studio.core", "extra-beans.xml"));
		files.addFile(file("com.lanrira.studio.tools", "core-metamodel.xml"));
		files.addFile(file("com.lanrira.studio.tools", "readme.txt"));
		// core-metamodel.xml is expected first even though it was added after
		// analysis-metamodel.xml. tools-metamodel.xml and readme.txt are left out.
		assertEquals(Arrays.asList(file("com.lanrira.studio.tools", "core-metamodel.xml"), file("com.lanrira.studio.analysis", "analysis-metamodel.xml")),
				files.getMetamodelFiles());
		assertEquals(Arrays.asList(file("com.lanrira.studio.core", "extra-beans.xml")), files.getBeansFiles());
	}

	@Test
	public void otherBundlesNeedTheirPackageLicensed() {
		MetmodelFileList files = new MetmodelFileList();
		// Licensing the tools bundle admits its file; the jdt bundle is not licensed, so its file
		// is dropped.
		files.setLicensedDirectories(Arrays.asList("com.lanrira.studio.tools"));
		files.addFile(file("com.lanrira.studio.tools", "tools-metamodel.xml"));
		files.addFile(file("com.lanrira.studio.analysis.jdt", "jdt-metamodel.xml"));
		assertEquals(Arrays.asList(file("com.lanrira.studio.tools", "tools-metamodel.xml")), files.getMetamodelFiles());
	}
}
