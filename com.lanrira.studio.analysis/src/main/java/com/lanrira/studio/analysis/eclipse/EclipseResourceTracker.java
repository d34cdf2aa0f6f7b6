package com.lanrira.studio.analysis.eclipse;

import com.lanrira.studio.core.utils.UniqueList;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * This class is responsible for tracking the markers of the specified resources during the repository
 * analysis. This information is needed in order to update markers that are affected by lanriRa but which
 * are not considered to be 'dirty' by the Eclipse infrastructure (such markers are usually related to other
 * resources as opposed to the ones that actually changed on file-system).
 * In addition, this class also acts as a central repository for markers referrent to the current
 * projet that is being analyzed.  
 */
public class EclipseResourceTracker {
    protected transient Log logger = LogFactory.getLog(getClass());
    /**
     * Populated only with projects passed through addResource. Referencing projects reached by
     * recursion are never listed here, so their markers survive removeAllProjects.
     */
    private List<IProject> projectsList = null;
    /**
     * Keyed by marker id, so a marker reached through several projects is held once.
     */
    private Map<Long, IMarker> markersMap = null;
    /**
     * Projects on the current addProjectMarkers recursion path.
     */
    private Set<IProject> visitingProjects = new HashSet<IProject>();
    
    public EclipseResourceTracker() {
        this.projectsList = new UniqueList<IProject>();
        this.markersMap = new HashMap<Long, IMarker>();
    }
    
    /**
     * Resets all trakers to support analysis of a new project.
     */
    public void reset() {
        // Both must be cleared together. Otherwise a project left in the list would never have its
        // markers gathered again.
        this.projectsList.clear();
        this.markersMap.clear();
    }
    
    /**
     * Adds the specified resource's markers to this tracker.
     * 
     * @param eclipseResource Eclipse resource for which markers are to be added. 
     */
    public void addResource(IResource eclipseResource) {
        assert eclipseResource != null;
        
        IProject project = eclipseResource.getProject();
        if (project != null) {
            // Markers are gathered only when add reports the project as newly added, so a project
            // reached by many resources is scanned once.
            if (projectsList.add(project))
                addProjectMarkers(project);
        } else
            if (logger.isDebugEnabled())
                logger.debug("Encountered a resource with no project: " +eclipseResource); 
    }

    /**
     * Adds all markers of the specified project, as well as those of the projects referencing it.
     *  
     * @param project Project for which markers are to be added.
     */
    private void addProjectMarkers(IProject project) {
        if (!visitingProjects.add(project))
            return;
        try {
          int markersFound = 0;
          // true includes marker subtypes of PROBLEM, and DEPTH_INFINITE covers every resource
          // under the project.
          IMarker[] markers = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
          
          // Copy to the map
          if (markers != null) {
              for (IMarker marker : markers)
                  if (markersMap.put(marker.getId(), marker) == null)
                      markersFound++;
          }
              
          if (logger.isTraceEnabled())
              logger.trace("Added markers for project: " +project +", markers added: " +markersFound);
          
          // Get related projects
          IProject[] relatedProjects = project.getReferencingProjects();
          if (relatedProjects != null) {
              // Projects already on the current recursion path are skipped. A project referenced along two paths is scanned
              // twice, but map keys keep its markers unique.
              for (IProject relatedProject : relatedProjects)
                  addProjectMarkers(relatedProject);
          }
          
        } catch (CoreException e) {
            // A failure only skips this project and its referencing projects; markers already
            // gathered stay in the map.
            if (logger.isInfoEnabled())
                logger.info("Failed to get markers for project: " +project, e);
        } finally {
            visitingProjects.remove(project);
        }    
    }
    
    /**
     * Finds all the resources that were tracked by this instance of the tracker
     * that no longer carry the 'dirty' markers of which we are interested in.
     * In fact, this returns a list of all markers that were gathered via addProjectMarkers()
     * that remain after removing all projects that were provided.
     *  
     * @return A list of resources that require update, or an empty list if no such resources found.
     */
    public List<IResource> getSideAffectedResources() {
        IMarker marker;
        List<IResource> result = new UniqueList<IResource>();

        // First, remove all project markers due to removed resources
        removeAllProjects();

        // Add affected resources from remaining markers
        Collection<IMarker> remainingMarkers = markersMap.values();
        // Several markers on one resource yield one entry in result, so the marker count in the
        // trace can exceed the resource count.
        Iterator<IMarker> markersIterator = remainingMarkers.iterator();
        while (markersIterator.hasNext()) {
            marker = markersIterator.next();
            result.add(marker.getResource());
        }
        if (logger.isTraceEnabled()) 
            logger.trace("Found " +remainingMarkers.size() +" remaining markers for " +result.size() +" resources");
        
        return result;
    }

    /**
     * Removes all markers related to the tracked project(s).
     */
    private void removeAllProjects() {
        Iterator<IProject> iterator = projectsList.iterator();
        while (iterator.hasNext()) {
            IProject project = iterator.next();
            
            try {
              int markersRemoved = 0;
              // Queried again now rather than reused from addProjectMarkers. A marker that has
              // since disappeared from a tracked project is not found, stays in the map, and its
              // resource is reported.
              IMarker[] markers = project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE);
              
              // Remove from the map
              if (markers != null) {
                  for (IMarker marker : markers)
                      if (markersMap.remove(marker.getId()) != null)
                          markersRemoved++;
              }
                  
              if (logger.isTraceEnabled())
                  logger.trace("Added markers for project: " +project +", markers removed: " +markersRemoved);
              
            } catch (CoreException e) {
                // On failure none of this project's markers are removed, so all its resources get
                // reported as side-affected.
                if (logger.isInfoEnabled())
                    logger.info("Failed to get markers for project: " +project, e);
            }    
        }        
    }
}
