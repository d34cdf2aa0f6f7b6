package com.lanrira.studio.tools.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * Helpers for help texts: reading bundled text files and filling key-binding tokens.
 */
public class AssistanceUtils {
	private static final char NEW_LINE = '\n';
	private static final String KEY_SEARCH = "$SEARCH_KEY$";
	private static final String KEY_FOCUS = "$FOCUS_KEY$";
	private static final String DEFAULT_KEY_SEARCH = "Ctrl + 5";
	private static final String DEFAULT_KEY_FOCUS = "Ctrl + 4";
	private static final String CMDID_SEARCH = "com.lanrira.studio.tools.command.navigatorSearch";
	private static final String CMDID_FOCUS = "com.lanrira.studio.tools.commands.navigatorFocus";

	private static final Log logger = LogFactory.getLog(AssistanceUtils.class);

	/**
	 * Read text file into string
	 * 
	 * @param invoker
	 *            is required to obtain resource. This means that the file should be local to the containing package.
	 * @param fileName
	 * @return
	 */
	public static String readTextFile(Object invoker, String fileName) {
		String result = null;
		InputStream input = null;
		try {
			// Resolved relative to the invoker's class package unless the name starts with "/". A
			// missing file gives a null stream; the reader then fails, and null is returned.
			input = invoker.getClass().getResourceAsStream(fileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(input));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line gets a trailing newline, including the last: "a\nb" reads back as
				// "a\nb\n".
				sb.append(line).append(NEW_LINE);
			}
			result = sb.toString();
		} catch (Throwable t) {
			logger.warn("Unable to read intro text file", t);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// not important
				}
			}
		}
		return result;
	}

	/**
	 * Replace tokens in string with user key bindings.
	 * 
	 * @param helpTextString
	 *            text of the tip
	 * @return
	 */
	public static String fillKeyBindings(String helpTextString) {
		IBindingService bindingService = null;
		try {
			bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
		} catch (Throwable e) {
			// will not refine bindings
			logger.debug("Failed to get binding service, unable to determine key shortcuts");
		}

		// specify key used by focus command
		String focusBinding = bindingService != null ? bindingService.getBestActiveBindingFormattedFor(CMDID_FOCUS)
				: null;
		if (focusBinding == null) {
			focusBinding = DEFAULT_KEY_FOCUS;
		}
		// String.replace substitutes every occurrence literally, not as a regex, so the "$" in the
		// tokens needs no escaping.
		helpTextString = helpTextString.replace(KEY_FOCUS, focusBinding);

		// specify key used by search command
		String searchBinding = bindingService != null ? bindingService.getBestActiveBindingFormattedFor(CMDID_SEARCH)
				: null;
		if (searchBinding == null) {
			searchBinding = DEFAULT_KEY_SEARCH;
		}
		helpTextString = helpTextString.replace(KEY_SEARCH, searchBinding);
		return helpTextString;
	}

}
