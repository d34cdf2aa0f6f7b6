package com.lanrira.studio.analysis.eclipse;

import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.metamodel.IResourceTypeDetectionPlugin;
import com.lanrira.studio.core.metamodel.MetamodelObjectPluginTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IAssociation;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.model.IModelObjectControl;
import com.lanrira.studio.core.model.IResourceControl;
import com.lanrira.studio.core.model.UpdateTypeEnum;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.core.repository.model.IModelRepository;
import com.lanrira.studio.core.utils.IdentityUniqueList;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Implementation of the {@link IEclipseResourceAnalyzer} interface that will cause a resource or project to be analyzed; e.g. it will create the appropriate model objects for them in the model. <br/>
 * The analyzer will delegate the actual analysis to plug-ins that implement the {@link IEclipseResourceAnalysisPlugin} interface; we assume that each {@link IResourceType} will specify different instances of these
 * plug-ins and hence can analyze different resources in different manners. <br/>
 * 
 * In addition to servicing the interface methods, the analyzer will also be responsible for the overall process of the analysis, including the exact ordering of analyzing the resources (this is naively the natural ordering,
 * but we may want to modify this), generating the associations between resources and even for committing the data into the database for persistency.
 * 
 */
public class EclipseResourceAnalyzer implements IEclipseResourceAnalyzer {
    protected transient Log logger = LogFactory.getLog(getClass());
    /**
     * Relative progress weights: one analyzed file counts 10 units, the final repository write
     * counts 30.
     */
    private static final int WORK_FILE = 10;
    private static final int WORK_MINIMAL = 1;
    private static final int WORK_INTERIM_CLEANUP = 1;
    private static final int WORK_FINAL_CLEANUP = 30;

    private IMetamodelRepository metamodelRepository = null;
    private IModelRepository modelRepository = null;
    private IResourceType genericResourceType = null;
    private IResourceTypeDetectionPlugin resourceTypeDetector = null;

    private IProgressMonitor monitor = null;
    /**
     * Remaining budget of full-weight file steps, set from the count given to initiateAnalysis.
     */
    private int monitorResourcesLeft = 0;

    /**
     * Number of counted resources after which an interim repository cleanup is run; also divides
     * the work estimate, so it must be non-zero.
     */
    private int maxResourcesBeforeCleanup = 100;
    private int currentResourcesBeforeCleanup = 0;

    /** Mesures total time / timer for total resource alaysis (without cleanups etc)*/
    private final Timer totalTimer = new Timer();
    /**
     * Covers analyses and deletions of resources; cleanupTimer covers interim and final repository
     * writes.
     */
    private final Timer analysisTimer = new Timer();
    private final Timer cleanupTimer = new Timer();

    /** stores all plugins which participated in last analysis process */
    private final Set<IEclipseResourceAnalysisPlugin> pluginsInLastAnalysis = new IdentityUniqueList<IEclipseResourceAnalysisPlugin>();

    private static final String[] ANALYSIS_TYPE_VERBS = { "analyzing declarations", "analyzing associations", "checking for modifications" };

    public void setMetamodelRepository(IMetamodelRepository metamodelRepository) {
        this.metamodelRepository = metamodelRepository;
        if (logger.isDebugEnabled()) {
            logger.debug("-- Now setting metamodel repository, resource type: " + metamodelRepository.getObjects(MetamodelObjectTypeEnum.ResourceType).size());
        }

    }

    protected IResourceType getGenericResourceType() {
        if (genericResourceType == null) {
            // Cached on first use, so the metamodel repository must be set before any resource is
            // looked up.
            genericResourceType = (IResourceType) metamodelRepository.getGenericObject(MetamodelObjectTypeEnum.ResourceType);
        }
        return genericResourceType;
    }

    public void setModelRepository(IModelRepository modelRepository) {
        this.modelRepository = modelRepository;
    }

    /** {@inheritDoc} */
    public void processResource(IResource eclipseResource, AnalysisType analysisType, int pendingResourceCount) {
        if (monitor == null || monitor.isCanceled()) {
            return;
        }

        String resourceFullPath = resourceToPath(eclipseResource);
        if (logger.isTraceEnabled()) {
            logger.trace("Processing resource, analysisType: " + analysisType + ", resource: " + resourceFullPath);
        }

        // Unsynchronized resources return before any progress or budget accounting, so they use up
        // no work units.
        if (!eclipseResource.isSynchronized(IResource.DEPTH_ZERO)) {
            if (logger.isTraceEnabled()) {
                logger.trace("Skipping unsynchronized resource: " + resourceFullPath);
            }
            return;
        }

        //if the amount of work left is not enough for a complet file work, make do with what we have left
        int work = WORK_MINIMAL;
        // Full file work is spent only while the budget set in initiateAnalysis still covers the
        // resources pending. Example: initiateAnalysis(monitor, 3) leaves a budget of 3, and a
        // call with pendingResourceCount 3 reports 10 units and lowers the budget to 2. Once the
        // caller reports more pending resources than the budget holds, each file reports only 1
        // unit.
        if (monitorResourcesLeft >= pendingResourceCount) {
            work = WORK_FILE;
            monitorResourcesLeft--;
        }
        IProgressMonitor subMonitor = createSubMonitor(buildAnalysisMessage(analysisType, resourceFullPath), work);

        IResourceControl modelResource = findModelResourceForAnalysis(eclipseResource, resourceFullPath);
        if (modelResource != null) { //if no model object successfully associated with resource, nothing to do
            // A Refresh is resolved to a concrete pass, or to null when the model is already
            // current, because doAnalyzeResource rejects Refresh.
            AnalysisType actualAnalysisType = (analysisType == AnalysisType.Refresh) ? checkRequireRefresh(modelResource, eclipseResource) : analysisType;

            if (actualAnalysisType == null) { // in case analysis type is Refresh and no refresh actually required
                if (logger.isTraceEnabled()) {
                    logger.trace("Skipping resource, no refresh needed: " + resourceFullPath);
                }
            } else {
                if (actualAnalysisType != analysisType) { // which while a refresh really needed, update the message 
                    // Builds a replacement sub monitor for the same work but with the verb of the
                    // resolved pass; the earlier one only has its sub-task text changed.
                    subMonitor = createSubMonitor(buildAnalysisMessage(actualAnalysisType, resourceFullPath), work, subMonitor);
                }
                analyzeResource(modelResource, eclipseResource, actualAnalysisType, subMonitor);
            }
        }

        // Progress is reported even when the resource was skipped or had no model type, so the
        // overall bar still advances by the reserved work.
        subMonitor.worked(work);
        subMonitor.done();
        checkInterimClenaup();
    }

    private void checkInterimClenaup() {
        // Strictly greater than, so with the default of 100 the interim cleanup runs after the
        // 101st counted resource. Both analyses and deletions count.
        if (currentResourcesBeforeCleanup > maxResourcesBeforeCleanup) {
            if (logger.isTraceEnabled()) {
                logger.trace("processResource: maxResourcesBeforeCleanup reached, invoking model repository cleanup");
            }

            IProgressMonitor subMonitor = createSubMonitor(buildInterimCleanupMessage(), WORK_INTERIM_CLEANUP);

            currentResourcesBeforeCleanup = 0;
            cleanupTimer.startUnit();
            modelRepository.cleanup(true);
            cleanupTimer.pause();
            subMonitor.worked(WORK_INTERIM_CLEANUP);
            subMonitor.done();
        }
    }

    private void analyzeResource(IResourceControl modelResource, IResource eclipseResource, AnalysisType analysisType, IProgressMonitor currentMonitor) {
        List<IEclipseResourceAnalysisPlugin> plugins = (List<IEclipseResourceAnalysisPlugin>) modelResource.getType().getPluginsOfType(MetamodelObjectPluginTypeEnum.Analysis);
        if (logger.isTraceEnabled()) {
            logger.trace("Analyzing resource: " + modelResource.getFullName() + ", type:" + modelResource.getType().getName());
        }
        if (plugins != null) {
            totalTimer.addUnit();
            analysisTimer.startUnit();

            doAnalyzeResource(modelResource, eclipseResource, plugins, analysisType, currentMonitor);

            analysisTimer.pause();
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace("No analysis plugins for resource");
            }
        }
        currentResourcesBeforeCleanup++;
    }

    /**
     * Given an existing resource and an Eclipse resource, checks that the model resource is still in sync with the actual artifact in the workspace and returns the appropriate
     * analyze type (see {@link AnalysisType} for this instance; if no refresh is required, will return <code>null</code> 
     */
    private AnalysisType checkRequireRefresh(IResourceControl modelResource, IResource eclipseResource) {
        AnalysisType result = null;

        Date lastDeclAnalysis = modelResource.getLastUpdate(UpdateTypeEnum.AnalyzeDeclarations);
        if (lastDeclAnalysis == null) { // no declarations analysis recorded yet, so analyze declarations
            result = AnalysisType.Declarations;
        } else {
            long eclipseResourceTimeStamp = eclipseResource.getLocalTimeStamp();
            // With no local timestamp and an existing declarations analysis, the result stays null
            // and the resource is treated as current.
            if (eclipseResourceTimeStamp != IResource.NULL_STAMP) {
                Date eclipseResourceDate = new Date(eclipseResourceTimeStamp);

                // Date.after is strict, so a file whose timestamp equals the recorded analysis
                // time is not analyzed again.
                if (eclipseResourceDate.after(lastDeclAnalysis)) {
                    //last time this resource was analyzed it is earlier than the last modification done to the resource in Eclipse, so (re)analyze
                    result = AnalysisType.Declarations;
                } else {
                    //in this case, check if resource plugins require associations to be created
                    IResourceType resourceType = modelResource.getResourceType();
                    // The associations pass is only considered for resource types that need two
                    // passes. A missing associations record counts as stale.
                    if (resourceType != null && resourceType.requiresTwoPassAnalysis()) {
                        Date lastAssocAnalysis = modelResource.getLastUpdate(UpdateTypeEnum.AnalyzeAssociations);
                        if (lastAssocAnalysis == null || eclipseResourceDate.after(lastAssocAnalysis)) {
                            result = AnalysisType.Associations;
                        }
                    }
                }
            }
        }

        return result;
    }

    /** 
     * Locates an existing resource in the model repository, or creates a new one if non-existing; handles 
     * deletion of resources and returns <code>null</code> if the resource was marked as deleted and no further 
     * analysis is required
     */
    private IResourceControl findModelResourceForAnalysis(IResource resource, String resourceFullPath) {
        IResourceControl result = (IResourceControl) getGenericResourceType().getResource(resourceFullPath);
        if (result != null) {
            // A model resource whose workspace file is gone is deleted here. The deletion is timed
            // and counted toward the interim cleanup like an analysis.
            if (!resource.exists()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Resource does not exist, deleting: " + resourceFullPath);
                }

                totalTimer.addUnit();
                analysisTimer.startUnit();
                result.delete();
                analysisTimer.pause();
                currentResourcesBeforeCleanup++;
                result = null;
            }

        } else { //now new resource yet
            // A resource absent from both the model and the workspace yields null, and
            // processResource does nothing more.
            if (resource.exists()) {
                result = createNewResource(resource, resourceFullPath);
            }
        }
        return result;
    }

    private IResourceControl createNewResource(IResource resource, String resourceFullPath) {
        IResourceControl result = null;
        IResourceType type = null;

        TempResource tempRes = new TempResource(resource);

        IResourceTypeDetectionPlugin currResourceTypeDetector = getResourceTypeDetector();
        if (currResourceTypeDetector != null) {
            type = currResourceTypeDetector.detectTypeForResource(tempRes);
        }
        // Without a detector or a detected type, no model resource is created and the file is
        // skipped.
        if (type != null) {
            result = type.provideResource(resourceFullPath);
        } else if (logger.isTraceEnabled()) {
            logger.trace("No type found for file, skipping: " + resourceFullPath);
        }
        return result;
    }

    private IProgressMonitor createSubMonitor(String message, int work, IProgressMonitor currentMonitor) {
        IProgressMonitor result = null;
        if (currentMonitor != null && !currentMonitor.isCanceled()) {
            currentMonitor.subTask(message);
            // The new sub monitor always draws from the analysis-wide monitor. The monitor passed
            // in only decides whether progress is reported and receives the sub-task message.
            result = new SubProgressMonitor(monitor, work);
            result.beginTask(message, work);
        } else {
            // Once cancelled or finished, callers get a NullProgressMonitor, so their worked and
            // done calls still succeed without a live monitor.
            result = new NullProgressMonitor();
        }
        return result;
    }

    private IProgressMonitor createSubMonitor(String message, int work) {
        return createSubMonitor(message, work, monitor);
    }

    private String buildAnalysisMessage(IEclipseResourceAnalyzer.AnalysisType analysisType, String resourceFullPath) {
        StringBuilder sb = new StringBuilder();
        if (logger.isDebugEnabled()) {
            sb.append("(average time per file: ").append(analysisTimer.getTimePerUnit()).append(")  ");
        }
        // Indexed by the enum ordinal, so ANALYSIS_TYPE_VERBS must list one verb per AnalysisType
        // constant, in declaration order.
        sb.append(ANALYSIS_TYPE_VERBS[analysisType.ordinal()]).append(" in resource: ").append(resourceFullPath);

        return sb.toString();
    }

    private String buildInterimCleanupMessage() {
        StringBuilder sb = new StringBuilder();
        if (logger.isDebugEnabled()) {
            sb.append("(average time per cleanup: ").append(cleanupTimer.getTimePerUnit()).append(")  ");
        }
        sb.append("writing repository (intermediate)");
        if (logger.isDebugEnabled()) {
            sb.append(" (every ").append(maxResourcesBeforeCleanup).append(" files)");
        }
        return sb.toString();
    }

    /** Generates a standard, consistent and unique string path to use as a resource name; takes the full path
    * to the file in the Eclipse workspace and removes any platform dependent characters */
    private String resourceToPath(IResource resource) {
        // Portable path strings use '/' separators on every platform, so the same file maps to the
        // same model name everywhere.
        return resource.getFullPath().toPortableString();
    }

    /** {@inheritDoc} */
    public void removeResource(IResource resource) {
        String fullName = resourceToPath(resource);
        IResourceControl removedResource = (IResourceControl) getGenericResourceType().getResource(fullName);
        if (removedResource != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("Removing resource: " + removedResource);
            }
            removedResource.delete();
        }
    }

    /** {@inheritDoc} */
    public IResourceTypeDetectionPlugin getResourceTypeDetector() {
        if (resourceTypeDetector == null) {
            List<IResourceTypeDetectionPlugin> detectors = (List<IResourceTypeDetectionPlugin>) metamodelRepository.getGeneralPlugins(MetamodelObjectPluginTypeEnum.Detection);
            if (detectors != null) {
                // The first detection plugin is cached and reused. A null list leaves the field
                // null, so the lookup is retried on the next call.
                resourceTypeDetector = detectors.get(0);
            }
        }

        return resourceTypeDetector;
    }

    /** {@inheritDoc} */
    public void initiateAnalysis(IProgressMonitor monitor, int resourcesCount) {
        if (logger.isTraceEnabled()) {
            logger.trace("Initiating analysis");
        }
        // Later code calls this.monitor directly, so a null argument is replaced by a monitor that
        // ignores calls.
        this.monitor = monitor == null ? new NullProgressMonitor() : monitor;
        // A non-positive count starts the task with unknown total work.
        this.monitor.beginTask("lanriRa Analysis", resourcesCount > 0 ? calculateAnalysisWork(resourcesCount) : IProgressMonitor.UNKNOWN);
        monitorResourcesLeft = resourcesCount;
        currentResourcesBeforeCleanup = 0;
        analysisTimer.reset();
        cleanupTimer.reset();
        totalTimer.reset();
        totalTimer.start();
    }

    /** Calculates the amount of work given to a monitor; currently uses a naive approach of working with
     * logical units of {@link #WORK_FILE}, along fixed amount of time for finalization etc. (think of a better
     * way to do so?) */
    private int calculateAnalysisWork(int resourcesCount) {
        // Example with 250 resources and the default threshold of 100: 250*10 + 30 = 2530, plus 30
        // = 2560, plus (250/100)*1 = 2562 units. A threshold of 0 makes the division below throw
        // ArithmeticException.
        int result = (resourcesCount * WORK_FILE) + WORK_FINAL_CLEANUP;
        // Only reached with at least one resource, so result is at least 40 here and this step
        // adds WORK_FINAL_CLEANUP.
        result += ((result > 5) ? (WORK_FINAL_CLEANUP) : WORK_FILE);
        result += (resourcesCount / maxResourcesBeforeCleanup) * WORK_INTERIM_CLEANUP;
        return result;
    }

    /** {@inheritDoc} */
    public void finalizeAnalysis() {
        // A regular analysis keeps the model repository cache; only project removal and repository
        // reset flush it.
        doFinalizeAnalysis(false);
    }

    /**
     * Performs cleanup part of finalization.<Br/>
     * 
     * <p>
     * Note: this method also responsible to clear the {@link #monitor}.
     * 
     * @param cleanCache - Determines whether the cleanup must flush the model repository cache.
     */
    private void doFinalizeAnalysis(boolean cleanCache) {
        cleanupTimer.startUnit();
        IProgressMonitor subMonitor = createSubMonitor("writing repository (final)", WORK_FINAL_CLEANUP);
        doFinalCleanup(cleanCache);
        // Dangling objects are cleaned only when the analysis timer counted at least two units.
        // resetRepository adds two units, and doRemoveProject adds one plus one per removed
        // resource, so both always reach this call.
        if (analysisTimer.getUnits() > 1) { // only if more than one analysis unit was recorded
            modelRepository.cleanDanglingObjects();
        }
        cleanupTimer.pause();
        totalTimer.pause();
        subMonitor.worked(WORK_FINAL_CLEANUP);
        subMonitor.done();
        monitor.done();
        // Clearing the monitor makes processResource return at once until the next
        // initiateAnalysis.
        monitor = null;

        if (logger.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Analysis complete. Total time: ").append(totalTimer.getTotalTime()); //NON-NLS-1
            sb.append(", overheads (unaccounted time): ").append(totalTimer.getTotalTime() - (analysisTimer.getTotalTime() + cleanupTimer.getTotalTime())); //NON-NLS-1
            logger.info(sb.toString());

            sb = new StringBuilder();
            sb.append("\tResources analysis - part: ").append(100 * analysisTimer.getTotalTime() / totalTimer.getTotalTime()).append("%, units: ").append(analysisTimer.getUnits()); //NON-NLS-1 //NON-NLS-2
            sb.append(", average time per resource: ").append(analysisTimer.getTimePerUnit()); //NON-NLS-1
            logger.info(sb.toString());

            sb = new StringBuilder();
            sb.append("\tCleanups  - part: ").append(100 * cleanupTimer.getTotalTime() / totalTimer.getTotalTime()).append("%, units: ").append(cleanupTimer.getUnits()); //NON-NLS-1 //NON-NLS-2
            sb.append(", average time per cleanup: ").append(cleanupTimer.getTimePerUnit()); //NON-NLS-1
            logger.info(sb.toString());
        }
    }

    private void doFinalCleanup(boolean cleanCache) {
        // Repeats the repository's final cleanup for as long as any plugin from the last analysis
        // reports, through postCleanup, that it wants another round; a plugin that always returns
        // true keeps this loop running.
        do {
            modelRepository.finalCleanup(cleanCache);
        } while (doPostFinalCleanup());

        // Cleared only after the loop ends, so each round asks the same set of plugins.
        pluginsInLastAnalysis.clear();
    }

    /**
     * Invoked by analyzer when final cleanup of {@link #modelRepository} is completed. 
     * Calls {@link IEclipseResourceAnalysisPlugin#postCleanup()} on each plugin participated in last analysis.
     */
    private boolean doPostFinalCleanup() {
        boolean result = false;
        for (IEclipseResourceAnalysisPlugin plugin : pluginsInLastAnalysis) {
            // Uses |= rather than || so every plugin gets its postCleanup call in each round, even
            // after an earlier one has already returned true.
            result |= plugin.postCleanup();
        }

        return result;
    }

    /**
     * Invokes the resource analysis, for each of the plugins that are configured for it, using the supplied {@link org.eclipse.core.runtime.IProgressMonitor}. Plugins are invoked in the supplied order.
     */
    private void doAnalyzeResource(IResourceControl modelResource, IResource eclipseResource, List<IEclipseResourceAnalysisPlugin> plugins, AnalysisType analysisType, IProgressMonitor currentMonitor) {
        assert plugins != null;
        assert modelResource.isInCache();
        assert analysisType != AnalysisType.Refresh;

        List<IAssociation> declaredAssociations = null;
        List<IComponent> declaredComponents = null;

        // if resource is new (has not been updated before) no need to check for associations etc.
        if (modelResource.getLastUpdate() != null) {
            declaredAssociations = modelResource.getDeclaredAssociations();
            declaredComponents = modelResource.getDeclaredComponents();
        }

        //pre-process resource for analysis
        for (IEclipseResourceAnalysisPlugin plugin : plugins) {
            // Plugins see the existing components and associations before they are deleted below.
            // For a resource never updated before, both lists are null.
            plugin.prepareToAnalyze(modelResource, eclipseResource, declaredComponents, declaredAssociations, analysisType, currentMonitor);
        }

        //delete existing artifacts
        switch (analysisType) {
            // A full declarations pass deletes every declared association and detaches every
            // declared component before the plugins rebuild them.
            case Declarations:
                if (declaredAssociations != null) {
                    deleteObjects(declaredAssociations);
                }
                if (declaredComponents != null) {
                    disassociateAndDeleteComponents(declaredComponents);
                }
                break;

            // Only associations created by the associations pass are deleted; those created while
            // analyzing declarations survive a second-pass refresh.
            case Associations:
                if (declaredAssociations != null) {
                    // delete only the associations which have 'associations' as update type
                    for (IAssociation association : declaredAssociations) {
                        if (association.getUpdateType() == UpdateTypeEnum.AnalyzeAssociations) {
                            ((IModelObjectControl) association).delete();
                        }
                    }
                }
                break;

            default:
                throw new UnsupportedOperationException("Unsupported analysis type: " + analysisType);
        }

        // record current time as last update for the update type of this analysis
        modelResource.setLastUpdate(new Date(), analysisType.getUpdateType());

        // do the real 'analysis' this time
        for (IEclipseResourceAnalysisPlugin plugin : plugins) {
            // The identity-unique set keeps each plugin once, however many resources it analyzed.
            plugin.analyzeResource(modelResource, eclipseResource, analysisType, currentMonitor);
            // keep track of this plugin so it gets its post-cleanup call after the final cleanup
            pluginsInLastAnalysis.add(plugin);
        }
    }

    /** Deletes all model objects in supplied list. If list is <code>null</code> nothing is done */
    private void deleteObjects(List<? extends IModelObject> objects) {
        if (objects == null) {
            return;
        }
        for (IModelObject relatedObject : objects) {
            ((IModelObjectControl) relatedObject).delete();
        }
    }

    private void disassociateAndDeleteComponents(List<IComponent> components) {
        if (components == null) {
            return;
        }
        for (IComponent component : components) {
            ((IComponentControl) component).disassociateFromResource();
        }
    }

    /** {@inheritDoc} */
    public int getMaxResourcesBeforeCleanup() {
        return maxResourcesBeforeCleanup;
    }

    /** {@inheritDoc} */
    public void setMaxResourcesBeforeCleanup(int maxResourcesBeforeCleanup) {
        this.maxResourcesBeforeCleanup = maxResourcesBeforeCleanup;
    }

    /**
     * {@inheritDoc}
     */
    public void removeProject(IProgressMonitor monitor, IProject project) {
        String projectPath = project.getFullPath().toPortableString();
        List<com.lanrira.studio.core.model.IResource> removedResources = getGenericResourceType().getResourcesByPathPrefix(projectPath);
        if (removedResources != null) {
            doRemoveProject(monitor, removedResources);
        }
    }

    private void doRemoveProject(IProgressMonitor monitor, List<com.lanrira.studio.core.model.IResource> removedResources) {

        initiateAnalysis(monitor, removedResources != null ? removedResources.size() : 1);

        // This extra unit plus one per removed resource lets the dangling-object cleanup run even
        // when a single resource is removed.
        analysisTimer.addUnit();

        for (com.lanrira.studio.core.model.IResource removedResource : removedResources) {
            if (logger.isTraceEnabled()) {
                logger.trace("Removing resource: " + removedResource);
            }

            doRemoveOneResource((IResourceControl) removedResource, monitor);

            // Same threshold rule as checkInterimClenaup, so a project removal also writes the
            // repository every maxResourcesBeforeCleanup deletions.
            if (currentResourcesBeforeCleanup > maxResourcesBeforeCleanup) {
                if (logger.isTraceEnabled()) {
                    logger.trace("processResource: maxResourcesBeforeCleanup reached, invoking model repository cleanup");
                }

                IProgressMonitor subMonitor = createSubMonitor(buildInterimCleanupMessage(), WORK_INTERIM_CLEANUP);

                currentResourcesBeforeCleanup = 0;
                cleanupTimer.startUnit();
                modelRepository.cleanup(true);
                cleanupTimer.pause();
                subMonitor.worked(WORK_INTERIM_CLEANUP);
                subMonitor.done();
            }

            // Cancellation is checked after each removal, so at least one resource is removed.
            // Finalization still runs with a cache flush.
            if (monitor != null && monitor.isCanceled()) {
                break;
            }
        }

        // finalize, note do removal cleanup
        doFinalizeAnalysis(true);
    }

    private void doRemoveOneResource(IResourceControl removedResource, IProgressMonitor monitor) {
        IProgressMonitor subMonitor = createSubMonitor("removing resource: " + removedResource.getFullName(), WORK_FILE);

        totalTimer.addUnit();
        analysisTimer.startUnit();

        IResourceControl actualResource = removedResource;

        // if this resource is no longer in cache, attempt to reload it
        if (removedResource.isInCache()) {
            actualResource = removedResource;
        } else {
            // A resource evicted from the cache is reloaded by its id so it can still be deleted.
            actualResource = (IResourceControl) removedResource.getType().retreiveModelObject(removedResource.getId());
        }

        // if an actual resource found, we shall remove it, otherwise just log it
        if (actualResource != null) {
            actualResource.delete();
        } else {
            logger.info("Failed to delete resource, not in cache and not found: ");
        }

        currentResourcesBeforeCleanup++;
        analysisTimer.pause();
        subMonitor.worked(WORK_FILE);
        subMonitor.done();
    }

    /** {@inheritDoc} */
    public void resetRepository() {
        // No resources are counted, so the monitor starts with unknown total work.
        initiateAnalysis(null, 0);

        // Two units are recorded around the reset so finalization passes its more-than-one-unit
        // check and cleans dangling objects.
        analysisTimer.addUnit();
        modelRepository.resetRepository();
        analysisTimer.addUnit();

        doFinalizeAnalysis(true);
    }

    /**{@inheritDoc}*/
    public boolean isProjectRelevant(IProject project) {
        boolean result = false;
        try {
            IProjectDescription description = project.getDescription();
            String[] natures = description.getNatureIds();
            for (String natureId : natures) {
                if (getResourceTypeDetector() != null && getResourceTypeDetector().isNatureRelevant(natureId)) {
                    result = true;
                    break;
                }
            }
            if (logger.isTraceEnabled()) {
                logger.trace("Checked relevancy or project " + project.getName() + ", result: " + result);
            }
            return result;
        } catch (CoreException e) {
            // getDescription throws for a project that is closed or missing; such a project is
            // then treated as relevant.
            logger.info("Checking natures of project " + project.getName() + " failed (assuming relevant), " + e);
            result = true;
        }

        return result;
    }

    /** 
     * A timer used instance to measure the amount of time certain tasks take during the analysis
     */
    protected class Timer {
        private int units = 0;
        private long startTime = 0;
        private long accumulatedTime = 0;
        private boolean running = false;

        /**
         * Calling start while running keeps the original start time, so nested starts do not reset
         * the interval.
         */
        public void start() {
            if (!running) {
                this.startTime = System.currentTimeMillis();
                running = true;
            }
        }

        /**
         * Each resumed interval counts as one unit, which is what the per-unit averages divide by.
         */
        public void startUnit() {
            start();
            addUnit();
        }

        /**
         * Pausing a stopped timer is ignored, so elapsed time is added only once per interval.
         */
        public void pause() {
            if (running) {
                accumulatedTime += System.currentTimeMillis() - startTime;
                running = false;
            }
        }

        public void addUnit() {
            units++;
        }

        public long getTotalTime() {
            // One millisecond is added so the total is never zero; the percentage lines in
            // doFinalizeAnalysis divide by it.
            return 1 + (running ? accumulatedTime + System.currentTimeMillis() - startTime : accumulatedTime);
        }

        public long getTimePerUnit() {
            // With no units counted, the whole elapsed time is reported as the per-unit time.
            return (units != 0) ? getTotalTime() / units : getTotalTime();
        }

        public int getUnits() {
            return units;
        }

        public void reset() {
            this.units = 0;
            this.startTime = 0;
            this.accumulatedTime = 0;
            this.running = false;
        }
    }
}
