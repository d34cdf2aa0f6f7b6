/*
 * Abstract base for Eclipse resource analysis plug-ins that extends GenericMetamodelObjectPlugin
 * and gives prepareToAnalyze an empty body, so a subclass that needs no preparation step leaves it
 * alone; analyzeResource and postCleanup have no body here, so every concrete subclass must supply
 * them.
 */
package com.lanrira.studio.analysis.eclipse;

import com.lanrira.studio.core.metamodel.impl.GenericMetamodelObjectPlugin;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IResource;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class is the base implementation of the IEclipseResourceAnalysisPlugin plug-in for analyzing
 * Eclipse resources.
 */
public abstract class GenericEclipseResourceAnalyzer extends GenericMetamodelObjectPlugin implements IEclipseResourceAnalysisPlugin {

    /**
     * (non-Javadoc)
     * @see com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalysisPlugin#prepareToAnalyze(com.lanrira.studio.core.model.IResource, org.eclipse.core.resources.IResource, java.util.List, java.util.List, com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer.AnalysisType, org.eclipse.core.runtime.IProgressMonitor)
     */
    public void prepareToAnalyze(IResource lanriraResource, org.eclipse.core.resources.IResource eclipseResource, List<IComponent> declaredComponents, List<IAssociation> declaredAssociations, IEclipseResourceAnalyzer.AnalysisType analysisType, IProgressMonitor monitor) {
    }

    /**
     * Defaults to a single analysis pass; a subclass that needs a second pass overrides this to
     * return true.
     */
    public boolean requiresTwoPassAnalysis() {
        return false;
    }
}
