package com.lanrira.studio.analysis.eclipse.jdt;

import com.lanrira.studio.analysis.eclipse.GenericEclipseResourceAnalyzer;
import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.IResourceAnalysisPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IResourceControl;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.compiler.IProblem;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * This is the base class for {@link IResourceAnalysisPlugin}s for Java plugins.
 * It provides base functionality for handling the analysis of Java {@link IResource}s: <ul>
 * <li>It uses the {@link IJdtComponentProvider} interface to create {@link IComponentControl}
 * and {@link IAssociationControl}</li>
 * <li>It takes care of creating {@link CompilationUnit} object for resources</li>
 * <li>It starts the visit process passed on a list of {@link LanriraAstVisitor}s</li>
 * </ul>
 * <p />
 * Also, the plugin offers a way to 
 * map Lanrira component and association type names to native elements by extending 
 * this plugin and using the {@link #addTypeMapping(String, String)} method.
 * When attempting to create components and associations, the plugin will first try
 * to find matching element names.
 * 
 */
public class JdtAnalysisPlugin extends GenericEclipseResourceAnalyzer implements IResourceAnalysisPlugin, IJdtComponentProvider {

	/**
	 * Transient, so the log is not serialized with the plugin; it is created per instance from the
	 * runtime class.
	 */
	protected transient Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Used as sufix for wildcard element mappings
	 */
	protected static final String WILDCARD_SUFFIX = "*";
	
	/**
	 * Exact native-name to type-name mappings, added through addTypeMapping.
	 */
	private final Map<String, String> targetTypes = new HashMap<String, String>();
	/**
	 * Prefix mappings with the wildcard suffix stripped from both sides.
	 */
	private final Map<String, String> targetTypesWildcards = new HashMap<String, String>();
	/**
	 * Resolved lookups per native name; a null value is a cached miss, so lookups can tell it
	 * apart from a name not yet seen.
	 */
	private final Map<String, IMetamodelObject> nativeTargetTypes = new HashMap<String, IMetamodelObject>();
	private IMetamodelRepository metamodelRepository = null;
	private List<LanriraAstVisitor> visitors = null;
	
	// Cache of source folder paths per project
	private final Map<IProject, List<IPath>> sourceFoldersCache = new HashMap<IProject, List<IPath>>();
	
	public void setMetamodelRepository(final IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}
	
	protected List<LanriraAstVisitor> getVisitors() {
		return visitors;
	}

	
	public void setVisitors(List<LanriraAstVisitor> visitors) {
		this.visitors = visitors;
	}

	
	
	/**
	 * Returns the list of {@link IClasspathEntry} for a project that are source
	 * folders or null
	 * 
	 * @param project
	 *            an Eclipse project
	 * @return a list of {@link IPath} containing the source folders<br>
	 * @throws JavaModelException
	 *             if the source folder could not be found - most likely because
	 *             this is not a Java project or because the configuration is
	 *             corrupted
	 */
	private List<IPath> getSourceFolders(final IProject project) throws JavaModelException {
		List<IPath> result = sourceFoldersCache.get(project);
		if (result == null) {
			IJavaProject javaProject = JavaCore.create(project);
			IClasspathEntry[] classpathEntries = javaProject.getRawClasspath();
			// The null result is not cached, so the next call reads the classpath again.
			if (classpathEntries == null) {
				return result;
			} else {
				result = new ArrayList<IPath>(classpathEntries.length);
				for (IClasspathEntry classpathEntry : classpathEntries) {
					switch (classpathEntry.getEntryKind()) {
					// Only source entries are kept; libraries, projects, containers and variables
					// are skipped. Source entry paths are workspace-absolute, e.g. /proj/src.
					case IClasspathEntry.CPE_SOURCE:
						result.add(classpathEntry.getPath());
						break;
					default:
						continue;
					}
				}
				sourceFoldersCache.put(project, result);
				return result;
			}
		} else {
			return result;
		}
	}
	
	
	/**
	 * Verifies if this resource is found in a source folder.
	 * Java resources that are not in source folders are some test resources
	 * or resources that should not be analyzed.
	 * @param eclipseResource is the resource that should be analyzed
	 * @return true if resource is in a source folder or the check failed, false otherwise 
	 */
	private boolean checkInSourceFolder(final IResource eclipseResource) {
		boolean result = false;
		try {
			IPath fullPath = eclipseResource.getFullPath();
			List<IPath> entries = getSourceFolders(eclipseResource.getProject());
			
			// A prefix match on full paths, e.g. /proj/src is a prefix of /proj/src/a/B.java.
			for (IPath classpathEntry : entries) {
				if (classpathEntry.isPrefixOf(fullPath)) {
					result = true;
					break;
				}
			}
		
		} catch (Throwable t) {
			if (logger.isTraceEnabled()) {
				logger.trace("Failed to checkInSourceFolder", t);
			}
			// Any failure, including a missing source folder list, counts as inside a source
			// folder, so the resource is still analyzed.
			result = true;
		}
		return result;
	}

	
	@Override
	public void prepareToAnalyze(com.lanrira.studio.core.model.IResource lanriraResource, org.eclipse.core.resources.IResource eclipseResource,
			List<IComponent> declaredComponents, List<IAssociation> declaredAssociations, IEclipseResourceAnalyzer.AnalysisType analysisType, IProgressMonitor monitor) {
		super.prepareToAnalyze(lanriraResource, eclipseResource, declaredComponents, declaredAssociations, analysisType, monitor);
		sourceFoldersCache.clear();
	}
	
	
	public void analyzeResource(IResourceControl resource, org.eclipse.core.resources.IResource eclipseResource, IEclipseResourceAnalyzer.AnalysisType analysisType, IProgressMonitor monitor)  {
		if (eclipseResource == null) {
			logger.warn("Failed to find resource for analysis");
		} else {
			
			// Verify resource is in a source folder
			if (!checkInSourceFolder(eclipseResource)) {
				if (logger.isTraceEnabled()) {
					logger.trace(new StringBuilder("Skipping resource, not in source folder: ").append(eclipseResource).toString());
				}
				return;
			}
			
		
			CompilationUnit cu = getCompilationUnit(eclipseResource, monitor);
			
			if (!hasCompilationErrors(cu)) {
				List<LanriraAstVisitor> visitors = getVisitors();
				// Every visitor walks the same compilation unit, in list order. Each one gets
				// start, factory and resource set before accept, and finishVisit after.
				for (LanriraAstVisitor visitor : visitors) {
					visitor.startVisit(monitor);
					visitor.setComponentFactory(this);
					visitor.setCurrentResource(resource);
					
					if (logger.isTraceEnabled() && cu.getLength() == 0) {
						logger.trace(new StringBuilder("Found compilation unit of length 0 for resource: ").append(eclipseResource).toString());
					}
					
					cu.accept(visitor);
					visitor.finishVisit();
				}
			} else if (logger.isTraceEnabled()) {
				logger.trace(new StringBuilder("Skipping resource due to compilatrion errors: ").append(resource.getFullName()).toString());
			}
		}
	}

	
	/**
	 * Only problems flagged as errors block analysis; warnings do not, and a unit with no problems
	 * passes.
	 */
	protected boolean hasCompilationErrors(final CompilationUnit cu) {
		final IProblem[] problems = cu.getProblems();
		if (problems == null || problems.length == 0) {
			return false;
		}
		
		for (final IProblem problem : problems) {
			if (problem.isError()) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Creates the compilation unit for the provided resource.
	 * Detected changes in the resource are only reported in the log.
	 * 
	 * @param resource is an Eclipse resource representing a Java file
	 * @return a compilation unit, to be used for the Eclipse JDT computations
	 */
	protected CompilationUnit getCompilationUnit(final org.eclipse.core.resources.IResource resource, final IProgressMonitor monitor) {
		boolean makeWorkingCopy = false;
		// The cast expects a Java source file in a Java project.
		final ICompilationUnit icu = (ICompilationUnit) JavaCore.create(resource);
		
		try {
			// A changed or unsaved resource is only logged; the parse below still reads the
			// compilation unit as it is.
			if (icu.hasResourceChanged()) {
				if (icu.hasUnsavedChanges()) {
					logger.warn(new StringBuilder("Found unsaved changed in compilation unit for resource: ").append(resource).toString());
				} else if (logger.isTraceEnabled()) {
					logger.trace("Resource changes detected, discarding working copy");
				}
			}
		} catch (JavaModelException e) {
			logger.warn(new StringBuilder("Failed to revert changed for compilation unit on resource: ").append(resource).toString(), e);
		}
		
		// Analyze this compilation unit
		final ASTParser parser = ASTParser.newParser(AST.JLS3);
		// Binding resolution lets visitors resolve types across files, at the cost of a slower
		// parse.
		parser.setResolveBindings(true);
		parser.setSource(icu);
		final CompilationUnit cu = (CompilationUnit) parser.createAST(monitor);

		if (makeWorkingCopy) {
			try {
				icu.becomeWorkingCopy(monitor);
				makeWorkingCopy = false;
			} catch (JavaModelException e) {
				logger.warn(new StringBuilder("Failed to make working for compilation unit on resource: ").append(resource).toString(), e);
			}
		}
		
		// See if we failed to make working copy
		if (makeWorkingCopy) {
			try {
				if (logger.isTraceEnabled()) {
					logger.trace("Closing compilation unit since it failed to become a working copy");
				}
				icu.close();
			} catch (JavaModelException e) {
				logger.warn(new StringBuilder("Failed to close compilation unit on resource: ").append(resource).toString(), e);
			}
		}
		 
		return cu;
	}


	/**
	 * Returns null when the name has no mapping. The mapped object is cast to IAssociationType, so
	 * the mapping must name an association type.
	 */
	public IAssociationControl provideAssociation(String associationType,
			IComponent fromComponent, IComponent toComponent, com.lanrira.studio.core.model.IResource sourceResource) {
		final IMetamodelObject targetType = getTargetTypeFor(associationType, MetamodelObjectTypeEnum.AssociationType);
		if (targetType == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("Target type not found for: ").append(associationType).toString());
			}
			return null;
		} else {
			return ((IAssociationType) targetType).provideAssociation(fromComponent, toComponent, sourceResource);
		}
	}
	
	
	/**
	 * Returns the Lanrira object that can be used to represent the element provided as a parameter.
	 * @param typeName is the native element name to be mapped
	 * @param metamodelObjectType is the kind of metamodel object to look up
	 * @return the metamodel object to be used for the current element, or null if a mapping could not be found.
	 */
	private IMetamodelObject getTargetTypeFor(final String typeName, final MetamodelObjectTypeEnum metamodelObjectType) {
		assert typeName != null;
		
		// Served from the cache under the lock; a miss is resolved under the same lock below.
		IMetamodelObject result;
		final boolean cached;
		synchronized (this) {
			result = nativeTargetTypes.get(typeName);
			cached = result != null || nativeTargetTypes.containsKey(typeName);
		}
		
		if (cached) {
			return result;
		} else {
			
			// Cache miss: resolve the mapping under the lock
			synchronized (this) {
				
				// First, try direct mapping
				result = mapTargetDirect(typeName, metamodelObjectType);
				// Direct mappings win over wildcard mappings.
				if (result != null) { return result; }
				
				// Now, let's go with the wildcard mapping
				result = mapTargetWildcard(typeName, metamodelObjectType);
				if (result != null) { return result; }
				
				
				// We have to conclude this is null
				return mapTargetNull(typeName);
			}
		}
	}
	
	
	/**
	 * Caches a null mapping for the type, so later lookups return null without searching again.
	 * @param typeName is the type mapped to null
	 * @return null always
	 */
	private IMetamodelObject mapTargetNull(final String typeName) {
		nativeTargetTypes.put(typeName, null);
		return null;
	}
	
	
	
	
	private IMetamodelObject mapTargetWildcard(final String typeName, final MetamodelObjectTypeEnum metamodelObjectType) {
		IMetamodelObject result = null;
		
		final Set<Map.Entry<String, String>> entries = targetTypesWildcards.entrySet();
		final int typeNameLen = typeName.length();
		for (final Map.Entry<String, String> entry : entries) {
			// Example: a stored "jdt." mapped to "nw." turns "jdt.call" into "nw.call". When
			// several prefixes match, HashMap order decides which one is tried first, and the
			// first that resolves wins.
			if (typeName.startsWith(entry.getKey())) {
				// String.valueOf turns a null value into the text "null" instead of throwing.
				final String matchingType = new StringBuilder(String.valueOf(entry.getValue())).append(typeName.substring(entry.getKey().length(), typeNameLen)).toString();
				result = metamodelRepository.getObject(metamodelObjectType, matchingType);
				if (result != null) {
					return result;
				}
			}
		}
		
		return null;
	}
	

	private IMetamodelObject mapTargetDirect(final String typeName, final MetamodelObjectTypeEnum metamodelObjectType) {
		
		IMetamodelObject result = null;
		
		final String resultString = targetTypes.get(typeName);
		if (resultString == null) {
			return null;
		} else {
			result = metamodelRepository.getObject(metamodelObjectType, resultString);
			if (result == null) {
				return null;
			} else {
				// Cached only after the repository resolves the name. If there is no mapping, or
				// the lookup fails, the caller moves on to the wildcard mappings.
				nativeTargetTypes.put(typeName, result);
				return result;
			}
		}
	}
	
	
	
	/**
	 * Adds a mapping for type and component name.
	 * Element names ending with {@link #WILDCARD_SUFFIX} are mapped by prefix.
	 * @param fromElement is the native element name to be mapped
	 * @param toType is the type name to be associated with this element
	 */
	public void addTypeMapping(final String fromElement, final String toType) {
		// The last character is dropped from both sides, e.g. "foo*" to "bar*" stores prefix "foo"
		// mapped to "bar".
		if (fromElement.endsWith(WILDCARD_SUFFIX)) {
			// A mapping added after a name was cached does not change that name's cached result.
			targetTypesWildcards.put(trimSuffix(fromElement), trimSuffix(toType));
		} else {
			targetTypes.put(fromElement, toType);
		}
	}


	private String trimSuffix(final String originalString) {
		return originalString.substring(0, originalString.length() - WILDCARD_SUFFIX.length());
	}

	
	
	public IComponentControl provideOwnedComponent(String componentType,
			String fullName, com.lanrira.studio.core.model.IResource sourceResource) {
		// Returns null when the name has no mapping. The mapped object is cast to IComponentType,
		// as in every provide method below.
		IMetamodelObject targetType = getTargetTypeFor(componentType, MetamodelObjectTypeEnum.ComponentType);
		if (targetType == null) {
			return null;
		} else {
			return ((IComponentType) targetType).provideOwnedComponent(fullName, sourceResource);
		}
	}

	
	
	public IComponentControl provideOwnedComponent(final String componentType, String shortName,
			String path, com.lanrira.studio.core.model.IResource sourceResource) {
		IMetamodelObject targetType = getTargetTypeFor(componentType, MetamodelObjectTypeEnum.ComponentType);
		if (targetType == null) {
			return null;
		} else {
			return ((IComponentType) targetType).provideOwnedComponent(shortName, path, sourceResource);
		}
	}

	
	
	public IComponent provideRelatedComponent(final String componentType, final String fullName) {
		IMetamodelObject targetType = getTargetTypeFor(componentType, MetamodelObjectTypeEnum.ComponentType);
		if (targetType == null) {
			return null;
		} else {
			return ((IComponentType) targetType).provideRelatedComponent(fullName);
		}
	}


	public IComponent provideRelatedComponent(String componentType, String shortName,
			String path) {
		IMetamodelObject targetType = getTargetTypeFor(componentType, MetamodelObjectTypeEnum.ComponentType);
		if (targetType == null) {
			return null;
		} else {
			return ((IComponentType) targetType).provideRelatedComponent(shortName, path);
		}
	}


	public boolean postCleanup() {
		return false;
	}

}
