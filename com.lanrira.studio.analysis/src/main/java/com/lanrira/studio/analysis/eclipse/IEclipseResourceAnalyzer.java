/*
 * Contract for the component that drives analysis of Eclipse resources and projects, with
 * AnalysisType naming the kind of pass to run. Each AnalysisType constant maps to the model's
 * UpdateTypeEnum through its own getUpdateType body, except Refresh, which has no direct update
 * type.
 */
package com.lanrira.studio.analysis.eclipse;

import com.lanrira.studio.core.model.UpdateTypeEnum;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IEclipseResourceAnalyzer {
    
    public enum AnalysisType {
    
        /**
         * Analysis that deals with declarations (components).
         */
        Declarations {
            public UpdateTypeEnum getUpdateType() {
                return UpdateTypeEnum.AnalyzeDeclarations;
            }
        },
    
        /**
         * Analysis that deals with associations (references).
         */
        Associations {
            public UpdateTypeEnum getUpdateType() {
                return UpdateTypeEnum.AnalyzeAssociations;
            }
        },
    
        /**
         * Analysis that deals with refreshing.
         */
        Refresh {
            // Refresh throws rather than returning a value, so callers must rule out Refresh
            // before asking for an update type.
            public UpdateTypeEnum getUpdateType() {
                throw new UnsupportedOperationException("AnalysisType refresh is not a direct update"); 
            }
        };
        
        /**
         * Abstract so that every constant must supply its own body; a new constant without one
         * does not compile.
         */
        abstract public UpdateTypeEnum getUpdateType();
    }

    public void initiateAnalysis(IProgressMonitor progressMonitor, int resourcesCount);
    
    public void finalizeAnalysis();
    
    public void processResource(IResource eclipseResource, AnalysisType analysisType, int pendingResourceCount);

    public void removeResource(IResource eclipseResource);
    
    public void removeProject(IProgressMonitor progressMonitor, IProject eclipseProject);
    
    public void resetRepository();

    public boolean isProjectRelevant(IProject eclipseProject);
}
