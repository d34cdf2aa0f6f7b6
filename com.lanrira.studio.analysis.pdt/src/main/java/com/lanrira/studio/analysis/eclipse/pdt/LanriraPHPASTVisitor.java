/*
 * Walks a PHP syntax tree and gives subclasses the shared tools for turning nodes into model
 * components and associations. A caller sets the component provider and calls initialize to load
 * and follow the comment-analysis preference. It then wraps each walk in startVisit and endVisit,
 * and finally calls destroy. During a walk, subclasses push and pop scopes with startScope and
 * endScope, and those stacks decide the current scope kind, the scoping component and the type
 * being visited. Type-inference contexts for the file or the innermost scope are built on demand
 * by re-walking the module with a range-matching finder, and cached until the scope's top
 * component changes.
 */
package com.lanrira.studio.analysis.eclipse.pdt;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.ILocatableModelObjectControl;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.tools.Activator;

import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.core.ISourceModule;
import org.eclipse.dltk.ti.IContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.php.internal.core.compiler.ast.visitor.PHPASTVisitor;

public class LanriraPHPASTVisitor extends PHPASTVisitor {

	protected final Log logger = LogFactory.getLog(getClass());

	// String constants
	protected static final String DOUBLE_QUOTE = "\"";
	protected static final String SINGLE_QUOTE = "'";
	protected static final String HTML_DOUBLE_QUOTE = "&quot;";
	protected static final String HTML_SINGLE_QUOTE = "&apos;";
	protected static final char   PATH_PROPER_CHAR = '/';
	protected static String  PATH_PROPER_STRING = String.valueOf(PATH_PROPER_CHAR);
	protected static final char   PATH_WINDOWS_CHAR = '\\';
	/**
	 * Backslash is the PHP namespace separator, used below as the root path and as the prefix of
	 * member paths.
	 */
	protected static String  PATH_WINDOWS_STRING = String.valueOf(PATH_WINDOWS_CHAR);
	/**
	 * Holds both plain and HTML-escaped quote marks, double before single in each pair.
	 */
	protected static final String[] ALL_QUOTES = new String[] { DOUBLE_QUOTE, SINGLE_QUOTE, HTML_DOUBLE_QUOTE, HTML_SINGLE_QUOTE };
	
    // Enviroment
	protected IPdtComponentProvider componentProvider = null; // to be initialized by client before visiting
    
    // options
    protected boolean analyzeComments = true;
	// listener to follow configuration changes
	private IPropertyChangeListener analyzeCommentsPropertyListener = null;
	/**
	 * Non-null only between startVisit and endVisit; the module visit methods stop the walk when
	 * it is null.
	 */
	protected VisitorContext context = null; // to be initialized in startVisit

	// scoping
	private final Stack<IComponent> componentsStack = new Stack<IComponent>();
	private final Stack<ASTNode> nodesStack = new Stack<ASTNode>();
	protected IPdtComponentProvider.Scope currentScope = null; // to be set on reset and stack operations
	/**
	 * After resetScope this is null until updateScope runs; when the top component maps to no
	 * scope kind, it keeps the component of the nearest enclosing scope.
	 */
	protected IComponent scopingComponent = null; // component that we are scoping to, to be set with the type
	
	/**
	 * Set when a scope of kind Type starts and cleared only on returning to Global, so it stays
	 * set inside that type's methods.
	 */
	protected IComponent currentTypeComponent = null;
	
	// context building
	private ModuleDeclaration currentModuleDeclaration = null;
	/**
	 * Caches for getCurrentContext: the file context is built once per walk, and the block context
	 * is reused while its recorded component is still on top of the stack.
	 */
	protected IContext currentFileContext = null;
	protected IContext currentBlockContext = null;
	protected IComponent currentBlockContextComponent = null;

	public void setComponentProvider(IPdtComponentProvider componentProvider) {
		this.componentProvider = componentProvider;
	}
	
	public void initialize() {
		// Reading first also registers the default of true, so a store without the key yields
		// true.
		final IPreferenceStore preferenceStore = readAnalyzeComments();
		// initialize is meant to run once per instance; a second call trips this when assertions
		// are on.
		assert analyzeCommentsPropertyListener == null;
		analyzeCommentsPropertyListener = new IPropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Only this key triggers a re-read; other preference changes are ignored.
				if ("com.lanrira.studio.tools.pdt.analysis.comments".equals(event.getProperty())) {
					readAnalyzeComments();
				}
			}
		};

		preferenceStore.addPropertyChangeListener(analyzeCommentsPropertyListener);
		
	}

	private IPreferenceStore readAnalyzeComments() {
		final Activator activator = Activator.getDefault();
		final IPreferenceStore preferenceStore = activator.getPreferenceStore();
		preferenceStore.setDefault("com.lanrira.studio.tools.pdt.analysis.comments", true);
		analyzeComments = preferenceStore.getBoolean("com.lanrira.studio.tools.pdt.analysis.comments");
		return preferenceStore;
	}
	
	public void destroy() {
		// Any error while unregistering, including a missing activator, is only traced, so nothing
		// escapes destroy.
		try {
			if (analyzeCommentsPropertyListener != null) {
				final Activator activator = Activator.getDefault();
				if (activator != null) {
					final IPreferenceStore preferenceStore = activator.getPreferenceStore();
					if (preferenceStore != null) {
						preferenceStore.removePropertyChangeListener(analyzeCommentsPropertyListener);
					}
				}
			}
		}
		catch (final Throwable t) {
			logger.trace("Failed to remove listner", t);
		}
	}

	void startVisit(VisitorContext context) {
		this.context = context;
		// Clears stacks and context caches left by an earlier walk; the scope becomes Global with
		// no scoping component yet.
		resetScope();		
	}

	void endVisit() {
		this.context = null;
		// A balanced walk must have ended every scope it started.
		assert currentScope == IPdtComponentProvider.Scope.Global;
		assert componentsStack.isEmpty();
	}

	@Override
	public boolean visitGeneral(ASTNode node) throws Exception {
		// Touches the progress monitor for every node without adding work, then keeps the default
		// traversal.
		context.getProgressMonitor().worked(0);
		return super.visitGeneral(node);
	}
	
	@Override
	public boolean visit(ModuleDeclaration moduleDeclaration) throws Exception {
		boolean result = true;
		
		// Recorded before the context check because buildContextForNode later re-walks this
		// module.
		currentModuleDeclaration = moduleDeclaration;

		if (context != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Begining visit to module in resource " + context.getResourceFullName());
			}
		} else {
			logger.error("Visit with no context, aborting, module: " + moduleDeclaration);
			// Returning false keeps the traversal out of the module's children.
			result = false;
		}
		
		return result ;
	}
	
	@Override
	public boolean endvisit(ModuleDeclaration moduleDeclaration) throws Exception {
		boolean result = true;
		
		if (context != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("Finished visit to module in resource " + context.getResourceFullName());
			}
		} else {
			result = false;
		}
		
		return result ;
	}
    
	protected IComponent getCurrentFile() {
		assert context != null;
		return context.getFileComponent();
	}

	protected IComponentControl createComponent(IPdtComponentProvider.ComponentType componentType, String fullName, ASTNode node) {
		assert context != null && context.getResource() != null;
		// The provider receives only the start offset; the full range and line number are then
		// written by updateSourceLocation.
		final IComponentControl result = componentProvider.provideOwnedComponent(componentType, fullName, context.getResource(), node.sourceStart());
		updateSourceLocation(result, node);
		return result;
	}
	
	/**
	 * Same as the full-name variant but takes a short name and a separate path.
	 */
	protected IComponentControl createComponent(IPdtComponentProvider.ComponentType componentType, String shortName, String path, ASTNode node) {
		assert context != null && context.getResource() != null;
		final IComponentControl result = componentProvider.provideOwnedComponent(componentType, shortName, path, context.getResource(), node.sourceStart());
		updateSourceLocation(result, node);
		return result;
	}
	
	/**
	 * Copies the node's start and end offsets onto the object, plus a line number when the context
	 * has a line tracker; null object or node does nothing.
	 */
	private void updateSourceLocation(ILocatableModelObjectControl modelObject, ASTNode node) {
		if (modelObject != null && node != null) {
			final int startPosition = node.sourceStart(); 
			final int endPosition = node.sourceEnd();
			modelObject.setSourceStartPosition(startPosition);
			modelObject.setSourceEndPosition(endPosition);
			
			// The tracker's line is stored plus one; a tracker line of 4 is recorded as 5. Only
			// results of 0 or more are stored.
			if (context.hasLineTracker()) {
				final int lineNumber = context.getLineTracker().getLineNumberOfOffset(startPosition);
				if (lineNumber >= 0) {
					setPropertyValue(modelObject, IPdtComponentProvider.Property.LineNumer, lineNumber + 1);
				}
			}
		}
	}

	/**
	 * Stores the value's full name, not the enum itself, under the property's full name.
	 */
	protected void setPropertyValue(IModelObjectControl modelObject, IPdtComponentProvider.Property property, IPdtComponentProvider.PropertyValue property2) {
		modelObject.setProperty(property.getFullName(), property2.getFullName());
	}
	
	protected void setPropertyValue(IModelObjectControl modelObject, IPdtComponentProvider.Property property, boolean newValue) {
		modelObject.setProperty(property.getFullName(), newValue);
	}
	
	protected void setPropertyValue(IModelObjectControl modelObject, IPdtComponentProvider.Property property, int newValue) {
		modelObject.setProperty(property.getFullName(), newValue);
	}
	
	protected void setPropertyValue(IModelObjectControl modelObject, IPdtComponentProvider.Property property, String newValue) {
		modelObject.setProperty(property.getFullName(), newValue);
	}
	
	protected IAssociationControl createAssociation(IPdtComponentProvider.AssociationType associationType, IComponent fromComponent, IComponent toComponent, ASTNode node) {
		assert context != null && context.getResource() != null;
		final IAssociationControl result = componentProvider.provideAssociation(associationType, fromComponent, toComponent, context.getResource());
		// Without a node the association gets no source location and its source resource is set to
		// null.
		if (node != null) {
			updateSourceLocation(result, node);
		} else {
			result.setSourceResource(null);
		}
		// Associations to components with Virtual declaration status keep a snapshot of the
		// context's search path taken at this point.
		if(toComponent.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual) {
			result.setSearchPath(context.createSearchPathSnapshot());
		}
		return result;
	}

	protected void traverseNode(ASTNode node) throws Exception {
		if (node != null) {
			// Null children are skipped, so callers can pass optional parts of a node directly.
			node.traverse(this);
		}
	}
	
	/**
	 * For display name Foo this returns \Foo::, the prefix under which its members are named.
	 */
	protected String getMemberPathForComponent(IComponent component) {
		return PATH_WINDOWS_STRING + component.getDisplayName() + "::";
	}

	/**
	 * Reverses the member prefix: a display path of \Foo:: becomes \Foo, and a path without a
	 * trailing :: is returned unchanged.
	 */
	protected String getTypeFullNameFromMember(IComponent component) {
		String result = component.getDisplayPath();
		result = StringUtils.removeEnd(result, "::");
		return result;
	}
	
	/**
	 * $count becomes count; names without a leading $, and null, are returned as given.
	 */
	protected String fixVariableName(String name) {
		String result = name;
		if (name != null) {
			if(name.startsWith("$")) {
				result = name.substring("$".length());
			}
		}
		return result;
	}
	
	private void resetScope() {
		componentsStack.clear();
		nodesStack.clear();
		currentScope = IPdtComponentProvider.Scope.Global;
		scopingComponent = null;
		currentTypeComponent = null;
		// context
		currentModuleDeclaration = null;
		currentFileContext = null;
		currentBlockContext = null;
		currentBlockContextComponent = null;
	}

	/**
	 * The component is pushed even if its type maps to no scope kind, in which case updateScope
	 * keeps the previous scope; endScope must still be called with this same node.
	 */
	protected void startScope(ASTNode node, IComponent scopeComponent) {
		componentsStack.push(scopeComponent);
		nodesStack.push(node);
		updateScope();
		if(currentScope == IPdtComponentProvider.Scope.Type) {
			currentTypeComponent = scopingComponent;
		}
	}

	protected void endScope(ASTNode node) {

		// Only a node matching the top of the stack pops, so ending a node that never started a
		// scope leaves the stacks untouched.
		if (!nodesStack.isEmpty() && nodesStack.peek() == node) {
			nodesStack.pop();
			assert !componentsStack.isEmpty();
			componentsStack.pop();
			updateScope();
		}
		// Checked on every call, so currentTypeComponent clears as soon as the last scope closes.
		if(currentScope == IPdtComponentProvider.Scope.Global) {
			currentTypeComponent = null;
		}
	}

	private void updateScope() {
		if (componentsStack.isEmpty()) {
			currentScope = IPdtComponentProvider.Scope.Global;
			// Also replaces the null left by resetScope with the file component; this needs a live
			// context.
			scopingComponent = getCurrentFile();
		} else {
			final IComponent currentComponent = componentsStack.peek();
			final IComponentType topScopeType = (IComponentType) currentComponent.getType();
			// A null result means the top component does not open a scope of its own.
			final IPdtComponentProvider.Scope newScope = IPdtComponentProvider.Scope.findScopeForType(topScopeType);
			if (newScope != null) {
				currentScope = newScope;
				scopingComponent = currentComponent;
			}
		}
	}
	
	/**
	 * Only function and method bodies count as invoking blocks; Global and Type give null.
	 */
	protected IComponent getInvokingBlock() {
		IComponent result = null;
		switch (currentScope) {
		case Function:
		case TypeMethod:
			result = scopingComponent;
			break;
		default:
			break;
		}
		
		return result;
	}

	/**
	 * Inside a type, members are named under its prefix, for example \Foo::; every other scope
	 * uses the root \.
	 */
	protected String getScopingPath() {
		String result = null;
		
		switch (currentScope) {
		case Type:
			result = getMemberPathForComponent(scopingComponent);
			break;
		default:
			result = PATH_WINDOWS_STRING;
			break;
		}
		
		return result;
	}
	
	/**
	 * Global uses the whole-file context; any other scope uses the context around the node that
	 * opened the innermost scope.
	 */
	protected IContext getCurrentContext() {
		IContext result = null;
		
		switch (currentScope) {
		case Global:
			result = getCurrentFileContext();
			break;
		default:
			result = getCurrentBlockContext();
			break;
		}
		
		return result;
	}

	
	private IContext getCurrentFileContext() {
		if (currentFileContext == null) {
			// build it
			currentFileContext = buildContextForNode(currentModuleDeclaration);
		}
		
		return currentFileContext;
	}
	
	private IContext getCurrentBlockContext() {
		assert !componentsStack.isEmpty();
		assert !nodesStack.isEmpty();
		final IComponent topComponent = componentsStack.peek(); 
		// Compared by identity, so leaving a nested scope and returning to its parent rebuilds the
		// parent's context.
		if (currentBlockContext == null || currentBlockContextComponent != topComponent) {
			// build it
			currentBlockContext = buildContextForNode(nodesStack.peek());
			currentBlockContextComponent = topComponent;
		}
		
		return currentBlockContext;
	}

	/**
	 * Returns null when no module was recorded, the finder throws, or no enclosing context is
	 * found; each case is logged.
	 */
	private IContext buildContextForNode(ASTNode node) {
		IContext result = null;
		
		assert context != null;
		if (currentModuleDeclaration == null) {
			logger.warn("Cannot get context, no module declaration");
		} else {
			try {
				final ContextFinder contextFinder = new ContextFinder(node, context.getSourceModule());
				currentModuleDeclaration.traverse(contextFinder);
				result = contextFinder.getContext();
			} catch (final Throwable t) {
				logger.warn("Failed to find context for node: " + node, t);
			}
			
			if (result == null) {
				logger.warn("Failed to find context for node: " + node);
			}
		}
		
		return result;
	}
	
	/**
	 * Walks the module and reports the context that was current at the innermost node enclosing
	 * the target node's source range.
	 */
	private class ContextFinder extends org.eclipse.php.internal.core.typeinference.context.ContextFinder {

		private IContext context;
		private final int start;
		private final int end;
		private boolean found = false;
		
		public ContextFinder(ASTNode node, ISourceModule sourceModule) {
			super(sourceModule);
			start = node.sourceStart();
			end = node.sourceEnd();
		}
		
		@Override
		public IContext getContext() {
			// Null until an enclosing node has been visited while the context stack was non-empty.
			return found ? context : null;
		}
		
		public boolean visitGeneral(ASTNode node) throws Exception {
			boolean result = true;
			
			// For a target range 100 to 200, a node spanning 250 to 400 fails this overlap test
			// and its subtree is skipped, while one spanning 50 to 300 overlaps and encloses it.
			if (node.sourceStart() <= end && node.sourceEnd() >= start) {
				// Deeper enclosing nodes are visited later and overwrite the stored context, so
				// the innermost one wins.
				if (node.sourceStart() <= start && node.sourceEnd() >= end) {
					// found it
					if (!contextStack.isEmpty()) {
						context = contextStack.peek();
						found = true;
					}
				}
			} else {
				result = false;
			}

			return result;
		}
	}
	
}
