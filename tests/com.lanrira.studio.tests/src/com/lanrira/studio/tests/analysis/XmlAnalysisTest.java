/*
 * Analyses three files of one project once for the whole class: a malformed build file, the sample
 * build file, and a text file whose content looks like an Ant project. The tests then inspect the
 * model built from them. Components and associations are expected at the character offset of the
 * opening tag they come from, which the tests compute with indexOf on the sample text. The
 * analyzer forgets the project and the project is deleted after all tests have run.
 */
package com.lanrira.studio.tests.analysis;

import static com.lanrira.studio.tests.analysis.XmlAnalysisFixture.BUILD_XML;
import static com.lanrira.studio.tests.analysis.XmlAnalysisFixture.component;
import static com.lanrira.studio.tests.analysis.XmlAnalysisFixture.modelResource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;

/**
 * An Ant build file is analysed by the shipped XSLT into components and associations located at the elements they
 * come from; a build file that is not well-formed and a file of no known type are left without model objects.
 */
public class XmlAnalysisTest {

	private static IProject project;
	private static IFile build;
	private static IFile broken;
	private static IFile notes;

	@BeforeClass
	public static void analyseSampleProject() throws Exception {
		project = XmlAnalysisFixture.newProject("lanrira-xml-sample");
		// The target element is never closed, so the file is not well-formed XML.
		broken = XmlAnalysisFixture.write(project, "broken/build.xml", "<project name=\"x\"><target name=\"t\"></project>\n");
		build = XmlAnalysisFixture.write(project, "build.xml", BUILD_XML);
		// The root element is an Ant project, but the file is named notes.txt.
		notes = XmlAnalysisFixture.write(project, "notes.txt", "<project name=\"y\"/>\n");
		// the broken file comes first: the files after it are still analysed
		XmlAnalysisFixture.analyse(broken, build, notes);
	}

	@AfterClass
	public static void removeSampleProject() throws Exception {
		// The project is still null when setup failed before creating it, so there is nothing to
		// remove.
		if (project != null) {
			XmlAnalysisFixture.analyzer().removeProject(new NullProgressMonitor(), project);
			project.delete(true, true, null);
		}
	}

	@Test
	public void buildFileElementsBecomeComponentsAtTheirPositions() throws Exception {
		assertEquals("ant-build-file", modelResource(build).getType().getName());
		// The project component starts at "<project", which comes after the XML declaration line,
		// not at offset 0.
		assertAt(BUILD_XML.indexOf("<project"), component("ant-project", build, "demo"));
		assertAt(BUILD_XML.indexOf("<property"), component("ant-property", build, "src"));
		assertAt(BUILD_XML.indexOf("<target name=\"compile\""), component("ant-target", build, "compile"));
		assertAt(BUILD_XML.indexOf("<target name=\"dist\""), component("ant-target", build, "dist"));
	}

	@Test
	public void buildFileReferencesBecomeAssociationsAtTheirPositions() throws Exception {
		Set<String> found = new TreeSet<String>();
		// Each association is turned into "type from to offset" in a sorted set, so the comparison
		// ignores the order the repository returns them in.
		for (IAssociation association : modelResource(build).getDeclaredAssociations()) {
			found.add(association.getAssociationType().getName() + " " + association.getFromComponent().getName() + " "
				+ association.getToComponent().getName() + " " + association.getSourceStartPosition());
		}
		int dist = BUILD_XML.indexOf("<target name=\"dist\"");
		Set<String> expected = new TreeSet<String>();
		expected.add("ant-target-in-project compile demo " + BUILD_XML.indexOf("<target name=\"compile\""));
		expected.add("ant-target-in-project dist demo " + dist);
		expected.add("ant-property-in-project src demo " + BUILD_XML.indexOf("<property"));
		// The depends attribute sits on the dist tag, so this association starts where dist
		// starts. The antcall association below starts at its own element instead.
		expected.add("ant-target-depends-on-target dist compile " + dist);
		expected.add("ant-target-calls-target dist compile " + BUILD_XML.indexOf("<antcall"));
		// default="dist" gives an association from the project to the dist target, located at the
		// project tag.
		expected.add("ant-project-default-target demo dist " + BUILD_XML.indexOf("<project"));
		assertEquals(expected, found);
	}

	@Test
	public void fileThatIsNotWellFormedIsSkipped() throws Exception {
		// The malformed file still gets a resource; only its components are missing. A null list
		// and an empty list are both accepted.
		assertNotNull(modelResource(broken));
		List<IComponent> components = modelResource(broken).getDeclaredComponents();
		assertTrue(String.valueOf(components), components == null || components.isEmpty());
		assertNull(component("ant-target", broken, "t"));
	}

	@Test
	public void fileOfNoKnownTypeIsLeftAlone() throws Exception {
		// A null resource here means nothing at all was recorded for the text file.
		assertNull(modelResource(notes));
	}

	/**
	 * Fails first on a missing component, then on a wrong offset, with the component's full name
	 * as the message.
	 */
	private static void assertAt(int expectedOffset, IComponent component) {
		assertNotNull(component);
		assertEquals(component.getFullName(), expectedOffset, component.getSourceStartPosition());
	}
}
