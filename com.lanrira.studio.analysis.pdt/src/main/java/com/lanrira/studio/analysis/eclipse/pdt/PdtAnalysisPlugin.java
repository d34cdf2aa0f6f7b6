/*
 * Analyzes one PHP resource by resolving its parsed PHP module and running two visitors over it in
 * order: declarations first, then associations. prepareToAnalyze creates the shared visitor
 * context for a resource. analyzeResource parses the file and hands it to doVisit, then drops the
 * context, so each analyzeResource call needs its own preceding prepareToAnalyze. Each visitor
 * pass is wrapped in startVisit and endVisit on that context.
 */
package com.lanrira.studio.analysis.eclipse.pdt;

import com.lanrira.studio.analysis.eclipse.GenericEclipseResourceAnalyzer;
import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.core.metamodel.IResourceAnalysisPlugin;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.IResourceControl;
import com.lanrira.studio.tools.Activator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.core.DLTKCore;
import org.eclipse.dltk.core.IModelElement;
import org.eclipse.dltk.core.ISourceModule;
import org.eclipse.dltk.core.SourceParserUtil;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPModuleDeclaration;

public class PdtAnalysisPlugin extends GenericEclipseResourceAnalyzer implements IResourceAnalysisPlugin {

	/**
	 * Shown at most once per instance, on the first missing-class error raised while traversing.
	 */
	private static final String PDT_LOAD_FAILURE_MESSAGE = "lanriRa failed to analyze your code because the PDT plugin is not installed properly. " +
			"It is recommended that you try reinstalling Eclipse or contact support@helpdesk.example for further assitance.";

	private final transient Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Both visitors must be set before analysis; doOneVisit uses them without a null check.
	 */
	private LanriraPHPASTVisitor declarationsVisitor = null;
	private LanriraPHPASTVisitor associationsVisitor = null;
	private final Set<String> visitedResources = new HashSet<String>();
	
	private boolean failedToLoadShown = false;
	
	/**
	 * Created per resource in prepareToAnalyze and cleared at the end of analyzeResource.
	 */
	private VisitorContext currentContext = null;
	
	public void setDeclarationsVisitor(LanriraPHPASTVisitor declarationsVisitor) {
		this.declarationsVisitor = declarationsVisitor;
	}
	
	public void setAssociationsVisitor(LanriraPHPASTVisitor associationsVisitor) {
		this.associationsVisitor = associationsVisitor;
	}

	
	@Override
	public void prepareToAnalyze(IResource lanriraResource, org.eclipse.core.resources.IResource eclipseResource, List<IComponent> declaredComponents, List<IAssociation> declaredAssociations, IEclipseResourceAnalyzer.AnalysisType analysisType, IProgressMonitor monitor) {
		super.prepareToAnalyze(lanriraResource, eclipseResource, declaredComponents, declaredAssociations, analysisType, monitor);

		// The context is bound to this resource, and doVisit rejects any other resource object.
		currentContext = new VisitorContext(lanriraResource, monitor);
	}
	
	@Override
	public void analyzeResource(IResourceControl resource, org.eclipse.core.resources.IResource eclipseResource, IEclipseResourceAnalyzer.AnalysisType analysisType, IProgressMonitor monitor) {
		
		PHPModuleDeclaration module = null;
		ISourceModule sourceModule = null;
		try {
			final IModelElement modelElement = DLTKCore.create(eclipseResource);
			if (modelElement instanceof ISourceModule) {
				sourceModule = (ISourceModule) modelElement;
				// Files with unsaved editor changes are skipped, so analysis reflects only saved
				// content.
				if (sourceModule.hasUnsavedChanges()) {
					logger.info("Skipping module with unsaved changes: " + resource);
				} else {
					final ModuleDeclaration moduleDeclaration = SourceParserUtil.getModuleDeclaration(sourceModule);
					if (moduleDeclaration instanceof PHPModuleDeclaration) {
						module = (PHPModuleDeclaration) moduleDeclaration;
					} else {
						logger.info("Module not a PHP Module for resource: " + eclipseResource);
					}
				}
			} else {
				logger.warn("Not a source module, found modelElement: " + modelElement);
			}
		}
		catch (final Throwable t) {
			logger.warn("Failed to get module for resource: " + eclipseResource, t);
		}
		
		if (module != null) {
			// Files whose parse reported errors are not visited.
			if (module.hasErrors()) {
				if (logger.isTraceEnabled()) {
					logger.trace("Skipping resource due to compilation errors: " + resource.getFullName());
				}
			}
			else {
				doVisit(resource, module, sourceModule, eclipseResource);
			}
		}
		// Cleared on every path, including skipped files.
		currentContext = null;
	}
	
	private boolean doVisit(IResource resource, PHPModuleDeclaration module, ISourceModule sourceModule, org.eclipse.core.resources.IResource eclipseResource) {
		boolean result = false;
		
		if (currentContext == null) {
			logger.warn("No context for resource, aborting analysis, resource: " + resource.getDisplayFullName());
		} else if (currentContext.getResource() != resource) {
			logger.warn("Context resource mismatch, aborting analysis, resource: " + resource.getDisplayFullName());
		} else {
			currentContext.setSourceModule(sourceModule);
			
			// declarations first
			boolean passed = doOneVisit(declarationsVisitor, module, currentContext);
			// The association pass runs only after a successful declarations pass, and the method
			// returns true only when both succeed.
			if (passed) {
				// associations now
				passed = doOneVisit(associationsVisitor, module, currentContext);
				if (passed) {
					result = passed;
				}
			}
		} 
		
		return result;
	}
	
	private boolean doOneVisit(LanriraPHPASTVisitor visitor, PHPModuleDeclaration module, VisitorContext context) {
		boolean result = false;
		// endVisit also runs after each caught failure, so the visitor's context is released
		// either way.
		visitor.startVisit(context);

		try {
			module.traverse(visitor);
			result = true;
		} catch (final UnsupportedFeatureException ufe) {
			logger.info("Skipping unsuppoted feature: " + ufe.getFeautre());
		} catch (final Exception e) {
			logger.warn("Failed to traverse module: " + module, e);
		} catch (final NoClassDefFoundError e) {
			logger.error("PDT Failed to load", e);
			if (!failedToLoadShown) {
				failedToLoadShown = true;
				
				Activator.getDefault().showErrorMessage(PDT_LOAD_FAILURE_MESSAGE);
			}
		}
		
		visitor.endVisit();
		
		return result;
	}
	
	@Override
	public boolean postCleanup() {
		visitedResources.clear();
		
		// Only clears the per-run set and always returns false.
		return false;
	}
}
