/*
 * Holds the three view modes of the resource associations view, plus static state shared by every
 * caller: the current mode, a "show only contained" flag and a "show grouped" flag, all backed by
 * the plugin preference store. The first getter or setter call triggers readPreferences, which
 * registers defaults and a property listener once and then loads all three values. After that, any
 * preference change under the navigator key prefix reloads them. Each load and each
 * setCurrentViewMode call notifies the registered refreshers. adjustCurrentMode keeps the two
 * relevant-components modes consistent with the grouped flag.
 */
package com.lanrira.studio.tools.navigator.model;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.IRefresher;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * Possible navigator modes for Resource Associations view 
 *
 */
public enum ResourceAssociationsMode {
	/**
	 * The only mode that ignores the caret location; adjustCurrentMode never rewrites it.
	 */
	FullOutline {
			@Override
			public boolean isLocationAware() {
				return false;
			}
	},
	RelevantComponentsOutline {
		@Override
		public boolean isLocationAware() {
			return true;
		}
	},
	RelevantComponentsGrouped {
		@Override
		public boolean isLocationAware() {
			return true;
		}		
	};
	
	private final static ResourceAssociationsMode DEFAULT_VIEW_MODE = RelevantComponentsOutline;
	private final static boolean DEFAULT_SHOW_ONLY_CONTAINED = true;
	private final static boolean DEFAULT_SHOW_GROUPED = false;
	/**
	 * Stays null until readPreferences first runs, so read it only through getCurrentViewMode.
	 */
	private static ResourceAssociationsMode currentViewMode = null;
	private static boolean showOnlyContained = DEFAULT_SHOW_ONLY_CONTAINED;
	private static boolean showGrouped = DEFAULT_SHOW_GROUPED; 
	
	/**
	 * Set only at the end of initialize, so defaults and the property listener are registered once
	 * per class load.
	 */
	private static boolean initialzed = false;
    /**
     * Plain list: adding the same refresher twice makes it refresh twice, and removeRefresher
     * drops only one occurrence.
     */
    private static List<IRefresher> refreshers = new ArrayList<IRefresher>();
		
	public abstract boolean isLocationAware();
	
	public static boolean addRefresher(IRefresher refresher) {
		return refreshers.add(refresher);
	}
	
	public static boolean removeRefresher(IRefresher refresher) {
		return refreshers.remove(refresher);
	}
	
	public static boolean isShowOnlyContained() {
		if (!initialzed)
			readPreferences();
		return showOnlyContained;
	}
	
	public static boolean isShowGrouped() {
		if (!initialzed)
			readPreferences();
		return showGrouped;
	}
	
	/**
	 * On first use this loads from the store; later calls return the cached value, which the
	 * property listener keeps current.
	 */
	public static ResourceAssociationsMode getCurrentViewMode() {
		if (!initialzed) {
			readPreferences();
			assert currentViewMode != null;
 		}
		return currentViewMode;
	}
	
	/**
	 * The stored mode can differ from newMode. With showGrouped true, passing
	 * RelevantComponentsOutline stores and publishes RelevantComponentsGrouped. A null newMode
	 * fails in the switch inside adjustCurrentMode.
	 */
	public static void setCurrentViewMode(ResourceAssociationsMode newMode) {
		if (!initialzed)
			readPreferences(); // Just to initialize the preferences !!!
		currentViewMode = newMode;
		adjustCurrentMode();
		getStore().setValue("com.lanrira.studio.tools.navigator.resourceAssociationsMode", currentViewMode.name());
		fireRefresh();
	}
	
	private static void fireRefresh() {
		for(IRefresher refresher: refreshers) 
			refresher.refresh();
	}
	
	/**
	 * valueOf throws if the stored string is not a constant name; the registered default is the
	 * name of DEFAULT_VIEW_MODE. This also fires a refresh, including on the lazy first read.
	 */
	private static void readPreferences() {
		IPreferenceStore store = getStore();
		if (!initialzed)
			initialize(store);
		
		showOnlyContained = store.getBoolean("com.lanrira.studio.tools.navigator.relevant.cotainedOnly"); 
		showGrouped = store.getBoolean("com.lanrira.studio.tools.navigator.relevant.grouped"); 
		String modeValue = store.getString("com.lanrira.studio.tools.navigator.resourceAssociationsMode");
		currentViewMode = valueOf(modeValue);
		adjustCurrentMode();
		
		fireRefresh();
	}
	
	private static IPreferenceStore getStore() {
		return Activator.getDefault().getPreferenceStore();
	}
	
	/**
	 * The grouped flag chooses between the two relevant-components modes. For example, a stored
	 * RelevantComponentsGrouped with showGrouped false becomes RelevantComponentsOutline.
	 */
	private static void adjustCurrentMode() {
		switch(currentViewMode) {
		case RelevantComponentsOutline:
		case RelevantComponentsGrouped:
			currentViewMode = (showGrouped ? RelevantComponentsGrouped : RelevantComponentsOutline);
			break;
		default:
			break;
		}
	}
	
	private static void initialize(IPreferenceStore store) {
		assert ! initialzed;
		// Defaults make getBoolean and getString return these values when the user has never set
		// the keys.
		store.setDefault("com.lanrira.studio.tools.navigator.resourceAssociationsMode", DEFAULT_VIEW_MODE.name());
		store.setDefault("com.lanrira.studio.tools.navigator.relevant.cotainedOnly", DEFAULT_SHOW_ONLY_CONTAINED);
		store.setDefault("com.lanrira.studio.tools.navigator.relevant.grouped", DEFAULT_SHOW_GROUPED);
		
		store.addPropertyChangeListener(new IPropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				 final String propertyName = event.getProperty();
				 // Matches any key with the navigator prefix, so all three keys above trigger a
				 // full reload.
				 if ((propertyName != null) && propertyName.startsWith("com.lanrira.studio.tools.navigator."))
			         readPreferences();
			}
		});
		initialzed = true;
	}
	
	/**
	 * Does nothing once initialized, whether initialization came from here or from a lazy getter.
	 */
	public static void initializeDefaultPreferences(IPreferenceStore store) {
		if (!initialzed) {
			initialize(store);
			readPreferences();
		}
	}
}
