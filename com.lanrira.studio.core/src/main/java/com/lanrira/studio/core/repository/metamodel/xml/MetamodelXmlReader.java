/*
 * Loads metamodel definitions in two passes: each beans file goes to the beans factory first, and
 * only after all of them does each metamodel XML file get parsed and sent to the document
 * processor. Each file is gated by the OSGi bundle named after its parent directory. Files whose
 * bundle is missing, fails to start, is in any other state or has no bundle context are logged and
 * skipped. The reader, processor and beans factory are injected through setters and must be set
 * before loading.
 */
package com.lanrira.studio.core.repository.metamodel.xml;

import com.lanrira.studio.core.repository.metamodel.MetmodelFileList;

import java.io.File;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetamodelXmlReader {
	
	private final transient Log logger = LogFactory.getLog(getClass());
	
	private static final String METAMODEL_ROOT_ELEMENT = "metamodel";

	private XmlDocumentReader fileReader = null;
	
	private MetamodelXmlDocumentProcessor documentProcessor = null;
	
	private MetamodelSpringBeansFactory beansFactory = null;
	
	/**
	 * Loads the metamodel from all supplied files.
	 * @param metamodelFiles
	 */
	public void loadFiles(MetmodelFileList metamodelFiles) {
		// With assertions disabled, a null list fails with NullPointerException on the size call
		// below instead.
		assert metamodelFiles != null;
		
		logger.debug("Initiating file loading, number of files: " + metamodelFiles.size());
		
		// load beans first
		for (File metamodelFile : metamodelFiles.getBeansFiles()) {
			Bundle bundle = getLoadedBundle(metamodelFile);
			
			if (bundle != null) {
				beansFactory.loadBeans(metamodelFile, bundle);
			}
			else {
				logger.info("Skipping beans metamodel file (bundle unloaded): " + metamodelFile);
			}
		}
		
		// load metamodel xml after all the beans were loaded
		for (File metamodelFile : metamodelFiles.getMetamodelFiles()) {
			Bundle bundle = getLoadedBundle(metamodelFile);
			
			if (bundle != null) {
				// The bundle only decides whether the file is loaded; the document itself is read
				// from the file alone.
				loadMetamodelFile(metamodelFile);
			}
			else {
				logger.info("Skipping metamodel file (bundle unloaded): " + metamodelFile);
			}
		}
	}
	
	private Bundle getLoadedBundle(File metamodelFile) {
		Bundle result = null;
		// The bundle name is the name of the directory holding the file, so for
		// plugins/foo/model.xml the bundle looked up is foo. A file with no parent directory makes
		// getParentFile return null and this line throw.
		String bundleName = metamodelFile.getParentFile().getName();
		
		result = Platform.getBundle(bundleName);
		if (result != null) {
			int state = result.getState();
			
			switch (state) {
			// A resolved bundle is started here so that it can be used; if starting throws, the
			// file is skipped.
			case Bundle.RESOLVED:
				// try to start
				try {
					result.start();
				} catch (BundleException e) {
					logger.info("failed to start bundle: " + bundleName, e);
					result = null;
				}
				break;
				
			case Bundle.STARTING:
			case Bundle.ACTIVE:
				// acceptable states
				break;
				
			// Any other state, such as installed, stopping or uninstalled, rejects the file.
			default:
				// not acceptable
				result = null;
				break;
			}
			
			// The logged state is the one read before any start attempt, so a resolved bundle that
			// failed to start is reported as resolved.
			if (result == null) {
				logger.info("Bundle in incorrect state (" + state + "), bundle: " + bundleName 
						+ " while loading metadmoel file " + metamodelFile);
			}
			else if (result.getBundleContext() == null) {
				logger.info("Bundle has not context, bundle: " + bundleName + " while loading metadmoel file " + metamodelFile);
				result = null;
			}
		}
		else {
			logger.info("Failed to find bundle, bundle: " + bundleName + " while loading metadmoel file " + metamodelFile);
		}
		
		return result;
	}

	private void loadMetamodelFile(File metamodelFile) {
		assert metamodelFile.getName().toLowerCase().endsWith(".xml");
		
		if (logger.isTraceEnabled()) {
			logger.trace("Loading file: " +  metamodelFile.getAbsolutePath());
		}
		
		Document doc = fileReader.openDocument(metamodelFile);
		// A parse failure yields a null document, which maps to an empty tag and so falls into the
		// wrong-root branch below.
		Element rootElement = (doc != null) ? doc.getDocumentElement() : null;
		String rootElementTag = (rootElement != null) ? rootElement.getTagName() : "";
		
		// The comparison ignores case, so roots named Metamodel or METAMODEL are accepted too.
		if (METAMODEL_ROOT_ELEMENT.equalsIgnoreCase(rootElementTag)) {
			documentProcessor.processDocument(doc);
		}
		else {
			logger.error("Found metamodel XML with wrong root element: " + metamodelFile.getAbsolutePath());
		}
	}

	public final void setFileReader(XmlDocumentReader fileReader) {
		this.fileReader = fileReader;
	}
	
	public final void setDocumentProcessor(MetamodelXmlDocumentProcessor documentProcessor) {
		this.documentProcessor = documentProcessor;
	}

	public final void setBeansFactory(MetamodelSpringBeansFactory beanFactory) {
		this.beansFactory = beanFactory;
	}

	public Date getLastUpdate(String fileName) {
		return fileReader.getLastUpdate(fileName);
	}

}
