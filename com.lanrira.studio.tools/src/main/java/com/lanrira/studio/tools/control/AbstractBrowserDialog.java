/*
 * Shows an HTML page from a resource template inside a dialog built on an embedded SWT browser.
 * createDialogArea builds a margin-free area and calls createBrowser, which loads the content
 * through refreshBrowserContents and sends link clicks through handleLink to the system browser.
 * On the first load the template named by getHtmlFilename is read, and the png and pdf files
 * beside the runtime subclass are copied from the plugin bundle into a folder under the plugin
 * state location. That folder's file URL then replaces the $path$ placeholder, so the page can
 * reference those files. Subclasses supply the title and template name and may override the size
 * and the link handling.
 */
package com.lanrira.studio.tools.control;

import com.lanrira.studio.core.utils.FullName;
import com.lanrira.studio.tools.Activator;
import com.lanrira.studio.tools.common.AssistanceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

/**
 * An implementation of a super class for applying html
 * dialogs based on Browsers. 
 *
 */
public abstract class AbstractBrowserDialog extends Dialog {

	/**
	 * Used by buildTargetFile to split the resource URL path.
	 */
	private static final char SEPARATOR = '/';

	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Extensions of the bundle files copied next to the generated page; copyAdditionalFiles
	 * searches for each one separately.
	 */
	private final String[] COPY_SUFFIX = { "png", "pdf" };
	
	/**
	 * Stays null when SWT cannot create a browser, and refreshBrowserContents then does nothing.
	 */
	private Browser browser = null;

	private Composite mainComposite = null;
	
	/**
	 * Holds the template text after the first successful read, so the file is read and the extra
	 * files are copied only once per dialog instance.
	 */
	private String htmlTemplate = null;
	
	/**
	 * File URL of the copy folder, set by calcHtmlPath and put in place of $path$ by
	 * fillHtmlTemplate.
	 */
	private String htmlPath = null;
	
	protected AbstractBrowserDialog(Shell parentShell) {
		super(parentShell);
	}

	public AbstractBrowserDialog(IShellProvider parentShell) {
		super(parentShell);
	}

	protected boolean isNested() {
		return false;
	}
	
	/**
	 * Opens an error dialog titled with the subclass's dialog title; createBrowser uses it when no
	 * browser can be created.
	 */
	protected void showMessage(String message) {
		MessageDialog.openError(
				getShell(),
				getDialogTitle(),
				message);		
	}

	protected abstract String getDialogTitle();
	
	protected abstract String getHtmlFilename();
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		
		if (logger.isTraceEnabled()) {
			logger.trace("Preparing dialog");
		}
		
		parent.getShell().setText(getDialogTitle());
		
		// Relies on the JFace default area being a Composite with a GridLayout, which the cast
		// below needs; the settings that follow zero every spacing and margin so the browser
		// reaches the edges of the dialog area.
		mainComposite = (Composite) super.createDialogArea(parent);
		
		GridLayout layout = (GridLayout) mainComposite.getLayout();
		layout.numColumns = 1;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginBottom = 0;
		layout.marginHeight = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginTop = 0;
		layout.marginWidth = 0;
		
		mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createBrowser(mainComposite);
		
		return mainComposite;
	}

	@Override
	protected Control createButtonBar(Composite parent) {

		Control result = super.createButtonBar(parent);

		// The bar and its parent composite both get the system white background.
		Color white = result.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		
		result.setBackground(white);
		
		parent.setBackground(white);

		return result;
	}

	public Composite getMainComposite() {
		return mainComposite;
	}
	
	/**
	 * @return The browser
	 */
	protected Browser getBrowser() {
		return browser;
	}
	
	private void createBrowser(Composite composite) {
		try {
			Display display = composite.getDisplay();
			
			try {
				// SWT throws SWTError when no browser implementation is available; that case
				// becomes a null browser and a message to the user below.
				browser = new Browser(composite, SWT.NONE);
			}
			catch(SWTError e) {
				logger.debug("Failed to create browser",e);
				browser = null;
			}
			
			if( browser == null ) {
				showMessage(
						"lanriRa failed to create a browser component. " +
						"lanriRa cannot run without a browser. Please install a web browser before proceeding.");
				logger.info("Failed to create dialog browser");
				return;
			}
			
			// The page is loaded before the layout data and listeners are set.
			refreshBrowserContents();
			
			GridData gridData = new GridData(GridData.FILL_BOTH);
			// The size is only a layout hint; GridData.FILL_BOTH still lets the browser grow with
			// the dialog.
			Point browserSize = getBrowserSize();
			gridData.heightHint = browserSize.y;
			gridData.widthHint = browserSize.x;
			browser.setLayoutData(gridData);
			
			browser.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
			browser.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			// An empty menu suppresses the browser's own context menu
			browser.setMenu( new Menu( getShell() , SWT.NONE ) );
			browser.addLocationListener(new LocationListener() {

	            public void changed(LocationEvent event) {
	            }

	            // Setting doit to false cancels the navigation, so a link that handleLink opened
	            // externally never loads inside the dialog.
	            public void changing(LocationEvent event) {
	            	boolean handled = handleLink(event.location);
	            	event.doit = !handled;
	            }
	        });
			
			browser.addOpenWindowListener(new OpenWindowListener() {
				
				@Override
				public void open(WindowEvent event) {
					// Requests for a new window are sent into this same browser, so their target
					// URL passes through the location listener above.
					event.browser = browser;
				}
			});
			
			if (browser != null) {
				if (logger.isTraceEnabled()) {
					logger.trace("Browser created successfully");
				}
			}
			else {
				logger.info("Failed to create dialog browser");
			}
		} catch (SWTError e) {
			logger.info("Failed to create dialog browser", e);
			if( browser != null && !browser.isDisposed() ) {
				browser.dispose();
				browser = null;
			}
		}
	}
	
	/**
	 * Default hint of 600 by 300 pixels for the browser; subclasses override it to change the
	 * initial size.
	 */
	protected Point getBrowserSize() {
		return new Point(600, 300);
	}
	
	/**
	 * @param url
	 * @return true if the link was opened externally and the browser must not follow it
	 */
	protected boolean handleLink(String url) {
		
		// Any non-null location except about:blank, which is where content given through setText
		// is shown, and URLs containing iframe=true goes to the system browser and returns true.
		// For example an http link returns true and is blocked in the dialog, while about:blank
		// returns false and loads normally.
		boolean result = false;
		
		if( url != null && !url.equals("about:blank") && !url.contains("iframe=true") ) {
			openLinkInExternalBrowser(url);
			result = true;
		} 
		
		return result;
	}

	/**
	 * Open a link in the system's external browser.
	 */
	protected void openLinkInExternalBrowser(String location) {
		
		if( logger.isTraceEnabled() ) {
			logger.trace( "Opening in external browser: " + location );
		}
		
		// Program.launch passes the location to the operating system's handler. Any Throwable is
		// only logged, and handleLink still returns true, so the dialog stays on its page.
		try {
			Program.launch(location);
		}
		catch(Throwable t) {
			logger.info("Failed to open link in external browser",t);
		}
	}

	
	protected void refreshBrowserContents() {
		if( browser != null ) {
			
			// Only the first call with a non-null filename reads the template and copies the extra
			// files; later calls reuse the cached text but still rebuild the page and reset it.
			if( htmlTemplate == null ) {
				String htmlFilename = getHtmlFilename();
				if( htmlFilename != null ) {
					htmlTemplate = AssistanceUtils.readTextFile(this,htmlFilename);
					copyAdditionalFiles();
				}
			}
			if( htmlTemplate != null ) {
				// The placeholder is filled from the cached template on every refresh, not from
				// the page shown before.
				String html = fillHtmlTemplate(htmlTemplate);
				browser.setText(html);
			}
		}
	}
	
	
	/**
	 * For each suffix, copies the matching files in the subclass's package folder of the plugin
	 * bundle into the folder from calcHtmlPath. Both the bin folder and the bundle root are
	 * searched. Any failure is only logged, so the page still displays.
	 */
	private void copyAdditionalFiles() {
		try {
			
			logger.trace( "Starting to copy Additional Files" );
			
			// Resolves the package directory of the runtime subclass, not of this class, e.g.
			// "/com/lanrira/studio/tools/control/".
			String packagePath = this.getClass().getResource("").getFile();
			logger.trace( "packagePath: " + packagePath );

			File destDir = calcHtmlPath(packagePath);
			logger.trace( "destDir: " + destDir.getAbsolutePath() );
			
			for (String suffix : COPY_SUFFIX) {
				// With packagePath /com/lanrira/studio/tools/control/ this searches
				// bin/com/lanrira/studio/tools/control/ for *.png without descending into
				// subfolders; findEntries returns null when nothing matches, hence the null check.
				Enumeration<?> resources = Activator.getDefault().getBundle().findEntries("bin" + packagePath, "*." + suffix, false);
				
				if ( (resources != null) ) {
					while(resources.hasMoreElements() ) {
						copyFile((URL)resources.nextElement(), destDir);
					}
				}
				
				// The same search at the bundle root; a file found in both places is copied twice
				// to the same target, and the second copy replaces the first.
				resources = Activator.getDefault().getBundle().findEntries(packagePath, "*." + suffix, false);
				
				if ( (resources != null) ) {
					while(resources.hasMoreElements() ) {
						copyFile((URL)resources.nextElement(), destDir);
					}
				}
			}
			
			logger.trace( "Finished copy Additional Files" );
		}
		catch( Throwable t ) {
			logger.warn("Unable to copy additional files", t);
		}
	}
	
	/**
	 * Opens the resource, derives the target name and streams the content; an IOException while
	 * opening is logged, and only that file is skipped.
	 */
	private void copyFile(URL resourceUrl, File destDir) {
		
		try {
			logger.trace( "Copy " + resourceUrl + " to " + destDir );
			URLConnection connection = resourceUrl.openConnection();
			File targetFile  = buildTargetFile( resourceUrl, destDir );
			copyUrlToFile( connection, targetFile );
		}
		catch (IOException e) {
			logger.warn("Failed to open configuration file: " + resourceUrl.getFile(), e );
		}
	}
	
	private File buildTargetFile(URL resourceUrl, File destDir) {
		// The file name inside destDir is the first element that FullName.splitNameUsingChar
		// returns for the URL path split on '/'.
		String[] parts = FullName.splitNameUsingChar(resourceUrl.getFile(), SEPARATOR);
		String filename = parts[0];
		
		File result = new File(destDir,filename);
		
		return result;
	}
	
	/**
	 * Copies the stream only when initializeFileForWriting prepared the target; the finally block
	 * closes whichever streams were opened and ignores close errors.
	 */
	private void copyUrlToFile(URLConnection connection, File targetFile) {

		InputStream input = null;
		FileOutputStream output = null;

		try {
			input = connection.getInputStream();

			if (initializeFileForWriting(targetFile)) {
				output = new FileOutputStream(targetFile);
				int BUFFER_SIZE = 256;
				byte[] buffer = new byte[BUFFER_SIZE];
				int bytesRead = 0;
				// read returns -1 at end of stream, which ends the loop; each chunk of up to 256
				// bytes is written with its actual length.
				while ((bytesRead = input.read(buffer)) >= 0 ) {
					output.write(buffer, 0, bytesRead);
				}
			} else {
				logger.error( "Failed to write to file: " + targetFile.getAbsolutePath() );
			}
			
		} catch (IOException e) {
			logger.error( "Failed to copy model file: " + connection.getURL().getFile(), e );
		}
		finally {
			if (input != null) {
				try { input.close(); } catch (IOException e) {}
			}
			
			if (output != null) {
				try { output.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Deletes and recreates an existing file so the copy starts empty; otherwise it makes sure the
	 * parent folder exists first. Returns false only when validateDirectory fails; an IOException
	 * is logged and still yields true.
	 */
	private boolean initializeFileForWriting(File targetFile) {
		
		boolean result = true;
		
		
		try {
			if (targetFile.exists()) {
				
				@SuppressWarnings("unused")
				boolean fileDeleted = targetFile.delete();
				@SuppressWarnings("unused")
				boolean fileCreated = targetFile.createNewFile();
			}
			else {
				File directory = targetFile.getParentFile();

				if (validateDirectory(directory)) {

					@SuppressWarnings("unused")
					boolean fileCreated;
					fileCreated = targetFile.createNewFile();

				}
				else {
					result = false;
				}
			}
		} catch (IOException e) {
			logger.error( "Failed to initialize file for writing: " + targetFile.getAbsolutePath() );
		}
		
		return result;
	}
	
	/**
	 * A missing folder is created with its parents, and a plain file in its place is deleted and
	 * replaced by a folder. Returns false and logs an error when creation or deletion fails; an
	 * existing folder returns true and is left as it is.
	 */
	public boolean validateDirectory(File directory) {
		
		boolean result = true;
		
		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				logger.error( "Failed to create directory: " + directory.getAbsolutePath()  );
				result = false;
			}
		}
		else if (!directory.isDirectory()) {
			logger.debug( "Failed to read directory, not a directory: " +  directory.getAbsolutePath() );
			
			if (!directory.delete()) {
				logger.error( "Failed to delete existing bad directory: " +  directory.getAbsolutePath() );
				result = false;
			}
			else {
				if (!directory.mkdirs()) {
					logger.error( "Failed to create directory: " +  directory.getAbsolutePath() );
					result = false;
				}
			}
		}
		
		return result;
	}

	/**
	 * The copy folder is the package path appended to the plugin's state location, for example
	 * <state>/com/lanrira/studio/tools/control/. It is created with its parents if absent, and
	 * forceMkdir's IOException goes up to copyAdditionalFiles. Its file URL, always starting with
	 * file:, is also stored in htmlPath.
	 */
	private File calcHtmlPath(String packagePath) throws IOException {
		
		File result = Activator.getDefault().getStateLocation().append(packagePath).toFile();
		
		if( !result.exists() ) {
			logger.trace( "calcHtmlPath creating directory: " + result.getAbsolutePath() );
			FileUtils.forceMkdir(result);
		}
		
		htmlPath = result.toURL().toExternalForm();
		logger.trace( "Resulting HTML path: " + htmlPath );
		
		// unify the prefix in the path which will be used in html img locations
		final String fileUrlPrefix = "file:";
		if( !htmlPath.startsWith(fileUrlPrefix) ) {
			htmlPath = fileUrlPrefix + htmlPath;
		}

		return result;
	}
	
	/**
	 * Replaces the $path$ placeholder in the template with the html path.
	 */
	protected String fillHtmlTemplate( String htmlBefore ) {

		// Replaces every occurrence of $path$ with htmlPath. If htmlPath is still null, replace
		// throws, the warning is logged and the template is returned unchanged.
		String result = htmlBefore;

		try {

			assert( htmlPath != null );

			result = result.replace("$path$",htmlPath);

		}
		catch (Throwable t) {
			logger.warn("Failed to get file path for images" + ", " + t);
		}

		return result;
	}
		
}
