/*
 * Builds a Spring application context from XML bean definitions for an OSGi bundle, with two
 * additions. Contexts created after one of them is marked as main get it as parent, and setParent
 * records each child in its parent's list, so performLateInitialization can walk down that tree
 * and call every ILateInitializer bean, parents before children. getResources resolves patterns
 * starting with "metamodel:" to files under the metamodel folder found in the path of the file the
 * context was built from; all other patterns go to the normal Spring lookup.
 */
package com.lanrira.studio.core.system;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.BundleContext;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.osgi.context.support.OsgiBundleXmlApplicationContext;

/**
 * 
 * Custom context (Spring) reader.
 * 
 * Features:
 * <ul>
 * <li>Beans implementing ILateInitializer are initialized on late initialization, including child contexts
 * <li>Support to include model definitions (etc.) from the central metamodel folder
 * </ul>
 *
 */
public class LanriraCustomBundleContext extends OsgiBundleXmlApplicationContext implements ILateInitializer {
	
	private static final String METAMODEL_PREFIX = "metamodel:";

	private static final String METAMODEL_PATH_PART = File.separator + "metamodel" + File.separator;
	
	private static final Log logger = LogFactory.getLog(LanriraCustomBundleContext.class);
	
	/**
	 * Shared by all instances; only contexts constructed after markAsMain are attached to it, so
	 * markAsMain must run before the child contexts are created.
	 */
	private static LanriraCustomBundleContext mainContext = null;
	private final List<LanriraCustomBundleContext> childContexts = new ArrayList<LanriraCustomBundleContext>();
	
	/**
	 * Absolute path of the source file; getMetamodelResource searches it for the metamodel folder.
	 */
	private String originalLocation = null;
		
	public LanriraCustomBundleContext(String[] configLocations, BundleContext bundleContext) throws BeansException {
		super(configLocations);
		
		if (bundleContext != null) { 
			setBundleContext(bundleContext);
		}
		else {
			logger.warn("Context initialized with no bundle context");
		}
		
		if (mainContext != null) {
			setParent(mainContext);
		}

	}
	
	@Override
	public void setParent(ApplicationContext parent) {
		if (getParent() != null) {
			logger.warn("Resetting the parest to a context");
		}
		
		super.setParent(parent);
		// Registering with the parent is what lets performLateInitialization reach this context;
		// parents of other ApplicationContext types get no child entry.
		if (parent instanceof LanriraCustomBundleContext) {
			((LanriraCustomBundleContext) parent).addChild(this);
		}
	}

	private void addChild(LanriraCustomBundleContext childContext) {
		childContexts.add(childContext);
	}
	
	public LanriraCustomBundleContext(String configLocation, BundleContext bundleContext) throws BeansException {
		this(new String[] {configLocation}, bundleContext);
	}

	public LanriraCustomBundleContext(File file, BundleContext bundleContext) throws BeansException {
		this(fileToLocations(file), bundleContext);
		// Only contexts built from a File have this location. For the other constructors it stays
		// null, so "metamodel:" patterns fail with an IOException.
		originalLocation = file.getAbsolutePath();
	}
	
	private static String[] fileToLocations(File file) {
		String[] result = (String[]) null;
		
		try {
			// File.toURL gives a file: URL string, a form Spring resolves as a config location;
			// the bare absolute path is only the fallback.
			result = new String[] {file.toURL().toExternalForm()};
		} catch (MalformedURLException e) {
			logger.warn("Faild to get URL from file: " + file);
			result = new String[] {file.getAbsolutePath()};
		}
		
		return result;
	}

	@Override
	protected void initBeanDefinitionReader(XmlBeanDefinitionReader beanDefinitionReader) {
		super.initBeanDefinitionReader(beanDefinitionReader);
		
		// XML files are not checked against a DTD or schema, but namespace awareness stays on so
		// namespaced elements are still handled.
		beanDefinitionReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
		beanDefinitionReader.setNamespaceAware(true);
	}
	
	@Override
	public void refresh() throws BeansException, IllegalStateException {
		if (logger.isTraceEnabled()) {
			logger.trace("Refreshing (loading) context for bundle: " + getBundle());
		}
		super.refresh();
	}
	
	public void markAsMain() {
		mainContext = this;
	}
	
	public void performLateInitialization() {
		doPerformLateInitialization();
		
		// Depth-first: this context's beans first, then each child in registration order,
		// recursing into its own children.
		for (LanriraCustomBundleContext child : getChildContexts()) {
			child.performLateInitialization();
		}
	}

	private void doPerformLateInitialization() {
		// getBeansOfType maps bean names to instances; only the values are used.
		Map<?, ?> beansToInit = getBeansOfType(ILateInitializer.class);
		for (Object beanToInit : beansToInit.values()) {
			if (beanToInit instanceof ILateInitializer) {
				((ILateInitializer)beanToInit).performLateInitialization();
			}
			else {
				logger.warn("doPerformLateInitialization found bean which cannot be initialized");
			}
		}
	}

	public List<LanriraCustomBundleContext> getChildContexts() {
		return childContexts;
	}
	
	@Override
	public Resource[] getResources(String locationPattern) throws IOException {
		Resource[] result = null;
		
		if (locationPattern != null && locationPattern.startsWith(METAMODEL_PREFIX)) {
			String metamodelFilename = locationPattern.substring(METAMODEL_PREFIX.length());
			// A blank name after the prefix, like a missing file, fails with an IOException.
			if (StringUtils.isNotBlank(metamodelFilename)) {
				result = getMetamodelResource(metamodelFilename);
			}
			else {
				logger.warn("Failed to get referenced file location: " + locationPattern);
			}
			if (result == null) {
				throw new IOException("Failed to resolve referenced file location: " + locationPattern);
			}
		}
		else {
			result = super.getResources(locationPattern);
		}
		
		return result;
	}

	private Resource[] getMetamodelResource(String metamodelFilename) {
		Resource[] result = null;
		
		if (originalLocation != null) {
			// Example: with "/" as separator, originalLocation "/models/metamodel/ui/main.xml" and
			// pattern "metamodel:types.xml", the last "/metamodel/" starts at index 7, pathPrefix
			// becomes "/models/metamodel/" and the file looked up is
			// "/models/metamodel/types.xml". lastIndexOf picks the innermost metamodel folder when
			// the path has several.
			int index = originalLocation.lastIndexOf(METAMODEL_PATH_PART);
			
			// index > 0 also skips a path that starts with the metamodel folder itself; a null
			// result here becomes the IOException in getResources.
			if (index > 0) {
				String pathPrefix = originalLocation.substring(0, index + METAMODEL_PATH_PART.length());
				String newPath = pathPrefix + metamodelFilename;
				
				File foundFile = new File(newPath);
				
				// canRead needs the file to exist and be readable; otherwise null is returned and
				// getResources throws.
				if (foundFile.canRead()) {
					if (logger.isTraceEnabled()) {
						logger.trace("getMetamodelResource found referenced file: " + metamodelFilename);
					}
					
					result = new Resource[] {new FileSystemResource(foundFile)};
				}
				else {
					logger.warn("Failed to find referenced file: " + metamodelFilename);
				}
			}
		}
		
		return result;
	}

}
