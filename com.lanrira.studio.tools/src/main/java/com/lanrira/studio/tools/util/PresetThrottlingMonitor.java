package com.lanrira.studio.tools.util;

import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.preferences.IPreferenceConstants;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * A throttling monitor whose CPU percentage is the stored preset (preference
 * "com.lanrira.studio.tools.cpuThrottle.percent"). Changing the preset updates the monitors in use.
 */
public class PresetThrottlingMonitor extends ThrottlingMonitor {

	private static final String PREF_CPU_THROTTLE_PERCENT = IPreferenceConstants.PREF_CPU_THROTTLE + "percent";

	/** Used when no preset was stored. */
	private static final int DEFAULT_CPU_THROTTLE = 50;

	private static final Set<PresetThrottlingMonitor> liveMonitors =
			Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<PresetThrottlingMonitor, Boolean>()));

	public PresetThrottlingMonitor(IProgressMonitor monitor) {
		super(monitor, getCpuThrottle());
		liveMonitors.add(this);
	}

	/**
	 * The stored CPU percentage, or the default when none (or no plug-in) is there.
	 */
	public static int getCpuThrottle() {
		int result = DEFAULT_CPU_THROTTLE;
		IPreferenceStore store = getStore();
		if (store != null && store.contains(PREF_CPU_THROTTLE_PERCENT)) {
			result = store.getInt(PREF_CPU_THROTTLE_PERCENT);
		}
		return result;
	}

	/**
	 * Stores the CPU percentage and applies it to the monitors in use.
	 */
	public static void setCpuThrottle(int cpuPercent) {
		IPreferenceStore store = getStore();
		if (store != null) {
			store.setValue(PREF_CPU_THROTTLE_PERCENT, cpuPercent);
		}
		synchronized (liveMonitors) {
			for (PresetThrottlingMonitor monitor : liveMonitors) {
				monitor.setCpuPercent(cpuPercent);
			}
		}
	}

	private static IPreferenceStore getStore() {
		Activator activator = Activator.getDefault();
		return activator == null ? null : activator.getPreferenceStore();
	}
}
