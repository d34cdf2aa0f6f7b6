package com.lanrira.studio.tools.navigator.model;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A default implementation for basic functions for Object Adapters
 * Organizer/sorters. 
 * 
 */
public abstract class AbstractObjectOrganizer implements IObjectOrganizer {
    /**
     * Named after the runtime subclass, so log output shows which concrete organizer wrote it.
     */
    protected final transient Log logger = LogFactory.getLog(getClass());
    
    /**
     * A null value means this organizer applies to every usage scenario.
     */
    private UsageScenario usageScenario = null;

    /**
     * Sets the Usage Scenario for object organizers.
     * The setting shall define the range of situations where
     * this sorter is relevant. If not set, the sorter is relevant to all situations.  
     * If usageScenario is set to All - the sorter will be relevant to 
     * all situations. Otherwise - will be relevant for this usage scenario only. 
     *
     * @param usageScenario: the usage scenario to set
     */
    public void setUsageScenario(UsageScenario usageScenario) {
        this.usageScenario = usageScenario;
    }
    
    /**
     * Returns true if the current organizer instance is relevant to the given usage scenario. 
     * In case, usage scenario of the organizer or the given one is set to UsageScenario.All - 
     * it will match anything.
     *
     * @param usageScenario the given usage scenario
     * @return true if the current organizer instance is relevant to the given 
     * usage scenario
     */
    public boolean isRelevantTo(UsageScenario usageScenario) {
        // A match happens when this organizer has no scenario, when both scenarios are identical,
        // or when either side is UsageScenario.All.
        boolean result = false;

        if (null == this.usageScenario || this.usageScenario == usageScenario) {
            result = true;
        } else {
            if (this.usageScenario == UsageScenario.All || usageScenario == UsageScenario.All) {
                result = true;
            }
        }
        return result;
    }
    
    /**
     * If this organizer does not apply to the scenario, the input list is returned as it is,
     * unsorted and unfiltered.
     */
    public List<? extends IObjectAdapter> organizeObjects(List<? extends IObjectAdapter> objects, UsageScenario scenario) {
        if (isRelevantTo(scenario)) {
            return organizeObjects(objects);
        }
        return objects;
    }

    /**
     * Takes a list of Object Adapters, and returns the list they would like
     * to apply to constuct the appropriate Tree below some knod.
     * Can return new list, or just update the supplied.
     * @param objects the objects to organize
     * @return new object organized
     */
    protected abstract List<? extends IObjectAdapter> organizeObjects(List<? extends IObjectAdapter> objects);
}
