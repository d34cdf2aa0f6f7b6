/*
 * Builds one project with two identical Ant build files at different paths and analyses both.
 * Deleting one file and refreshing it drops that file's resource and components but keeps the
 * other's. Removing the project through the analyzer then drops the rest.
 */
package com.lanrira.studio.tests.analysis;

import static com.lanrira.studio.tests.analysis.XmlAnalysisFixture.BUILD_XML;
import static com.lanrira.studio.tests.analysis.XmlAnalysisFixture.component;
import static com.lanrira.studio.tests.analysis.XmlAnalysisFixture.modelResource;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.Test;

/**
 * The generic analyzer removes the model objects of a file deleted from the workspace and of a removed project.
 */
public class ResourceRemovalTest {

	@Test
	public void deletedFileAndRemovedProjectLoseTheirModelObjects() throws Exception {
		IProject project = XmlAnalysisFixture.newProject("lanrira-xml-removal");
		IFile build = XmlAnalysisFixture.write(project, "build.xml", BUILD_XML);
		IFile other = XmlAnalysisFixture.write(project, "other/build.xml", BUILD_XML);
		XmlAnalysisFixture.analyse(build, other);
		assertNotNull(component("ant-target", build, "compile"));

		// The file is deleted from the workspace before the refresh, so the analyzer is handed a
		// resource that no longer exists.
		build.delete(true, null);
		XmlAnalysisFixture.analyse(build);
		assertNull(modelResource(build));
		assertNull(component("ant-target", build, "compile"));
		assertNotNull(component("ant-target", other, "compile"));

		XmlAnalysisFixture.analyzer().removeProject(new NullProgressMonitor(), project);
		assertNull(modelResource(other));
		assertNull(component("ant-target", other, "compile"));
		project.delete(true, true, null);
	}
}
