/*
 * Resolves images for arbitrary objects by asking an ordered list of providers for an image code;
 * the first provider returning a non-null code handles the lookup. Providers come from service
 * discovery, merged with any list set earlier, and each gets its list position as id. Two caches,
 * for descriptors and for created images, are indexed by that id, size and direction, so init()
 * must run after any setImageProviders call and before any lookup.
 */
package com.lanrira.studio.tools.common;

import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.tools.extensions.AbstractToolsServiceDiscoverer;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class GeneralImageRepository extends AbstractToolsServiceDiscoverer<IStaticImageProvider> implements
		IImageRepository, ILateInitializer {

	/**
	 * Used to create a fast lookup of named images
	 */
	private class ObjectCache {
		private class ObjectMap extends HashMap<String, Object> {

			private static final long serialVersionUID = -2486823830534035575L;

		}

		/**
		 * Indexed as [provider id][size ordinal][direction ordinal]; each cell maps an image code
		 * to a cached descriptor or image, and the first dimension is fixed by the provider count
		 * at construction.
		 */
		private Map<String, Object>[][][] storage = null;

		@SuppressWarnings("unchecked")
		private ObjectCache() {
			storage = new ObjectMap[imageProviders.size()][ImageSize.values().length][ImageDirection.values().length];
			for (int provider = 0; provider < imageProviders.size(); provider++) {
				for (int size = 0; size < ImageSize.values().length; size++) {
					for (int dir = 0; dir < ImageDirection.values().length; dir++) {
						storage[provider][size][dir] = new ObjectMap();
					}
				}
			}
		}

		protected Object getObject(IStaticImageProvider provider, String key, ImageSize size, ImageDirection dir) {
			return getObjectMap(provider, size, dir).get(key);
		}

		protected void putObject(IStaticImageProvider provider, String key, ImageSize size, Object object,
				ImageDirection dir) {
			// Objects are stored only after a cache miss, so each key is written once per cell.
			assert (getObjectMap(provider, size, dir).get(key) == null);
			getObjectMap(provider, size, dir).put(key, object);
		}

		private Map<String, Object> getObjectMap(IStaticImageProvider provider, ImageSize size, ImageDirection dir) {
			return storage[provider.getId()][size.ordinal()][dir.ordinal()];
		}

		protected void disposeAllImages() {
			for (int provider = 0; provider < imageProviders.size(); provider++) {
				for (int size = 0; size < ImageSize.values().length; size++) {
					for (int dir = 0; dir < ImageDirection.values().length; dir++) {
						if (storage[provider][size][dir] != null) {
							Collection<Object> objects = storage[provider][size][dir].values();
							for (Object object : objects) {
								if (object instanceof Image) {
									Image img = (Image) object;
									img.dispose();
								}
							}
						}
						// Clearing the cell after disposing its images leaves no references to
						// disposed images.
						storage[provider][size][dir] = null;
					}
				}
			}
		}
	}

	/** Image provider list */
	private List<IStaticImageProvider> imageProviders = null;

	/** Cache for images obtained from providers */
	private ObjectCache imageCache = null;
	private ObjectCache imageDescriptorCache = null;

	/** @see com.lanrira.studio.core.system.ILateInitializer#performLateInitialization() */
	public void performLateInitialization() {
		init();
	}

	@Override
	public void init() {
		super.init();
		List<IStaticImageProvider> discoveredServices = getServices();
		// When a list was set through setImageProviders, discovered services are inserted at its
		// front, the list is sorted by current id (stable, so equal ids keep inserted order) and
		// renumbered 0 to n-1 so ids match positions.
		if (imageProviders != null) {
			// prepend discovered services
			for (IStaticImageProvider service : discoveredServices) {
				imageProviders.add(0, service);
			}
			Collections.sort(imageProviders, new Comparator<IStaticImageProvider>() {
				public int compare(IStaticImageProvider o1, IStaticImageProvider o2) {
					return o1.getId() - o2.getId();
				}
			});
			int id = 0;
			for (IStaticImageProvider provider : imageProviders) {
				provider.setId(id++);
			}
		} else {
			imageProviders = discoveredServices;
			for (int id = 0; id < imageProviders.size(); id++) {
				imageProviders.get(id).setId(id);
			}
		}

		// initialize cache
		imageCache = new ObjectCache();
		// Both caches are built after ids are assigned, since their first dimension is the
		// provider count.
		imageDescriptorCache = new ObjectCache();
	}

	public void dispose() {
		// Skipped when init() never ran.
		if (imageCache != null) {
			imageCache.disposeAllImages();
		}
	}

	@Override
	protected Class<IStaticImageProvider> getServiceClass() {
		return IStaticImageProvider.class;
	}

	/**
	 * Sets extra image providers
	 * 
	 * @param imageProviders
	 */
	public void setImageProviders(List<IStaticImageProvider> imageProviders) {
		this.imageProviders = imageProviders;
	}

	/**
	 * Returns a small icon for the given object.
	 * 
	 * @param object
	 *            type of this element is not predetermined. It can be metamodel object, model object, or anything
	 *            else.
	 */
	public ImageDescriptor getObjectImageDescriptor(Object object) {
		return getObjectImageDescriptor(object, ImageSize.Small, ImageDirection.Neutral);
	}

	public ImageDescriptor getObjectImageDescriptor(Object object, ImageSize size) {
		return getObjectImageDescriptor(object, size, ImageDirection.Neutral);

	}

	public Image getObjectImage(Object object) {
		return getObjectImage(object, ImageSize.Small, ImageDirection.Neutral);
	}

	public Image getObjectImage(Object object, ImageSize size) {
		return getObjectImage(object, size, ImageDirection.Neutral);
	}

	public ImageDescriptor getObjectImageDescriptor(Object object, ImageSize size, ImageDirection dir) {
		ImageDescriptor result = null;
		// Providers are tried in id order; the first non-null code ends the loop even if its
		// descriptor is null, in which case the missing-image descriptor is returned.
		for (IStaticImageProvider provider : imageProviders) {
			String imageCode = provider.getImageCode(object);
			if (imageCode == null) {
				continue;
			}
			result = (ImageDescriptor) imageDescriptorCache.getObject(provider, imageCode, size, dir);
			if (result == null) {
				result = provider.getImageDescriptor(imageCode, size);
				imageDescriptorCache.putObject(provider, imageCode, size, result, dir);
			}
			break;
		}
		if (result == null) {
			logger.warn("Image not found for object: " + object);
			result = ImageDescriptor.getMissingImageDescriptor();
		}
		return result;
	}

	public Image getObjectImage(Object object, ImageSize size, ImageDirection dir) {

		Image result = null;

		for (IStaticImageProvider provider : imageProviders) {
			String imageCode = provider.getImageCode(object);
			if (imageCode == null) {
				continue;
			}
			result = (Image) imageCache.getObject(provider, imageCode, size, dir);
			if (result == null) {
				// On a miss the descriptor comes from the descriptor lookup, which loops over the
				// same providers and fills the descriptor cache.
				ImageDescriptor imageDescriptor = getObjectImageDescriptor(object, size, dir);
				result = imageDescriptor.createImage();
				// For directions that need transforming, the untransformed image is disposed once
				// its copy exists, so only the copy is cached and later disposed with the cache.
				if (dir.requiresTransformation()) {
					Image original = result;
					result = dir.transformImage(original);
					original.dispose();
				}
				imageCache.putObject(provider, imageCode, size, result, dir);
			}
			break;
		}
		// Unlike the descriptor lookup, no fallback is made; null is returned when no provider
		// recognizes the object.
		if (result == null) {
			logger.warn("Image not found for object: " + object);
		}
		return result;
	}
}
