package com.lanrira.studio.tests.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.GeneralImageRepository;
import com.lanrira.studio.tools.common.IStaticImageProvider;

/** A repository without configured providers uses the discovered ones under the ids its caches are indexed by. */
public class ImageRepositoryTest {

	@Test
	public void theDiscoveredProvidersAreNumberedFromZero() throws Exception {
		ToolsFixture.enterContext();
		List<Integer> ids = new ArrayList<Integer>();
		try {
			// the IStaticImageProvider services of the language bundles (e.g. the Java bundle's)
			GeneralImageRepository repository = new GeneralImageRepository();
			repository.init();
			for (IStaticImageProvider provider : providers(repository)) {
				ids.add(provider.getId());
			}
		} finally {
			// the services are shared with the repository of the main context: its numbering is put back
			List<IStaticImageProvider> shared = providers(Activator.getBean("ImageRepository"));
			for (int i = 0; i < shared.size(); i++) {
				shared.get(i).setId(i);
			}
		}
		assertFalse("no IStaticImageProvider service", ids.isEmpty());
		for (int i = 0; i < ids.size(); i++) {
			assertEquals(i, ids.get(i).intValue());
		}
	}

	@SuppressWarnings("unchecked")
	private static List<IStaticImageProvider> providers(Object repository) throws Exception {
		return (List<IStaticImageProvider>) ToolsFixture.field(repository, "imageProviders");
	}
}
