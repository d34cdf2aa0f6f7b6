package com.lanrira.studio.tests.pdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer.AnalysisType;
import com.lanrira.studio.core.extensions.IMetamodelObjectSpecificService;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.AssociationDirection;
import com.lanrira.studio.core.model.ComponentKey;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.tests.Ui;
import com.lanrira.studio.tests.core.CoreFixture;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.navigator.model.ComponentAdapter;
import com.lanrira.studio.tools.navigator.model.IAssociationAdapter;
import com.lanrira.studio.tools.navigator.model.IAssociationVnodeAdapter;
import com.lanrira.studio.tools.navigator.model.IObjectAssociationsProvider;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;

/**
 * PHP analysis of a sample project written by the test, run the way the analysis coordinator runs it: the
 * ResourceAnalyzer of the context built from the shipped Spring XML, over every file of the project.
 */
public class PhpAnalysisTest {

	private static final String[][] SOURCES = {
		{ "lib/shapes.php", "<?php interface Shape {\n"
			+ "	function area();\n"
			+ "}\n"
			+ "interface Named extends Shape {\n"
			+ "}\n"
			+ "abstract class Base implements Named {\n"
			+ "	protected $count = 0;\n"
			+ "	const KIND = 'base';\n"
			+ "	/** @return Base */\n"
			+ "	public function touch() {\n"
			+ "		$this->count++;\n"
			+ "		return $this;\n"
			+ "	}\n"
			+ "}\n"
			+ "class Circle extends Base {\n"
			+ "	/** @var Point */\n"
			+ "	public $center;\n"
			+ "	public function __construct($r, $center = null) {\n"
			+ "		$this->center = $center;\n"
			+ "	}\n"
			+ "	public function area() {\n"
			+ "		return 3.14 * $this->touch()->count;\n"
			+ "	}\n"
			+ "	/** @return Circle */\n"
			+ "	public static function unit() {\n"
			+ "		return new Circle(1);\n"
			+ "	}\n"
			+ "}\n"
			+ "class Point {\n"
			+ "}\n"
			+ "function make_circle($r) {\n"
			+ "	return new Circle($r);\n"
			+ "}\n" },
		{ "main.php", "<?php\n"
			+ "require_once 'lib/shapes.php';\n"
			+ "define('SCALE', 2);\n"
			+ "$shape = new Circle(SCALE);\n"
			+ "$copy = clone $shape;\n"
			+ "echo $shape->area() * constant('SCALE');\n"
			+ "/**\n"
			+ " * @param Circle $c\n"
			+ " */\n"
			+ "function grow($c) {\n"
			+ "	$u = Circle::unit();\n"
			+ "	$u->touch();\n"
			+ "	if ($c instanceof Shape) {\n"
			+ "		return make_circle(Base::KIND);\n"
			+ "	}\n"
			+ "}\n"
			+ "$spare->center = null;\n" },
		{ "broken.php", "<?php\n"
			+ "class Broken {\n"
			+ "	function run( {\n"
			+ "	}\n"
			+ "}\n" },
	};

	private static final String COMMENTS_PREFERENCE = "com.lanrira.studio.tools.pdt.analysis.comments";
	private static final String PREFERENCE_PAGE = "com.lanrira.studio.tools.preferences.pdt.analysis";

	private static IProject project;
	private static IEclipseResourceAnalyzer analyzer;
	private static IMetamodelRepository metamodel;

	@BeforeClass
	public static void analyseSampleProject() throws Exception {
		project = analysedSample("lanrira-php-sample");
	}

	/** A project with the sample files, analysed by the ResourceAnalyzer of the context built from the shipped XML. */
	static IProject analysedSample(String name) throws Exception {
		// behind the licence: the main context, with the PHP bundle among the licensed packages (CoreFixture)
		analyzer = (IEclipseResourceAnalyzer) CoreFixture.getBean("ResourceAnalyzer");
		metamodel = (IMetamodelRepository) CoreFixture.getBean("MetamodelRepository");
		IProject result = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (result.exists()) {
			result.delete(true, true, null);
		}
		result.create(null);
		result.open(null);
		List<IFile> files = new ArrayList<IFile>();
		for (String[] source : SOURCES) {
			IFile file = result.getFile(source[0]);
			if (!file.getParent().exists()) {
				((IFolder) file.getParent()).create(true, true, null);
			}
			file.create(new ByteArrayInputStream(source[1].getBytes(StandardCharsets.UTF_8)), true, null);
			files.add(file);
		}
		analyse(files, AnalysisType.Refresh);
		return result;
	}

	@AfterClass
	public static void removeSampleProject() throws Exception {
		Activator.getDefault().getPreferenceStore().setToDefault(COMMENTS_PREFERENCE);
		remove(project);
	}

	static void remove(IProject sample) throws Exception {
		if (sample != null) {
			analyzer.removeProject(new NullProgressMonitor(), sample);
			sample.delete(true, true, null);
		}
	}

	// as QueueAnalysisJob: initiate, process every queued resource, finalize
	private static void analyse(List<IFile> files, AnalysisType analysisType) {
		analyzer.initiateAnalysis(new NullProgressMonitor(), files.size());
		int pending = files.size();
		for (IFile file : files) {
			analyzer.processResource(file, analysisType, pending--);
		}
		analyzer.finalizeAnalysis();
	}

	@Test
	public void declarationsBecomeComponentsWithLineNumbers() {
		// the file starts at line 1, and so does the interface declared on that line
		assertComponent("php-file", 1, "main.php", "/lanrira-php-sample/");
		assertComponent("php-interface", 1, "Shape", "\\");
		IComponent base = assertComponent("php-class", 6, "Base", "\\");
		assertEquals(Boolean.TRUE, base.getPropertyIfExists("abstract"));
		IComponent count = assertComponent("php-field", 7, "count", "\\base::");
		assertEquals("$count", count.getDisplayName());
		assertEquals("protected", count.getPropertyIfExists("access"));
		assertComponent("php-class-constant", 8, "KIND", "\\base::");
		IComponent constructor = assertComponent("php-method", 18, "__construct", "\\circle::");
		assertEquals("__construct(...)", constructor.getDisplayName());
		assertEquals("$r, $center", constructor.getPropertyIfExists("arguments"));
		assertEquals(Boolean.TRUE, assertComponent("php-method", 25, "unit", "\\circle::").getPropertyIfExists("static"));
		assertComponent("php-function", 31, "make_circle", "\\");
		assertComponent("php-function", 10, "grow", "\\");
		assertComponent("php-constant", 3, "SCALE", "\\");
		assertComponent("php-variable", 4, "shape", "\\");
	}

	@Test
	public void referencesBecomeAssociationsAcrossFiles() {
		String main = "/lanrira-php-sample/main.php";
		assertAssociation(main, "php-file-uses-file", "/lanrira-php-sample/lib/shapes.php");
		assertAssociation(main, "php-file-instantiates-class", "\\Circle");
		assertAssociation(main, "php-file-invokes-method", "\\Circle::area");
		assertAssociation(main, "php-file-writes-variable", "\\shape");
		assertAssociation(main, "php-file-reads-variable", "\\shape");
		// only the field is written through a global object variable
		assertAssociation(main, "php-file-reads-variable", "\\spare");
		assertTrue(association(main, "php-file-writes-variable", "\\spare", null).isEmpty());
		assertAssociation(main, "php-file-reads-constant", "\\SCALE");
		assertAssociation("\\grow", "php-top-level-component-in-file", main);
		// the clone of a variable holding a Circle instantiates Circle too
		assertTrue(association(main, "php-file-instantiates-class", "\\Circle", "clone").contains(Boolean.TRUE));
		// inside a function, with the type of a variable inferred from a PHPDoc @return
		assertAssociation("\\grow", "php-block-invokes-method", "\\Circle::unit");
		assertAssociation("\\grow", "php-block-invokes-method", "\\Circle::touch");
		assertAssociation("\\grow", "php-block-uses-type", "\\Shape");
		assertAssociation("\\grow", "php-block-invokes-function", "\\make_circle");
		assertAssociation("\\grow", "php-block-reads-class-constant", "\\Base::KIND");
		// declarations of the included file
		String shapes = "/lanrira-php-sample/lib/shapes.php";
		assertAssociation("\\Circle", "php-top-level-component-in-file", shapes);
		assertAssociation("\\Circle", "php-class-extends-class", "\\Base");
		assertAssociation("\\Base", "php-class-implements-interface", "\\Named");
		assertAssociation("\\Named", "php-interface-extends-interface", "\\Shape");
		assertAssociation("\\circle::area", "php-type-member-in-type", "\\Circle");
		// a member inherited from Base is referred to through the class it is called on
		assertAssociation("\\circle::area", "php-block-invokes-method", "\\Circle::touch");
		assertAssociation("\\base::touch", "php-block-writes-field", "\\Base::count");
		assertAssociation("\\circle::__construct", "php-block-writes-field", "\\Circle::center");
		// PHPDoc types
		assertAssociation("\\base::touch", "php-method-returns-type", "\\Base");
		assertAssociation("\\circle::center", "php-member-of-type", "\\Point");
	}

	@Test
	public void virtualTargetsAreShownAsTheirDeclarationInTheNavigator() throws Exception {
		IComponentType function = (IComponentType) metamodel.getObject(MetamodelObjectTypeEnum.ComponentType, "php-function");
		IObjectAssociationsProvider provider = null;
		BundleContext bundleContext = FrameworkUtil.getBundle(PhpAnalysisTest.class).getBundleContext();
		for (ServiceReference<IObjectAssociationsProvider> reference : bundleContext.getServiceReferences(IObjectAssociationsProvider.class, null)) {
			IObjectAssociationsProvider service = bundleContext.getService(reference);
			if (service instanceof IMetamodelObjectSpecificService && ((IMetamodelObjectSpecificService) service).isRelevantFor(function)
				&& ((IMetamodelObjectSpecificService) service).getGeneralRelevantType() == MetamodelObjectTypeEnum.ComponentType) {
				provider = service;
			}
		}
		assertNotNull("no associations provider for php-function", provider);
		// grow() calls Circle::unit(), declared in the included file
		List<String> targets = new ArrayList<String>();
		addTargets(provider.getAssociatedObjects(new ComponentAdapter(component("php-function", "grow", "\\"), provider, null)), targets);
		assertTrue(targets.toString(), targets.contains("Real \\circle::unit in /lanrira-php-sample/lib/shapes.php"));
	}

	// the far ends of the association lines in the navigator tree
	static void addTargets(List<? extends INavigatorObject> lines, List<String> targets) {
		for (INavigatorObject line : lines == null ? new ArrayList<INavigatorObject>() : lines) {
			if (line instanceof IAssociationAdapter && ((IAssociationAdapter) line).getComponent() != null) {
				IComponent target = ((IAssociationAdapter) line).getComponent();
				targets.add(target.getDeclarationStatus() + " " + target.getFullName()
					+ (target.getSourceResource() == null ? "" : " in " + target.getSourceResource().getFullName()));
			}
			// a virtual node holds its lines as sub-objects or, above its threshold, as associated objects
			addTargets(line instanceof IAssociationVnodeAdapter && line.getSubObjects() == null ? line.getAssociatedObjects() : line.getSubObjects(), targets);
		}
	}

	@Test
	public void fileWithSyntaxErrorIsSkipped() {
		assertNull(component("php-type", "Broken", "\\"));
		assertNull(component("php-file", "broken.php", "/lanrira-php-sample/"));
		assertNotNull(component("php-file", "main.php", "/lanrira-php-sample/"));
	}

	@Test
	public void commentsOptionOfThePreferencePageIsFollowed() throws Exception {
		List<IFile> shapes = Arrays.asList(project.getFile("lib/shapes.php"));
		setCommentsOptionOnPage(false);
		assertFalse(Activator.getDefault().getPreferenceStore().getBoolean(COMMENTS_PREFERENCE));
		analyse(shapes, AnalysisType.Declarations);
		assertTrue(association("\\base::touch", "php-method-returns-type", "\\Base", null).isEmpty());
		assertTrue(association("\\circle::center", "php-member-of-type", "\\Point", null).isEmpty());

		setCommentsOptionOnPage(true);
		List<IFile> all = new ArrayList<IFile>();
		for (String[] source : SOURCES) {
			all.add(project.getFile(source[0]));
		}
		analyse(all, AnalysisType.Declarations);
		assertAssociation("\\base::touch", "php-method-returns-type", "\\Base");
	}

	// checks or unchecks the option on the registered page, then presses OK
	private static void setCommentsOptionOnPage(final boolean value) throws Exception {
		Ui.sync(() -> {
			IPreferenceNode node = PlatformUI.getWorkbench().getPreferenceManager().find(
				"com.lanrira.studio.tools.preferences.MainPreferencePage/" + PREFERENCE_PAGE);
			assertNotNull(PREFERENCE_PAGE, node);
			node.createPage();
			IPreferencePage page = node.getPage();
			Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());
			try {
				page.createControl(shell);
				Button checkbox = findCheckbox((Composite) page.getControl());
				assertNotNull("no checkbox on " + PREFERENCE_PAGE, checkbox);
				checkbox.setSelection(value);
				assertTrue(page.performOk());
			} finally {
				node.disposeResources();
				shell.dispose();
			}
			return null;
		});
	}

	private static Button findCheckbox(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && (child.getStyle() & SWT.CHECK) != 0) {
				return (Button) child;
			}
			if (child instanceof Composite) {
				Button found = findCheckbox((Composite) child);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// the Real component declared with that type, name and path
	private static IComponent component(String typeName, String name, String path) {
		IComponentType type = (IComponentType) metamodel.getObject(MetamodelObjectTypeEnum.ComponentType, typeName);
		assertNotNull(typeName, type);
		ComponentKey key = new ComponentKey(type, name, path);
		key.setDeclarationStatus(IComponent.DeclarationStatus.Real);
		return (IComponent) type.retreiveModelObject(key);
	}

	private static IComponent assertComponent(String typeName, int expectedLine, String name, String path) {
		IComponent result = component(typeName, name, path);
		assertNotNull(path + name, result);
		assertEquals(path + name, typeName, result.getType().getName());
		assertEquals(path + name, expectedLine, result.getSourceStartLine());
		return result;
	}

	// an association of that type from the Real component of that full name (any case) to that full name (any case)
	private static void assertAssociation(String from, String associationType, String to) {
		List<String> found = new ArrayList<String>();
		for (IAssociation association : outbound(from)) {
			found.add(association.getAssociationType().getName() + " " + association.getToComponent().getFullName());
		}
		String expected = associationType + " " + to;
		assertTrue(from + ": " + found, found.stream().anyMatch(f -> f.equalsIgnoreCase(expected)));
	}

	// the values of a property on the matching associations (null values for a null property)
	private static List<Object> association(String from, String associationType, String to, String property) {
		List<Object> result = new ArrayList<Object>();
		for (IAssociation association : outbound(from)) {
			if (association.getAssociationType().getName().equals(associationType)
				&& association.getToComponent().getFullName().equalsIgnoreCase(to)) {
				result.add(property == null ? null : association.getPropertyIfExists(property));
			}
		}
		return result;
	}

	private static List<IAssociation> outbound(String fromFullName) {
		List<IAssociation> result = new ArrayList<IAssociation>();
		for (String typeName : new String[] { "php-file", "php-type", "php-type-member", "php-function" }) {
			IComponentType type = (IComponentType) metamodel.getObject(MetamodelObjectTypeEnum.ComponentType, typeName);
			int separator = fromFullName.lastIndexOf(type.getPathSeparator());
			if (separator < 0) {
				continue;
			}
			separator += type.getPathSeparator().length();
			IComponent from = component(typeName, fromFullName.substring(separator), fromFullName.substring(0, separator));
			if (from != null && from.getAssociations(AssociationDirection.Outbound) != null) {
				result.addAll(from.getAssociations(AssociationDirection.Outbound));
			}
		}
		assertFalse(fromFullName + " has no outbound associations", result.isEmpty());
		return result;
	}
}
