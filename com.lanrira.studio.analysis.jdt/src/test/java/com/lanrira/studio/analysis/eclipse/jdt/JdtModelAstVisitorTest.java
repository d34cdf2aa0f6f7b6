/*
 * Parses Java sources written into a temporary folder with bindings resolved, runs
 * JdtModelAstVisitor over each unit, and records through dynamic proxies what the visitor asks its
 * provider for. analyse clears the recorded lists before each unit, but the components map lives
 * for the whole test, so a reference from a second file gets the same proxy as the declaration in
 * the first. The tests then assert on the recorded key strings.
 */
package com.lanrira.studio.analysis.eclipse.jdt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IResourceControl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The visitor on units parsed with bindings outside the platform, against a provider that records what it is
 * asked for: owned components as "kind path+name", associations as "kind from -> to".
 */
public class JdtModelAstVisitorTest {

	/**
	 * Each test gets a fresh root, which analyse uses as the only source path.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Keyed by path plus name only, so two kinds with the same full name share one proxy.
	 */
	private final Map<String, IComponent> components = new HashMap<String, IComponent>();
	/**
	 * The three lists below are cleared at the start of each analyse call.
	 */
	private final List<String> owned = new ArrayList<String>();
	private final List<String> related = new ArrayList<String>();
	private final List<String> associations = new ArrayList<String>();

	// a reference from another file asks for the component the declaring file owns: same kind, name and path
	@Test
	public void referencesMeetTheDeclarationsOfAnotherFile() throws Exception {
		write("a/Outer.java", "package a;\npublic class Outer {\n\tpublic static class Inner {\n\t\tpublic int size;\n"
			+ "\t\tpublic Inner(String s) { }\n\t\tpublic void put(String key, int value) { }\n\t}\n}\n");
		write("b/User.java", "package b;\nimport a.Outer;\nclass User {\n\tvoid use() {\n"
			+ "\t\tOuter.Inner inner = new Outer.Inner(\"x\");\n\t\tinner.put(\"k\", inner.size);\n\t}\n}\n");
		analyse("a/Outer.java");
		// Copied now because analysing the second file clears owned.
		List<String> declared = new ArrayList<String>(owned);
		analyse("b/User.java");
		// A key is kind, a space, then path and name joined, e.g. path "a.Outer." and name "Inner"
		// give "static-nested-class a.Outer.Inner".
		for (String target : new String[] { "static-nested-class a.Outer.Inner", "instance-field a.Outer.Inner.size",
				"constructor-method a.Outer.Inner.Inner(java.lang.String)",
				"instance-method a.Outer.Inner.put(java.lang.String, int)" }) {
			assertTrue(target + " not declared: " + declared, declared.contains(target));
			assertTrue(target + " not referenced: " + related, related.contains(target));
		}
		assertTrue(associations.toString(), associations.contains("code-block-instantiates-class b.User.use() -> a.Outer.Inner"));
		assertTrue(associations.toString(), associations.contains("code-block-reads-field b.User.use() -> a.Outer.Inner.size"));
	}

	// code outside methods belongs to the type or its initializer; code in anonymous classes to the enclosing method
	@Test
	public void theInvokerIsTheEnclosingModelledBody() throws Exception {
		// start() is called from a field initializer, so the type is the invoker; "count += 1" is
		// compound, so the initializer both reads and writes count; "count++" in the anonymous
		// class counts for run().
		write("C.java", "class C {\n\tstatic int count = start();\n\tstatic { count += 1; }\n"
			+ "\tstatic int start() { return 0; }\n"
			+ "\tvoid run() {\n\t\tnew Thread(new Runnable() { public void run() { count++; } }).start();\n\t}\n}\n");
		analyse("C.java");
		// The expected order is the visit order, and the default package gives each key a leading
		// separator, as in ".C".
		assertEquals(Arrays.asList("top-level-class .C", "class-field .C.count", "class-initializer-method .C.Initializer",
			"class-method .C.start()", "instance-method .C.run()"), owned);
		assertTrue(associations.toString(), associations.contains("type-invokes-method .C -> .C.start()"));
		assertTrue(associations.toString(), associations.contains("code-block-reads-field .C.Initializer -> .C.count"));
		assertTrue(associations.toString(), associations.contains("code-block-writes-field .C.Initializer -> .C.count"));
		assertTrue(associations.toString(), associations.contains("code-block-writes-field .C.run() -> .C.count"));
		assertTrue(associations.toString(), associations.contains("code-block-instantiates-class .C.run() -> java.lang.Thread"));
	}

	private void write(String path, String source) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
	}

	private void analyse(String path) throws Exception {
		owned.clear();
		related.clear();
		associations.clear();
		// JLS3 with 1.5 compliance options.
		ASTParser parser = ASTParser.newParser(AST.JLS3);
		Map<String, String> options = JavaCore.getOptions();
		JavaCore.setComplianceOptions(JavaCore.VERSION_1_5, options);
		parser.setCompilerOptions(options);
		parser.setResolveBindings(true);
		// No classpath, the temporary root as source path, and the running VM's boot classpath
		// (the final true) so that types such as java.lang.Thread resolve.
		parser.setEnvironment(new String[0], new String[] { folder.getRoot().getPath() }, null, true);
		// A unit name is needed for binding resolution from a source string; it is the path
		// relative to the source root.
		parser.setUnitName(path);
		parser.setSource(new String(Files.readAllBytes(new File(folder.getRoot(), path).toPath()), StandardCharsets.UTF_8).toCharArray());
		CompilationUnit unit = (CompilationUnit) parser.createAST(null);
		JdtModelAstVisitor visitor = new JdtModelAstVisitor();
		// startVisit comes before setComponentFactory here; the visitor hands the factory to its
		// resolver later, in visit(CompilationUnit).
		visitor.startVisit(new NullProgressMonitor());
		visitor.setComponentFactory(provider());
		// Every call on this resource proxy returns null.
		visitor.setCurrentResource((IResourceControl) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IResourceControl.class }, (proxy, method, args) -> null));
		unit.accept(visitor);
		visitor.finishVisit();
	}

	private IJdtComponentProvider provider() {
		return (IJdtComponentProvider) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IJdtComponentProvider.class }, (proxy, method, args) -> {
					if (method.getName().equals("provideAssociation")) {
						// Only associations whose fourth argument is non-null are recorded.
						if (args[3] != null) {
							associations.add(args[0] + " " + ((IComponent) args[1]).getFullName() + " -> " + ((IComponent) args[2]).getFullName());
						}
						return null;
					}
					// The path is the third argument only when it is a String; otherwise the key
					// holds no path.
					String path = (args.length > 2 && args[2] instanceof String) ? (String) args[2] : "";
					String key = args[0] + " " + path + args[1];
					(method.getName().equals("provideOwnedComponent") ? owned : related).add(key);
					return component((String) args[1], path);
				});
	}

	/**
	 * Returns the cached proxy for this full name, creating one whose name, path and properties
	 * answer from the arguments; equality and hash are by identity, and other methods return null.
	 */
	private IComponent component(final String name, final String path) {
		IComponent result = components.get(path + name);
		if (result == null) {
			final Map<String, Object> properties = new HashMap<String, Object>();
			result = (IComponent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IComponentControl.class },
					(proxy, method, args) -> {
						switch (method.getName()) {
						case "getName": return name;
						case "getPath": return path;
						case "getFullName": return path + name;
						case "getProperty": return properties.get(args[0]);
						case "setProperty": properties.put((String) args[0], args[1]); return null;
						case "hashCode": return System.identityHashCode(proxy);
						case "equals": return proxy == args[0];
						default: return null;
						}
					});
			components.put(path + name, result);
		}
		return result;
	}
}
