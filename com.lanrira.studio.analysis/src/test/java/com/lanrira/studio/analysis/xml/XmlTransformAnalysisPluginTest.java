/*
 * Runs the Ant stylesheet through XmlTransformAnalysisPlugin and ModelSaxAnalyzer against
 * dynamic-proxy fakes and checks which model calls result. The fake method builds the repository,
 * the types, the resource and every created object. Each fake records every provide call and every
 * setSourceStartPosition in calls as "name [args]". The expected lists therefore show, in order,
 * the components and associations created and the offsets given to them.
 */
package com.lanrira.studio.analysis.xml;

import static org.junit.Assert.assertEquals;

import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer.AnalysisType;
import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.model.IResourceControl;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.junit.Test;

/**
 * Runs the shipped Ant XSLT through the plugin's transformer, tracer and ModelSaxAnalyzer, with
 * a recording metamodel in place of the repository (no platform needed).
 */
public class XmlTransformAnalysisPluginTest {
	/**
	 * JUnit makes a new instance for each test method, so every test starts with an empty list.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Builds a proxy for the given interfaces whose name is what getFullName and toString return
	 * and what prefixes each recorded call.
	 */
	private Object fake( final String name, Class<?>... types ) {
		return Proxy.newProxyInstance( getClass().getClassLoader(), types, new InvocationHandler() {
			public Object invoke( Object proxy, Method method, Object[] args ) {
				String m = method.getName();
				if( m.equals( "getObject" ) ) {
					String typeName = (String) args[ 1 ];
					// Only type names starting with "ant-" resolve, to a fake that is both
					// component and association type; any other name gives null, so the analyzer
					// skips that element.
					return typeName.startsWith( "ant-" ) ? fake( typeName, IComponentType.class, IAssociationType.class ) : null;
				} else if( m.equals( "getPathSeparator" ) ) {
					return "#";
				} else if( m.equals( "getFullName" ) || m.equals( "toString" ) ) {
					return name;
				} else if( m.equals( "provideRelatedComponent" ) ) {
					// The related component is a fake named after its short name, so association
					// calls record that name, for example "b" or "a".
					return fake( (String) args[ 0 ], method.getReturnType() );
				} else if( m.startsWith( "provide" ) || m.equals( "setSourceStartPosition" ) ) {
					// The resource's full name is shortened to "R" to keep the expected strings
					// short.
					calls.add( name + " " + Arrays.toString( args ).replace( "/p/build.xml", "R" ) );
					// A provide call returns a fake named "new", so a later setSourceStartPosition
					// on the created object is recorded as "new [offset]".
					return m.startsWith( "provide" ) ? fake( "new", method.getReturnType() ) : null;
				}
				// A proxy may not return null for a primitive result, so boolean and int methods
				// get false and 0.
				return method.getReturnType() == boolean.class ? Boolean.FALSE :
					method.getReturnType() == int.class ? Integer.valueOf( 0 ) : null;
			}
		} );
	}

	/**
	 * The fake file answers getContents with a fresh stream over the content and every other call
	 * with null.
	 */
	private void analyze( String content ) throws Exception {
		final byte[] bytes = content.getBytes( "UTF-8" );
		IFile file = (IFile) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { IFile.class }, new InvocationHandler() {
			public Object invoke( Object proxy, Method method, Object[] args ) {
				return method.getName().equals( "getContents" ) ? new ByteArrayInputStream( bytes ) : null;
			}
		} );
		ModelSaxAnalyzer analyzer = new ModelSaxAnalyzer();
		analyzer.setMetamodelRepository( (IMetamodelRepository) fake( "repository", IMetamodelRepository.class ) );
		XmlTransformAnalysisPlugin plugin = new XmlTransformAnalysisPlugin();
		plugin.setAnalyzer( analyzer );
		plugin.setSourceProvider( new SimpleResourceSourceProvider() );
		// readXslt looks the stylesheet up in the core plugin's state; the file is read directly here
		Method doReadXslt = XmlTransformAnalysisPlugin.class.getDeclaredMethod( "doReadXslt", File.class );
		doReadXslt.setAccessible( true );
		doReadXslt.invoke( plugin, new File( "src/main/resources/metamodel/ant-build.xsl" ) );
		// The resource fake's full name is "/p/build.xml" and its types' separator is "#", so a
		// component without a path gets the path "R#".
		plugin.analyzeResource( (IResourceControl) fake( "/p/build.xml", IResourceControl.class ), file, AnalysisType.Declarations, null );
	}

	@Test
	public void antBuildFileGivesComponentsAndAssociationsAtTheirElements() throws Exception {
		// The depends list "a, x" gives one association per name, so "x" becomes a related
		// component although no target declares it.
		analyze( "<project name=\"p\" default=\"b\"><target name=\"a\"/>\n"
				+ "  <target name=\"b\" depends=\"a, x\">\n    <antcall target=\"a\"/>\n  </target></project>" );
		// offsets: <project> 0, <target name="a"> 30, <target name="b"> 51, <antcall> 88
		assertEquals( Arrays.asList(
				"ant-project [p, R#, R, 0]",
				"ant-target [a, R#, R, 30]",
				"ant-target-in-project [a, p, R]", "new [30]",
				"ant-target [b, R#, R, 51]",
				"ant-target-in-project [b, p, R]", "new [51]",
				"ant-target-depends-on-target [b, a, R]", "new [51]",
				"ant-target-depends-on-target [b, x, R]", "new [51]",
				"ant-target-calls-target [b, a, R]", "new [88]",
				"ant-project-default-target [p, b, R]"
				), calls );
	}

	@Test
	public void fileThatIsNotWellFormedGivesNothing() throws Exception {
		// The target element is never closed, so the input is not well-formed.
		analyze( "<project name=\"p\"><target name=\"a\"></project>" );
		// No call at all is expected, not even the project component.
		assertEquals( new ArrayList<String>(), calls );
	}
}
