/*
 * Writes the SOURCES strings into a new workspace Java project and analyses every file once,
 * before any test runs, through the ResourceAnalyzer bean. The tests then check the components and
 * associations that the MetamodelRepository bean returns for those files. analyser and metamodel
 * are static fields that only analysedSample sets, so component, assertComponent,
 * assertAssociation and remove need it to have run first. JdtNavigatorTest reuses analysedSample,
 * remove, SOURCES and jdtImage under another project name. changedFileIsAnalysedAgain edits
 * Square.java in the shared project, so any test that runs after it sees perimeter() in place of
 * size().
 */
package com.lanrira.studio.tests.jdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer.AnalysisType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tests.core.CoreFixture;
import com.lanrira.studio.tools.common.IImageRepository;
import com.lanrira.studio.tools.control.IModelObjectLocator;

/**
 * Java analysis of a sample project written by the test, run the way the analysis coordinator runs it: the
 * ResourceAnalyzer of the context built from the shipped Spring XML, over every file of the project.
 */
public class JdtAnalysisTest {

	static final String[][] SOURCES = {
		{ "p/Shape.java", "package p;\n"
			+ "\n"
			+ "public interface Shape {\n"
			+ "	double area();\n"
			+ "}\n" },
		{ "p/Color.java", "package p;\n"
			+ "\n"
			+ "public enum Color {\n"
			+ "	RED, GREEN\n"
			+ "}\n" },
		{ "p/Base.java", "package p;\n"
			+ "\n"
			+ "public abstract class Base implements Shape {\n"
			+ "	protected int count;\n"
			+ "\n"
			+ "	protected void touch() {\n"
			+ "		count++;\n"
			+ "	}\n"
			+ "}\n" },
		{ "p/Circle.java", "package p;\n"
			+ "\n"
			+ "public class Circle extends Base {\n"
			+ "	private final double r;\n"
			+ "\n"
			+ "	public Circle(double r) {\n"
			+ "		this.r = r;\n"
			+ "	}\n"
			+ "\n"
			+ "	public double area() {\n"
			+ "		touch();\n"
			+ "		return r * r;\n"
			+ "	}\n"
			+ "\n"
			+ "	public static Circle unit() {\n"
			+ "		return new Circle(1);\n"
			+ "	}\n"
			+ "}\n" },
		{ "p/Square.java", "package p;\n"
			+ "\n"
			+ "class Square {\n"
			+ "	int side;\n"
			+ "\n"
			+ "	int size() {\n"
			+ "		return side;\n"
			+ "	}\n"
			+ "}\n" },
		{ "q/Main.java", "package q;\n"
			+ "\n"
			+ "import p.Circle;\n"
			+ "import p.Color;\n"
			+ "import p.Shape;\n"
			+ "\n"
			+ "public class Main {\n"
			+ "	static Color color = Color.GREEN;\n"
			+ "\n"
			+ "	public static void main(String[] args) {\n"
			+ "		Shape shape = Circle.unit();\n"
			+ "		shape.area();\n"
			+ "	}\n"
			+ "}\n" },
		{ "q/Broken.java", "package q;\n"
			+ "\n"
			+ "public class Broken {\n"
			+ "	void run() {\n"
			+ "		undefined();\n"
			+ "	}\n"
			+ "}\n" },
	};

	private static IProject project;
	private static IEclipseResourceAnalyzer analyzer;
	private static IMetamodelRepository metamodel;

	@BeforeClass
	public static void analyseSampleProject() throws Exception {
		// Assigned only after the whole analysis succeeds; if setup fails, project stays null and
		// remove skips it.
		project = analysedSample("lanrira-jdt-sample");
	}

	/** A Java project with the sample files, analysed by the ResourceAnalyzer of the context built from the shipped XML. */
	static IProject analysedSample(String name) throws Exception {
		// The beans are fetched only once the tools have started.
		CoreFixture.awaitToolsStart();
		analyzer = (IEclipseResourceAnalyzer) CoreFixture.getBean("ResourceAnalyzer");
		metamodel = (IMetamodelRepository) CoreFixture.getBean("MetamodelRepository");
		IProject result = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// A project left behind by an earlier run is deleted with its content, so the create calls
		// below do not fail on existing resources.
		if (result.exists()) {
			result.delete(true, true, null);
		}
		result.create(null);
		result.open(null);
		IProjectDescription description = result.getDescription();
		// The Java nature comes before the classpath is set. src is the only source folder, and
		// the JRE container lets java.lang.String resolve, which the full name
		// main(java.lang.String[]) depends on.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		result.setDescription(description, null);
		IFolder src = result.getFolder("src");
		src.create(true, true, null);
		JavaCore.create(result).setRawClasspath(new IClasspathEntry[] {
			JavaCore.newSourceEntry(src.getFullPath()),
			JavaCore.newContainerEntry(new Path("org.eclipse.jdt.launching.JRE_CONTAINER")) },
			result.getFolder("bin").getFullPath(), null);
		// Collects the files in SOURCES order, which is the order they are analysed in.
		List<IFile> files = new ArrayList<IFile>();
		for (String[] source : SOURCES) {
			IFile file = src.getFile(source[0]);
			// Creates the package folder (p or q) on the first file of each package; this only
			// works for paths with a single folder level under src.
			if (!file.getParent().exists()) {
				((IFolder) file.getParent()).create(true, true, null);
			}
			// The file is written as UTF-8 bytes. With force true, the file is created even if the
			// workspace is out of sync with the disk.
			file.create(new ByteArrayInputStream(source[1].getBytes(StandardCharsets.UTF_8)), true, null);
			files.add(file);
		}
		// The analysis runs only once every file exists, so q/Main.java can refer to types in p.
		analyse(files);
		return result;
	}

	@AfterClass
	public static void removeSampleProject() throws Exception {
		remove(project);
	}

	static void remove(IProject sample) throws Exception {
		// null when analysedSample failed before returning. In that case, neither the analyser's
		// data nor the workspace project is touched.
		if (sample != null) {
			// The analyser's data for the project is removed before the project itself is deleted.
			analyzer.removeProject(new NullProgressMonitor(), sample);
			sample.delete(true, true, null);
		}
	}

	// as QueueAnalysisJob: initiate, process every queued resource, finalize
	private static void analyse(List<IFile> files) {
		// initiateAnalysis gets the total count. pending counts down, and each call gets the value
		// before the decrement: with 7 files, processResource sees 7, 6, ..., 1.
		analyzer.initiateAnalysis(new NullProgressMonitor(), files.size());
		int pending = files.size();
		for (IFile file : files) {
			analyzer.processResource(file, AnalysisType.Refresh, pending--);
		}
		// Runs once, after the last file has been processed.
		analyzer.finalizeAnalysis();
	}

	@Test
	public void declarationsBecomeComponentsWithLineNumbers() {
		assertComponent("java-top-level-interface", 3, "java-type", "Shape", "p.");
		assertComponent("java-top-level-enum", 3, "java-type", "Color", "p.");
		assertComponent("java-enum-constant", 4, "java-type-member", "GREEN", "p.Color.");
		IComponent base = assertComponent("java-top-level-class", 3, "java-type", "Base", "p.");
		assertEquals(Boolean.TRUE, base.getPropertyIfExists("abstract"));
		assertComponent("java-instance-field", 4, "java-type-member", "count", "p.Base.");
		assertComponent("java-constructor-method", 6, "java-type-member", "Circle(double)", "p.Circle.");
		// The full name carries the fully qualified parameter type, while the display name checked
		// next uses the simple one.
		IComponent main = assertComponent("java-class-method", 10, "java-type-member", "main(java.lang.String[])", "q.Main.");
		assertEquals("main(String[])", main.getDisplayName());
		assertEquals("public", main.getPropertyIfExists("access"));
		// Packages are stored with an empty path, so the full name is just "p".
		assertEquals("p", component("java-package", "p", "").getFullName());
	}

	@Test
	public void referencesBecomeAssociationsAcrossFiles() {
		// Each check looks for "<association type> <full name of target>" among the outbound
		// associations of the source component.
		assertAssociation("java-type-in-package", "java-type", "Circle", "p.", "p");
		assertAssociation("java-type-member-in-type", "java-type-member", "area()", "p.Circle.", "p.Circle");
		assertAssociation("java-type-extends-type", "java-type", "Circle", "p.", "p.Base");
		assertAssociation("java-type-implements-interface", "java-type", "Base", "p.", "p.Shape");
		// Circle implements Shape only through Base, which is what makes this association
		// indirect.
		assertAssociation("java-type-implements-interface-indirect", "java-type", "Circle", "p.", "p.Shape");
		assertAssociation("java-method-implementes-method", "java-type-member", "area()", "p.Circle.", "p.Shape.area()");
		assertAssociation("java-code-block-invokes-method", "java-type-member", "area()", "p.Circle.", "p.Base.touch()");
		assertAssociation("java-code-block-instantiates-class", "java-type-member", "unit()", "p.Circle.", "p.Circle");
		assertAssociation("java-code-block-invokes-method", "java-type-member", "unit()", "p.Circle.", "p.Circle.Circle(double)");
		assertAssociation("java-code-block-writes-field", "java-type-member", "Circle(double)", "p.Circle.", "p.Circle.r");
		assertAssociation("java-code-block-reads-field", "java-type-member", "touch()", "p.Base.", "p.Base.count");
		assertAssociation("java-code-block-writes-field", "java-type-member", "touch()", "p.Base.", "p.Base.count");
		// from another package and file
		String main = "main(java.lang.String[])";
		// These three are associations from q/Main.java to declarations in p.
		assertAssociation("java-code-block-invokes-method", "java-type-member", main, "q.Main.", "p.Circle.unit()");
		assertAssociation("java-code-block-invokes-method", "java-type-member", main, "q.Main.", "p.Shape.area()");
		assertAssociation("java-type-uses-enum-constant", "java-type", "Main", "q.", "p.Color.GREEN");
		// the declared method is the one the other file calls
		assertEquals("/lanrira-jdt-sample/src/p/Circle.java",
			component("java-type-member", "unit()", "p.Circle.").getSourceResource().getFullName());
	}

	@Test
	public void unitWithCompileErrorsIsSkipped() {
		// Main is in the same package as Broken and analysed in the same run, so only the unit
		// with errors is left out.
		assertNull(component("java-type", "Broken", "q."));
		assertNotNull(component("java-type", "Main", "q."));
	}

	@Test
	public void changedFileIsAnalysedAgain() throws Exception {
		// Replaces size() with perimeter() and analyses Square.java on its own.
		IFile square = project.getFile("src/p/Square.java");
		String changed = "package p;\n\nclass Square {\n	int side;\n\n	int perimeter() {\n		return 4 * side;\n	}\n}\n";
		square.setContents(new ByteArrayInputStream(changed.getBytes(StandardCharsets.UTF_8)), true, false, null);
		List<IFile> files = new ArrayList<IFile>();
		files.add(square);
		analyse(files);
		// The member that is no longer in the file must be gone from the model, not just joined by
		// the new one.
		assertNull(component("java-type-member", "size()", "p.Square."));
		assertComponent("java-instance-method", 6, "java-type-member", "perimeter()", "p.Square.");
		assertAssociation("java-code-block-reads-field", "java-type-member", "perimeter()", "p.Square.", "p.Square.side");
	}

	// public types get JDT's type icon, package-private ones its "default" variant
	@Test
	public void javaComponentsGetTheJdtIcons() throws Exception {
		// area() is a public method, so it gets JDT's public-member icon.
		IImageRepository images = (IImageRepository) CoreFixture.getBean("ImageRepository");
		assertEquals(jdtImage("IMG_OBJS_CLASS"), images.getObjectImageDescriptor(component("java-type", "Circle", "p.")));
		assertEquals(jdtImage("IMG_OBJS_CLASS_DEFAULT"), images.getObjectImageDescriptor(component("java-type", "Square", "p.")));
		assertEquals(jdtImage("IMG_OBJS_PUBLIC"), images.getObjectImageDescriptor(component("java-type-member", "area()", "p.Circle.")));
	}

	// the Java editor shows the model resource of its file, whose components are found by the editor's offset
	@Test
	public void theJavaEditorIsLocatedInTheModel() throws Exception {
		// The editor is opened and closed on the UI thread. The close sits in finally, so an
		// editor is not left open when the lookup throws.
		final IModelObjectLocator locator = (IModelObjectLocator) CoreFixture.getBean("ModelObjectLocator");
		final IFile circle = project.getFile("src/p/Circle.java");
		com.lanrira.studio.core.model.IResource resource = Ui.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
			IEditorPart editor = IDE.openEditor(page, circle, "org.eclipse.jdt.ui.CompilationUnitEditor");
			try {
				return locator.findResource(editor);
			} finally {
				page.closeEditor(editor, false);
			}
		});
		// The model resource's full name is the workspace path
		// /lanrira-jdt-sample/src/p/Circle.java.
		assertEquals(circle.getFullPath().toPortableString(), resource.getFullName());
		List<String> atOffset = new ArrayList<String>();
		// The offset of "touch();" lies inside the body of area(). Since other components may also
		// be declared there, the check uses contains rather than equality.
		for (IComponent component : resource.getDeclaredComponentsAt(SOURCES[3][1].indexOf("touch();"))) {
			atOffset.add(component.getFullName());
		}
		assertTrue(atOffset.toString(), atOffset.contains("p.Circle.area()"));
	}

	/**
	 * Loads ISharedImages and JavaUI through the org.eclipse.jdt.ui bundle and calls
	 * JavaUI.getSharedImages().getImageDescriptor with the value of the static field named by
	 * constant, all by reflection. Callers cast the result to ImageDescriptor, or compare it with
	 * equals.
	 */
	static Object jdtImage(String constant) throws Exception {
		Bundle jdtUi = Platform.getBundle("org.eclipse.jdt.ui");
		Class<?> sharedImages = jdtUi.loadClass("org.eclipse.jdt.ui.ISharedImages");
		Object registry = jdtUi.loadClass("org.eclipse.jdt.ui.JavaUI").getMethod("getSharedImages").invoke(null);
		return sharedImages.getMethod("getImageDescriptor", String.class).invoke(registry, sharedImages.getField(constant).get(null));
	}

	/**
	 * Fails if the component type name is unknown to the metamodel. Otherwise it looks the
	 * component up by type, name and path, and the tests treat a null result as "not in the
	 * model".
	 */
	private static IComponent component(String typeName, String name, String path) {
		IComponentType type = (IComponentType) metamodel.getObject(MetamodelObjectTypeEnum.ComponentType, typeName);
		assertNotNull(typeName, type);
		return (IComponent) type.retreiveModelObject(new ComponentKey(type, name, path));
	}

	/**
	 * Assertion messages use path plus name, e.g. "p.Shape". The expected line is compared with
	 * getSourceStartLine().
	 */
	private static IComponent assertComponent(String expectedType, int expectedLine, String typeName, String name, String path) {
		IComponent result = component(typeName, name, path);
		assertNotNull(path + name, result);
		assertEquals(path + name, expectedType, result.getType().getName());
		assertEquals(path + name, expectedLine, result.getSourceStartLine());
		return result;
	}

	/**
	 * typeName, name and path identify the source component, and to is the full name of the
	 * target.
	 */
	private static void assertAssociation(String associationType, String typeName, String name, String path, String to) {
		IComponent from = component(typeName, name, path);
		assertNotNull(path + name, from);
		List<String> found = new ArrayList<String>();
		List<IAssociation> associations = from.getAssociations(AssociationDirection.Outbound);
		// A component with no outbound associations can yield null, which is treated as an empty
		// list. The failure message lists every association that was found.
		if (associations != null) {
			for (IAssociation association : associations) {
				found.add(association.getAssociationType().getName() + " " + association.getToComponent().getFullName());
			}
		}
		assertTrue(path + name + ": " + found, found.contains(associationType + " " + to));
	}
}
