/*
 * Holds the state that visitors share while analysing one resource's PHP source module. This state
 * is the module, its line tracker, a binding utility, the file component, declarations indexed
 * both by AST node and by a path-plus-name key, and a record of the files the module uses.
 * setSourceModule must run before addUsedFileComponent, addUsedFileComponentAt, startPass or
 * createSearchPathSnapshot, because it creates the tracking search path.
 * initBindingUtilityForModule reads the module stored there. Used files are remembered by start
 * offset, so that after startPass empties the current set, a later pass can restore them by offset
 * before a snapshot is taken.
 */
package com.lanrira.studio.analysis.eclipse.pdt;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.ISearchPath;
import com.lanrira.studio.core.model.impl.StaticSearchPath;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.core.ISourceModule;
import org.eclipse.dltk.core.builder.ISourceLineTracker;
import org.eclipse.dltk.utils.TextUtils;
import org.eclipse.php.internal.core.typeinference.BindingUtility;

public class VisitorContext {
	protected static final Log logger = LogFactory.getLog(VisitorContext.class);
	
	private final IResource resource;
	private final IProgressMonitor progressMonitor;
	private ISourceLineTracker lineTracker;
	private ISourceModule sourceModule;

	private TrackingSearchPath searchPath;
	private BindingUtility bindingUtility = null;
	/**
	 * Stays null until setFileComponent is called.
	 */
	private IComponent fileComponent = null;
	
	/**
	 * Identity map: lookups match the exact node object, not equal-looking nodes.
	 */
	private final Map<ASTNode, IComponent> declarationsByNodes = new IdentityHashMap<ASTNode, IComponent>();
	/**
	 * A null value means two or more declarations produced the same key, so the name is ambiguous.
	 */
	private final Map<String, IComponent> declarationsByName = new HashMap<String, IComponent>();
	
	public VisitorContext(IResource resource, IProgressMonitor monitor) {
		this.resource = resource;
		this.progressMonitor = monitor;
	}
	
	public void setSourceModule(ISourceModule sourceModule){
		this.sourceModule = sourceModule;
		this.lineTracker = initSourceLineTracker(sourceModule);
		// A new search path is created on every call, so any used files recorded earlier for
		// another module are discarded.
		searchPath = new TrackingSearchPath(resource);
	}
	
	private ISourceLineTracker initSourceLineTracker(ISourceModule module){
		ISourceLineTracker result = null;
		char[] source = (char[])null;
		try{
			// A null source, or any Throwable while reading it, leaves the tracker null;
			// hasLineTracker reports that case.
			source = module.getSourceAsCharArray();
			if(source!=null){
				result = TextUtils.createLineTracker(source);
			}
		}catch (Throwable t){
			logger.info("Failed to generate line source for module, resource: " + resource.getFullName(), t);
		}
		return result;
	}
	
	
	public void initBindingUtilityForModule(ModuleDeclaration moduleDeclaration) {
		// Only the first call builds the utility; later calls with another module declaration keep
		// the existing one.
		if (bindingUtility==null){
			this.bindingUtility = new BindingUtility(sourceModule, moduleDeclaration);
		}
	}

	/**
	 * Adds the specified file as a used file.
	 * @param node node whose start position identifies the usage
	 * @param fileComponent Component, which designates used resource.
	 */
	public void addUsedFileComponent(ASTNode node, IComponent fileComponent){
		
		// The recorded name is the source resource's full name when there is one, otherwise the
		// component's own full name.
		IResource sourceResource = fileComponent.getSourceResource();
		
		if (sourceResource == null){
			// No source resource: use the component's own full name
			this.searchPath.addUsedFile(node.sourceStart(), fileComponent.getFullName());
		}else{
			assert fileComponent.getFullName().equals(sourceResource.getFullName());
			this.searchPath.addUsedFile(node.sourceStart(), sourceResource.getFullName());
		}
	}
	
	/**
	 * Adds a file component that was added previously using {@link #addUsedFileComponent(ASTNode, IComponent)}
	 * for a different ASTNode that has the same start position
	 * @param node node whose start position identifies the usage
	 */
	public void addUsedFileComponentAt(ASTNode node){
		// Only offsets recorded earlier through addUsedFileComponent are restored; unknown offsets
		// are just traced.
		searchPath.reiterateUsedFileAt(node.sourceStart());
	}
	
	public void startPass() {
		// Empties the used-file set for the new pass but keeps the offset map, so
		// addUsedFileComponentAt can still restore entries.
		this.searchPath.startNextIteration();
	}

	public IResource getResource() {
		return resource;
	}

	/**
	 * Returns resource full name 
	 */
	public String getResourceFullName(){
		return resource.getFullName();
	}
	
	public boolean hasLineTracker() {
		if(this.lineTracker!=null){
			return true;
		}else{
			return false;
		}
	}

	public ISourceLineTracker getLineTracker() {
		return lineTracker;
	}

	public ISourceModule getSourceModule() {
		return sourceModule;
	}
	
	public BindingUtility getBindingUtility() {
		return bindingUtility;
	}

	public IComponent getFileComponent() {
		return fileComponent;
	}

	public void setFileComponent(IComponent fileComponent) {
		this.fileComponent = fileComponent;
	}
	
	public void addDeclaration(ASTNode node, IComponent component){
		this.declarationsByNodes.put(node, component);
		
		// Path and name are joined with no separator, e.g. path "a/" and name "B" give "a/B" for a
		// case-sensitive type; each part is lowercased as in findDeclaration otherwise.
		IComponentType componentType = component.getComponentType();
		String key = (componentType.isCaseSensitivePath()?component.getPath():component.getPath().toLowerCase())
				+ (componentType.isCaseSensitiveName()?component.getName():component.getName().toLowerCase());
		// Check for duplicates
		if (this.declarationsByName.containsKey(key)){
			// Duplicates are marked with a null entry
			this.declarationsByName.put(key, null);
		}else{
			// The first declaration for a key is stored; a second one turns the entry into the
			// null duplicate marker.
			this.declarationsByName.put(key, component);
		}
	}

	public IComponent getDeclaration(ASTNode node){
		return this.declarationsByNodes.get(node);
	}
		
	/**
	 * Builds the key the same way addDeclaration does, using the metamodel type. With a
	 * case-insensitive path and name, path "A/" and name "Foo" give "a/foo", which matches a
	 * declaration named "FOO". The result is null when no entry exists, when the key was declared
	 * twice, or when the stored component's type differs.
	 */
	public IComponent findDeclaration(String name, String path, IPdtComponentProvider.ComponentType type){
		IComponent result = null;

		IComponentType componentType = type.getMetamodelObject();
		
		String key = (componentType.isCaseSensitivePath()?path:path.toLowerCase()) 
				+ (componentType.isCaseSensitiveName()?name:name.toLowerCase());
		result = this.declarationsByName.get(key);
		
		// Make sure that component type also matches
		if (result!=null && result.getComponentType()!=componentType){
			result = null;
		}
		
		return result;
	}

	
	public ISearchPath createSearchPathSnapshot(){
		ISearchPath result = this.searchPath.createSnapshot();
		return result;
	}


	/**
	 * extraResources is the deduplicated set of files used in the current pass. extraResourcesMap
	 * links each start offset to a file name across all passes, and a later add at the same offset
	 * replaces the earlier name.
	 */
	protected static class TrackingSearchPath {
		private final String mainResource;
		private final Collection<String> extraResources;
		private final HashMap<Integer, String> extraResourcesMap;
		
		protected TrackingSearchPath(IResource mainResource) {
			this.mainResource = mainResource.getFullName();
			this.extraResourcesMap = new HashMap<Integer, String>();
			this.extraResources = new HashSet<String>();
		}	
		
		protected void addUsedFile(int startPosition, String name){
			extraResources.add(name);
			extraResourcesMap.put(startPosition, name);
		}
		
		protected void reiterateUsedFileAt(int startPosition){
			String foundResource = extraResourcesMap.get(startPosition);
			if (foundResource!=null){
				extraResources.add(foundResource);
			}else{
				if (logger.isTraceEnabled()){
					logger.trace("Skipped unfamiliar resource at position: " + startPosition);
				}
			}
		}

		protected void startNextIteration() {
			extraResources.clear();
		}
		
		protected ISearchPath createSnapshot(){
			// The snapshot combines the main resource name with the files used in the current
			// pass.
			ISearchPath result = new StaticSearchPath(mainResource, extraResources);
			return result;
		}
	}

	public IProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}

}
