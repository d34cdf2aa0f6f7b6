/*
 * Runs the DAOs against a fresh in-memory H2 database for each test and checks their SQL against
 * the shipped schema. The tests cover the serialized object store, counting a component's
 * associations, writing a resource and reading it back, and the reindex query from the Spring
 * context file. openDatabase creates a connection pool whose URL runs the schema script, and
 * closeDatabase disposes it after each test. Each test wires its DAO by hand to that pool; the
 * resource test also supplies a row mapper backed by a model repository.
 */
package com.lanrira.studio.core.repository.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.metamodel.impl.GenericComponentType;
import com.lanrira.studio.core.metamodel.impl.GenericResourceType;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.ResourceKey;
import com.lanrira.studio.core.model.UpdateTypeEnum;
import com.lanrira.studio.core.model.impl.Resource;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.model.ModelRepository;
import com.lanrira.studio.core.repository.model.db.h2spring.ModelObjectRowMapper;
import com.lanrira.studio.core.repository.model.db.h2spring.ResourceDao;
import com.lanrira.studio.core.utils.FullName;
import com.lanrira.studio.core.model.impl.Component;
import com.lanrira.studio.core.repository.IResumable;
import com.lanrira.studio.core.repository.model.db.AssociationsForComponentQueryKey;
import com.lanrira.studio.core.repository.model.db.h2spring.ComponentDao;
import com.lanrira.studio.core.repository.object.db.h2spring.ObjectRepositoryDao;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcConnectionPool;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The shipped schema (run by H2's INIT as in lanrira-core-context.xml) against the DAOs' SQL.
 */
public class H2SchemaAndDaoTest {

	/**
	 * Pool of the current test, replaced before each test and disposed after it.
	 */
	private JdbcConnectionPool dataSource;

	private JdbcTemplate jdbc;

	@Before
	public void openDatabase() {
		// Appending System.nanoTime makes each test's in-memory database name distinct, so rows
		// inserted by one test never reach another. The INIT setting runs the schema script when a
		// connection opens the database.
		dataSource = JdbcConnectionPool.create("jdbc:h2:mem:" + System.nanoTime()
				+ ";INIT=RUNSCRIPT FROM 'classpath:/com/lanrira/studio/core/lanrira-schema.sql'", "sa", "");
		jdbc = new JdbcTemplate(dataSource);
	}

	@After
	public void closeDatabase() {
		// Closing the pooled connections lets H2 drop the in-memory database, since by default it
		// lives only while a connection is open.
		dataSource.dispose();
	}

	/**
	 * A value for the object repository. resumed is transient, so it is false after
	 * deserialization unless resume() is called; that is how the test proves that reading calls
	 * resume.
	 */
	public static class Signature implements Serializable, IResumable {
		private static final long serialVersionUID = 1L;
		String value;
		transient boolean resumed;

		Signature(String value) {
			this.value = value;
		}

		public void resume() {
			resumed = true;
		}
	}

	/**
	 * DAO on this test's pool, writing the OBJECTS_REPOSITORY table created by the schema script.
	 */
	private ObjectRepositoryDao objectRepositoryDao() {
		ObjectRepositoryDao dao = new ObjectRepositoryDao();
		dao.setDataSource(dataSource);
		dao.setTableName("OBJECTS_REPOSITORY");
		return dao;
	}

	@Test
	public void objectRepositoryStoresReplacesAndResumesObjects() {
		ObjectRepositoryDao dao = objectRepositoryDao();
		dao.createOrUpdateObject("signature", new Signature("v1"));
		// Storing under the same key again replaces the first value, so the read below sees v2
		// rather than v1.
		dao.createOrUpdateObject("signature", new Signature("v2"));
		Signature read = (Signature) dao.retrieveObject("signature").getObject();
		assertEquals("v2", read.value);
		assertTrue("the stored object is resumed", read.resumed);
		// An unknown key yields null rather than an exception, and so does any key after
		// deleteAllObjects.
		assertNull(dao.retrieveObject("unknown"));
		dao.deleteAllObjects();
		assertNull(dao.retrieveObject("signature"));
	}

	@Test
	public void associationsOfAComponentCountBothDirectionsEvenWhenEqual() {
		// Rows 1 and 2 run from 7 to 8, and rows 3 and 4 from 8 to 7. Component 7 is the source of
		// two rows and the target of two, so its count is 4 even though both pairs join the same
		// components.
		for (int id = 1; id <= 4; id++) {
			jdbc.update("INSERT INTO ASSOCIATIONS(ID, FROM_COMP_ID, TO_COMP_ID, ASSOC_TYPE_ID) VALUES (?, ?, ?, 1)",
					id, id <= 2 ? 7 : 8, id <= 2 ? 8 : 7);
		}
		GenericComponentType type = new GenericComponentType();
		type.setId(1);
		ComponentDao dao = new ComponentDao();
		dao.setDataSource(dataSource);
		assertEquals(Integer.valueOf(4), dao.retrieveCountByKeyData(new AssociationsForComponentQueryKey(new Component(7, type))));
		// Component 9 appears in no row, so the count is 0 rather than null.
		assertEquals(Integer.valueOf(0), dao.retrieveCountByKeyData(new AssociationsForComponentQueryKey(new Component(9, type))));
	}

	@Test
	public void aResourceIsStoredAndReadBackByIdAndByName() {
		final GenericResourceType type = new GenericResourceType();
		type.setId(2);
		// The repository is initialized before it serves as the row mapper's cache. The metamodel
		// proxy returns the resource type with id 2 for every call, so any type lookup made while
		// mapping a row resolves to it.
		ModelRepository repository = new ModelRepository();
		repository.initialize();
		repository.setMetamodelRepository((IMetamodelRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {IMetamodelRepository.class}, (proxy, method, args) -> type));
		ModelObjectRowMapper rowMapper = new ModelObjectRowMapper();
		rowMapper.setRepositoryCache(repository);
		// Tells the mapper that the rows it reads are resources.
		rowMapper.setGeneralType(MetamodelObjectTypeEnum.ResourceType);
		ResourceDao dao = new ResourceDao();
		dao.setDataSource(dataSource);
		dao.setRowMapper(rowMapper);
		Resource resource = new Resource(3, type);
		resource.setFullName("/p/a.txt");
		resource.setLastUpdate(new Date(1000), UpdateTypeEnum.AnalyzeAssociations);
		dao.createObject(resource);
		// Only resource 3 was written, so the highest id is 3.
		assertEquals(3, dao.getMaxId());
		IResource read = (IResource) dao.retrieveById(3);
		// The read object is built from the row, not the instance that was written.
		assertNotSame(resource, read);
		assertEquals("/p/a.txt", read.getFullName());
		assertEquals(new Date(1000), read.getLastUpdate(UpdateTypeEnum.AnalyzeAssociations));
		// Only the AnalyzeAssociations timestamp was set, so the other update kind reads back as
		// null.
		assertNull(read.getLastUpdate(UpdateTypeEnum.AnalyzeDeclarations));
		// assertSame requires the lookup by exact full name to return the very instance
		// retrieveById produced, through the repository cache.
		assertSame(read, dao.retrieveManyByKeyData(new ResourceKey(FullName.fromFullNameAndSeparator("/p/a.txt", "/"))).get(0));
		// The prefix "/p/" matches the stored path "/p/", so the same cached instance comes back.
		assertSame(read, dao.retrieveManyByKeyData(ResourceKey.searchByPathPrefix("/p/")).get(0));
	}

	@Test
	public void reindexQueryOfTheShippedContextReturnsEveryIndexedRow() {
		// Reads the bean definitions without creating any bean, so the LuceneIndex property can be
		// taken as its literal query text.
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new ClassPathResource("com/lanrira/studio/core/lanrira-core-context.xml"));
		String reindexQuery = ((TypedStringValue) beans.getBeanDefinition("LuceneIndex").getPropertyValues().getPropertyValue("reindexQuery").getValue()).getValue();
		// Resource type 2 with weight 0.5, resource 3 of that type, and component 5. The query
		// must return exactly these two rows.
		jdbc.update("INSERT INTO RESOURCE_TYPES(ID, NAME, PARENT, DESCRIPTION, WEIGHT) VALUES (2, 'text', 1, '', 0.5)");
		jdbc.update("INSERT INTO RESOURCES(ID, NAME, PATH, LAST_UPDATE, RSRC_TYPE_ID) VALUES (3, 'a.txt', '/p/', CURRENT_TIMESTAMP, 2)");
		jdbc.update("INSERT INTO COMPONENTS(ID, NAME, PATH, DISPLAY_NAME, DISPLAY_PATH, COMP_TYPE_ID) VALUES (5, 'x', 'p.', 'X', 'P.', 9)");
		// Appending ORDER BY works only while the shipped query has no ORDER BY of its own.
		// Ordering by KEY puts the resource row before the component row.
		List<Map<String, Object>> rows = jdbc.queryForList(reindexQuery + " ORDER BY KEY");
		assertEquals(2, rows.size());
		// Keys pair a general-type number with the row id: 0_3 for resource 3, and 1_5 for
		// component 5, whose GEN_TYPE is 1.
		assertEquals("0_3", rows.get(0).get("KEY"));
		// The resource's weight comes from its resource type row, 0.5.
		assertEquals(0.5f, ((Number) rows.get(0).get("WEIGHT")).floatValue(), 0.001);
		assertEquals("1_5", rows.get(1).get("KEY"));
		// NAME carries the display name "X", not the stored name "x".
		assertEquals("X", rows.get(1).get("NAME"));
		assertEquals(1, ((Number) rows.get(1).get("GEN_TYPE")).intValue());
	}
}
