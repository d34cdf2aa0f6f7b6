package com.lanrira.studio.analysis.eclipse;

import com.lanrira.studio.core.metamodel.IResourceAnalysisPlugin;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.IResourceControl;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This interface is extended by any instance that wishes to customize the process of analyzing a resource.
 * Customizations may include: prepareToAnalyze() and following-up with analyzeResource() API for the required
 * resource.
 */
public interface IEclipseResourceAnalysisPlugin extends IResourceAnalysisPlugin {

    /**
     * Used to notify of the intention to analyze a resource.
     * 
     * @param lanriRaResource lanriRa related representation of the resource (or relevant container).
     * @param eclipseResource Eclipse reference to the resource for which the IEclipseResourceAnalysisPlugin intends to analyze.
     * @param declaredElements List of component declarations that are held by the specified resource. 
     * @param declaredAssociations List of association declarations that are held by the specified resource.
     * @param analysisType Type of analysis that this instance is to provide.
     * @param progressMonitor Progress monitor that manages the analysis transaction.
     */
    public void prepareToAnalyze(IResource lanriRaResource, org.eclipse.core.resources.IResource eclipseResource, List<IComponent> declaredElements,
        List<IAssociation> declaredAssociations, IEclipseResourceAnalyzer.AnalysisType analysisType, IProgressMonitor progressMonitor);
    
    /**
     * Analyzes the specified resource.
     * 
     * @param lanriraResource Resource to be analyzed.
     * @param eclipseResource Eclipse reference to the resource for which analysis is to be performed.
     * @param analysisType Type of analysis to be performed.
     * @param progressMonitor Progress monitor that manages the analysis transaction.
     */
    public void analyzeResource(IResourceControl lanriraResource, org.eclipse.core.resources.IResource eclipseResource, IEclipseResourceAnalyzer.AnalysisType analysisType, IProgressMonitor progressMonitor);

    /**
     * Checks whether this plug-in has something to do during the post-analysis clean-up period.
     * 
     * @return True is this plug-in needs clean-up operations, false otherwise.
     */
    public boolean postCleanup();

}
