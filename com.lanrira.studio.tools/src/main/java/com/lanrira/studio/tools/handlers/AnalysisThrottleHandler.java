/*
 * Handles a command whose parameter carries a CPU throttle percentage. The execute method parses
 * the parameter and stores a changed positive value through PresetThrottlingMonitor, then asks the
 * command service to refresh the command's UI elements. Each refresh calls updateElement, which
 * checks only the element whose own parameter equals the last accepted value.
 */
package com.lanrira.studio.tools.handlers;

import com.lanrira.studio.tools.util.PresetThrottlingMonitor;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.menus.UIElement;

public class AnalysisThrottleHandler extends AbstractHandler implements
		IElementUpdater {

	/**
	 * Command parameter id, read both from the execution event and from each element's parameter
	 * map.
	 */
	private static final String PARAM_VALUE = "com.lanrira.studio.tools.throttlePercentage";

	private final transient Log logger = LogFactory.getLog(getClass());

	/**
	 * Last accepted throttle, kept as the raw parameter string; null until the first change or the
	 * first element update.
	 */
	private String currentValue = null;

	/**
	 * Default constructor.
	 */
	public AnalysisThrottleHandler() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		String newValueString = event.getParameter(PARAM_VALUE);
		boolean updated = updateThrottleValue(newValueString);
		if (updated) {
			ICommandService service = HandlerUtil.getActiveWorkbenchWindowChecked(event).getService(ICommandService.class);
		    // Refresh is requested only when a value was stored, so updateElement re-marks which
		    // choice is checked.
		    service.refreshElements(event.getCommand().getId(), null);
		}
		
		return null;
	}

	private boolean updateThrottleValue(String newValueString) {
		boolean result = false;
		if (newValueString == null) {
			logger.debug("Got null value for throttle, ignoring");
			
		} else {
			// Check that new value is above zero and doesn't equal to the current value.
			int newValue = 0;
			try {
				newValue = Integer.valueOf(newValueString);
				if (newValue <= 0) {
					logger.warn(new StringBuilder("New throttle value too small: ")
						.append(newValueString).toString());
				}
			} catch (NumberFormatException e) {
				logger.warn(new StringBuilder("New throttle value not a string: ")
					.append(newValueString).toString());
			}
			// An unparsable string also leaves zero here, so one test rejects both cases; for
			// example "abc" and "-5" both stop here with result false.
			if (newValue > 0) {
				int valueFromPrefs = PresetThrottlingMonitor.getCpuThrottle();
				// An equal value is not stored again and returns false, so no refresh follows.
				if (newValue == valueFromPrefs) {
					logger.debug("New throttle value the same as current level, ignoring");
				} else {
					// Save new value.
					result = true;
					currentValue = newValueString;
					PresetThrottlingMonitor.setCpuThrottle(newValue);
				}
			}
		}
		return result;
	}

	public void updateElement(UIElement element, Map parameters) {
		if (currentValue == null) {
			// Seeds from the stored setting so the first menu shown marks the right choice; for
			// example, a stored 50 checks the element whose parameter is "50".
			currentValue = String.valueOf(PresetThrottlingMonitor.getCpuThrottle());
		}
		String currentElementValue = (String)parameters.get(PARAM_VALUE);
		// Elements without the throttle parameter keep their checked state unchanged.
		if (currentElementValue != null) {
			if (currentElementValue.equals(currentValue)) {
				element.setChecked(true);
			} else {
				element.setChecked(false);
			}
		}
	}

}
