/*
 * Reads core's metamodel file and an inline test metamodel with the resource, component and
 * association type readers. It then checks parents, inherited settings, typed custom properties
 * and the resource-type detector the readers assemble. Setup gives every reader a Spring-backed
 * bean factory and a proxy registrar that looks objects up in the registered map. It reads the
 * core document before the test one, so the test types can name core parents. Then it calls
 * finalizeHierarchy on the #generic object of each type. Detection goes through the first general
 * plug-in collected, fed an in-memory file.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IMetamodelObjectControl;
import com.lanrira.studio.core.metamodel.IMetamodelObjectPlugin;
import com.lanrira.studio.core.metamodel.IResourceTypeDetectionPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.ITempResource;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepositoryRegistrar;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectPluginTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypeInfo;
import com.lanrira.studio.core.repository.metamodel.MetamodelObjectTypes;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads core's shipped metamodel/core-metamodel.xml and metamodel/core-beans.xml, plus a test metamodel, with the
 * type readers as MetamodelXmlDocumentProcessor runs them.
 */
public class MetamodelXmlReadingTest {

	/**
	 * java-class inherits from java-type, and orphan names a parent that nowhere exists.
	 * java-calls names general-uses, which must come from the core file. The resource types cover
	 * an extension rule, an exact name, a name without a dot, a name plus a prefix pattern with an
	 * XML check, and a content-type rule.
	 */
	private static final String TEST_METAMODEL = "<metamodel>"
		+ "<component-type name='java-type' path-separator='.' case-sensitive-name='false'/>"
		+ "<component-type name='java-class' parent='java-type' unique='false' weight='5'>"
		+ "  <custom-property name='abstract' type='boolean' default='false'/></component-type>"
		+ "<component-type name='orphan' parent='missing'/>"
		+ "<association-type name='java-calls' parent='general-uses'/>"
		+ "<resource-type name='xml-file'><detection><file extension='xml'/></detection></resource-type>"
		+ "<resource-type name='build-file'><detection><file name='build.xml'/></detection></resource-type>"
		+ "<resource-type name='make-file'><detection><file name='Makefile'/></detection></resource-type>"
		+ "<resource-type name='readme' unique='false'><detection><file name='readme.txt'/>"
		+ "  <file name='re*.txt'><xml-file top-element='notes'/></file></detection></resource-type>"
		+ "<resource-type name='plain-text'><detection><file contentType='text'/></detection></resource-type>"
		+ "</metamodel>";

	/**
	 * For each general type, the objects read so far keyed by name. The registrar's getObject and
	 * the tests' lookups both read this map.
	 */
	private final Map<MetamodelObjectTypeEnum, Map<String, IMetamodelObject>> registered = new EnumMap<MetamodelObjectTypeEnum, Map<String, IMetamodelObject>>(MetamodelObjectTypeEnum.class);

	/**
	 * General plug-ins handed to the registrar; an equal plug-in is added only once.
	 */
	private final List<IMetamodelObjectPlugin> generalPlugins = new ArrayList<IMetamodelObjectPlugin>();

	@Before
	public void readMetamodel() throws Exception {
		// The anonymous factory below returns null for a bean name core-beans.xml does not define,
		// instead of the exception getBean would throw.
		final GenericXmlApplicationContext beans = new GenericXmlApplicationContext("classpath:metamodel/core-beans.xml");
		MetamodelObjectTypes types = new MetamodelObjectTypes();
		Map<MetamodelObjectTypeEnum, MetamodelObjectTypeInfo> typesMap = new EnumMap<MetamodelObjectTypeEnum, MetamodelObjectTypeInfo>(MetamodelObjectTypeEnum.class);
		typesMap.put(MetamodelObjectTypeEnum.ResourceType, typeInfo("resource-type", new ResourceTypeReader()));
		typesMap.put(MetamodelObjectTypeEnum.ComponentType, typeInfo("component-type", new ComponentTypeReader()));
		typesMap.put(MetamodelObjectTypeEnum.AssociationType, typeInfo("association-type", new AssociationTypeReader()));
		types.setTypesMap(typesMap);
		types.reset();
		MetamodelSpringBeansFactory beansFactory = new MetamodelSpringBeansFactory() {
			@Override
			public Object getBean(String beanName) {
				return beans.containsBean(beanName) ? beans.getBean(beanName) : null;
			}
		};
		beansFactory.setObjectTypes(types);
		IMetamodelRepositoryRegistrar registrar = registrar();
		// Each reader gets the factory and the registrar before any document is read. Each type
		// also gets an empty map here, because read and getObject would throw NullPointerException
		// without one.
		for (MetamodelObjectTypeInfo typeInfo : types.getTypes()) {
			typeInfo.getObjectReader().setBeansFactory(beansFactory);
			typeInfo.getObjectReader().setMetamodelRegistrar(registrar);
			registered.put(typeInfo.getObjectType(), new HashMap<String, IMetamodelObject>());
		}
		// Core comes first so that parents defined there, such as general-uses, are already
		// registered when the test document's readers look them up.
		read(new XmlDocumentReader().openDocument(getClass().getResource("/metamodel/core-metamodel.xml").getFile()), types);
		read(parse(TEST_METAMODEL), types);
		// Runs only after both documents are read. It requires every general type to have a
		// #generic object, or the call fails on null.
		for (MetamodelObjectTypeEnum type : MetamodelObjectTypeEnum.values()) {
			((IMetamodelObjectControl) get(type, "#generic")).finalizeHierarchy();
		}
	}

	/**
	 * Each type reads objects from its own element name and accepts one plug-in kind, Detection,
	 * from nested detection elements.
	 */
	private static MetamodelObjectTypeInfo typeInfo(String elementName, AbstractMetamodelObjectReader reader) {
		MetamodelObjectTypeInfo info = new MetamodelObjectTypeInfo();
		info.setElementName(elementName);
		info.setObjectReader(reader);
		MetamodelObjectPluginTypeInfo detection = new MetamodelObjectPluginTypeInfo();
		detection.setPluginType(MetamodelObjectPluginTypeEnum.Detection);
		detection.setElementName("detection");
		info.setPluginTypes(Collections.singletonList(detection));
		return info;
	}

	/** Reads the objects of a document type by type, in document order, and numbers and keeps each one read. */
	private void read(Document document, MetamodelObjectTypes types) {
		// Objects are read type by type in the order getTypes gives, not in overall document
		// order. A null from readObject means the element was rejected and is not kept, as happens
		// to orphan.
		for (MetamodelObjectTypeInfo typeInfo : types.getTypes()) {
			NodeList elements = document.getElementsByTagName(typeInfo.getElementName());
			for (int index = 0; index < elements.getLength(); index++) {
				IMetamodelObjectControl object = typeInfo.getObjectReader().readObject((Element) elements.item(index), typeInfo);
				if (object != null) {
					Map<String, IMetamodelObject> objects = registered.get(typeInfo.getObjectType());
					// The id is taken from the map size before the put, so the first object of a
					// type gets 1, the second 2, and so on.
					object.setId(objects.size() + 1);
					objects.put(object.getName(), object);
				}
			}
		}
	}

	/** The readers' view of the metamodel: the objects read so far and the general plug-ins they add. */
	private IMetamodelRepositoryRegistrar registrar() {
		return (IMetamodelRepositoryRegistrar) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IMetamodelRepositoryRegistrar.class}, (proxy, method, args) -> {
					// args[0] is the general type and args[1] the name. addPlugin and
					// registerGeneralPlugin are both collected. Any other method throws, so an
					// unexpected call from a reader fails setup.
					switch (method.getName()) {
					case "getObject":
						return registered.get(args[0]).get(args[1]);
					case "addPlugin":
					case "registerGeneralPlugin":
						// contains compares with equals, so a plug-in registered by several
						// resource types is kept once; the detector test expects exactly one.
						if (!generalPlugins.contains(args[0])) {
							generalPlugins.add((IMetamodelObjectPlugin) args[0]);
						}
						return null;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Returns null for a name that was never read or was rejected.
	 */
	private IMetamodelObject get(MetamodelObjectTypeEnum type, String name) {
		return registered.get(type).get(name);
	}

	/**
	 * Requires at least one collected plug-in, or get(0) throws. It returns the detected type's
	 * name, or null when no rule matches.
	 */
	private String detect(String fileName, String contentType, String content) {
		IResourceTypeDetectionPlugin detector = (IResourceTypeDetectionPlugin) generalPlugins.get(0);
		IMetamodelObject type = detector.detectTypeForResource(new TempFile(fileName, contentType, content));
		return type == null ? null : type.getName();
	}

	@Test
	public void typesAreReadWithParentsAndInheritedSettings() {
		IMetamodelObject javaClass = get(MetamodelObjectTypeEnum.ComponentType, "java-class");
		// java-class gets "." from java-type, which sets path-separator, while unique='false' is
		// its own setting. java-type sets no unique attribute and still reports true.
		assertSame(get(MetamodelObjectTypeEnum.ComponentType, "java-type"), javaClass.getParent());
		assertEquals(".", javaClass.getPathSeparator());
		assertFalse(javaClass.isUnique());
		assertTrue(get(MetamodelObjectTypeEnum.ComponentType, "java-type").isUnique());
		assertNull("an object whose parent is unknown is dropped", get(MetamodelObjectTypeEnum.ComponentType, "orphan"));
		// The test element for java-calls sets no category, yet the type reports Uses.
		assertEquals(IAssociationType.AssociationCategory.Uses,
				((IAssociationType) get(MetamodelObjectTypeEnum.AssociationType, "java-calls")).getAssociationCategory());
	}

	@Test
	public void customPropertiesAreTypedAndInherited() {
		IMetamodelObject javaClass = get(MetamodelObjectTypeEnum.ComponentType, "java-class");
		// lineNumber and displayName are not declared in the test XML. Their Integer 0 and
		// empty-string defaults come in through the parent chain.
		assertEquals(Integer.valueOf(0), javaClass.getPropertyDescriptor("lineNumber").getDefaultValue());
		assertEquals("", javaClass.getPropertyDescriptor("displayName").getDefaultValue());
		// The default "false" is converted to Boolean.FALSE because the property's type is
		// boolean.
		assertEquals(Boolean.FALSE, javaClass.getPropertyDescriptor("abstract").getDefaultValue());
		// The descriptor at list index 3 reports ordinal 3.
		assertEquals(3, javaClass.getPropertiesDescriptors().get(3).getOrdinal());
		// abstract is declared on java-class only, so its parent java-type does not have it.
		assertNull(get(MetamodelObjectTypeEnum.ComponentType, "java-type").getPropertyDescriptor("abstract"));
	}

	@Test
	public void oneDetectorCollectsTheRulesOfAllResourceTypes() {
		// Five resource types declare detection rules, but all of them feed one plug-in.
		assertEquals(1, generalPlugins.size());
		// pom.xml matches only the xml extension rule. a.java matches nothing, and with a null
		// content type the text rule does not apply either.
		assertEquals("xml-file", detect("pom.xml", null, ""));
		assertNull(detect("a.java", null, ""));
	}

	@Test
	public void anExactNameOutranksItsExtension() {
		// build.xml matches both the xml extension rule and the build-file name rule; the exact
		// name wins.
		assertEquals("build-file", detect("build.xml", null, ""));
	}

	@Test
	public void aNameRuleWithoutExtensionMatchesAFileWithoutDot() {
		// A name rule with no extension must still match a file name containing no dot.
		assertEquals("make-file", detect("Makefile", null, ""));
	}

	@Test
	public void aPrefixThatFindsNothingKeepsTheExactNameMatch() {
		// the content type rule must not be consulted (its type is unique and would win) once the name matched
		assertEquals("readme", detect("readme.txt", "text", "plain text"));
		// No name rule matches other.txt, so here the content-type rule decides.
		assertEquals("plain-text", detect("other.txt", "text", "plain text"));
	}

	/**
	 * In-memory resource under /p/. Each openInputStream returns a new stream over the UTF-8
	 * bytes, so the content can be read more than once; the tests always pass non-null content.
	 */
	private static class TempFile implements ITempResource {
		private final String name;
		private final String contentType;
		private final String content;

		TempFile(String name, String contentType, String content) {
			this.name = name;
			this.contentType = contentType;
			this.content = content;
		}

		public String getFullName() {
			return "/p/" + name;
		}

		public String getName() {
			return name;
		}

		public InputStream openInputStream() {
			return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		}

		public String getContentType() {
			return contentType;
		}
	}
}
