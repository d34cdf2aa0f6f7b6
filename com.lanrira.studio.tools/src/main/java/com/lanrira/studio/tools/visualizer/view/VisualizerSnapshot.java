/*
 * Captures the visualizer graph's viewport into an SWT image when constructed, then lets the
 * caller either save that image as PNG or print it. The constructor renders through initImage and
 * takes a default name from the first node's text. If anything fails, the partial image is
 * disposed and nulled. saveImage and printImage return at once when there is no image, and each
 * disposes the image in its finally block, so one instance serves one save or print. File writing
 * runs in an Eclipse Job and printing runs on its own thread; both use ImageData copied on the
 * caller's thread before disposal. Errors are logged and shown through a dialog posted to the
 * display thread.
 */
package com.lanrira.studio.tools.visualizer.view;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.zest.core.widgets.GraphNode;

/**
 * Takes a snapshop image of the visualized model, and provide saving and printing of this snapshop image.
 */
public class VisualizerSnapshot
{
	private final Log logger = LogFactory.getLog(getClass());

    // Save dialog constants.
    private static final String DIALOG_TITLE = "lanriRa Visualizer";
    /**
     * Parallel to FILTER_NAMES: FileDialog pairs extensions and names by index, so "*.png" goes
     * with "Image Files".
     */
    private static final String FILTER_EXTENSIONS[] = new String[] { "*.png", "*.*" };
    private static final String FILTER_NAMES[] = new String[] { "Image Files", "All Files (*.*)" };

    // The parent shell which is used for dialogs creation.
    private final Shell parentShell;

    /**
     * Stays null when the graph has no nodes or rendering failed, and is reset to null after a
     * save or print; this instance disposes it.
     */
    private Image snapshotImage = null;
    private Point snapshotSize = null;
    /**
     * Null when the first node has no text, which makes getDefaultFileName fall back to its fixed
     * name.
     */
    private String defaultName = null;

    public VisualizerSnapshot(final Shell parent, final VisualizerGraph graph)
    {
        this.parentShell = parent;
        try
        {
        	// Exit if no nodes in the graph.
        	List<?> nodes = graph.getNodes();
        	// Leaves snapshotImage null with no error shown, so later saveImage or printImage
        	// calls do nothing.
        	if (nodes == null || nodes.isEmpty()) return;

        	// Copy image.
            initImage(parent, graph);

            // Extract default name for the image from the first root node.
            extractDefaultName((GraphNode) nodes.get(0));
        }
        catch (Throwable t)
        {
            // Throwable is caught so an OutOfMemoryError from a large image is reported too; a
            // cast failure in extractDefaultName after rendering also lands here, and the image is
            // freed.
            handleError(t, "initialize image");
            if (snapshotImage != null) snapshotImage.dispose();
            snapshotImage = null;
        }
    }

    /**
     * Logs the throwable, maps its type to a short label and shows the message; the message is
     * also returned so the save Job can put it in its status. Example: an IOException while saving
     * gives "Failed to save image: IO Error"; unlisted types give "Unknown Error".
     */
    private String handleError(final Throwable t, final String operation)
    {
        String result = null;

        logger.warn("VisualizerSnapshot failed to " + operation, t);

        String exceptionDescription = "Unknown Error";
        if (t instanceof OutOfMemoryError)
        {
            exceptionDescription = "Out of memory";
        }
        else if (t instanceof IOException)
        {
            exceptionDescription = "IO Error";
        }

        result = "Failed to " + operation + ": " + exceptionDescription;

        showError(result);

        return result;
    }

    private void showError(final String error) {
        // asyncExec lets the save Job and the printing thread report errors, since SWT dialogs may
        // only open on the display thread.
        parentShell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                MessageDialog.openError(parentShell, DIALOG_TITLE, error);
            }
        });
    }

    private void extractDefaultName(final GraphNode node)
    {
        defaultName = node.getText();
        if (defaultName != null)
        {
            // Dots become underscores, e.g. "a.b.C" gives "a_b_C", so "a_b_C.png" has a single dot
            // before its extension.
            defaultName = defaultName.replace('.', '_');
        }
    }

    private void initImage(final Shell parent, final VisualizerGraph graph)
    {
        // Extract absolute bounds of the image.
        IFigure graphContents = graph.getContents();
        Rectangle bounds = graphContents.getBounds();
        Dimension graphSize = graphContents.getSize();
        snapshotSize = new Point(graphSize.width, graphSize.height);

        Viewport graphViewport = graph.getViewport();
        org.eclipse.draw2d.geometry.Point viewLocation = graphViewport.getViewLocation();

        // Render a single portion of the visualizer.
        snapshotImage = new Image(null, snapshotSize.x, snapshotSize.y);
        GC gc = new GC(snapshotImage);
        try
        {
            SWTGraphics swtGraphics = new SWTGraphics(gc);
            // Shifts drawing so the contents' origin lands at image pixel (0,0); e.g. bounds at
            // (10,20) with view location (100,50) translates by (90,30).
            swtGraphics.translate(-1 * bounds.x + viewLocation.x, -1 * bounds.y + viewLocation.y);
            graphViewport.paint(swtGraphics);
            gc.copyArea(snapshotImage, 0, 0);
        }
        finally
        {
            // Frees the GC handle even if painting throws; the image itself is kept for saving or
            // printing.
            gc.dispose();
        }

        if (logger.isTraceEnabled())
        {
            logger.trace("Successfully copied visualized image, image size: " + snapshotSize);
        }
    }

    public void saveImage()
    {
        // verify image is initialized
        if (snapshotImage == null || snapshotImage.isDisposed()) return;

        // perform async operation
        try
        {
            // The file dialog runs here on the caller's thread; only the file write is deferred to
            // the Job.
            doSaveImage(parentShell);
        }
        catch (Throwable t)
        {
            handleError(t, "save image");
        }
        finally
        {
        	// if by any mean the image-saving occurred - the image must be disposed
            snapshotImage.dispose();
            // The image is gone whether the user saved, cancelled or hit an error, so a second
            // call returns at once.
            snapshotImage = null;
        }
    }

    private void doSaveImage(final Shell shell)
    {
        final String fileName = getFileName(shell);
        if (fileName == null) return;

        final ImageLoader loader = new ImageLoader();
        // Pixels are copied now because saveImage disposes snapshotImage as soon as this method
        // returns, before the Job runs.
        loader.data = getImageData();

        // create and start job for saving image
        final Job saveJob = new Job("Save Image") {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
                IStatus o = Status.OK_STATUS;
                // -1 is IProgressMonitor.UNKNOWN, giving an indeterminate progress bar.
                monitor.beginTask("Saveing Image", -1);
                try
                {
                    doSaveImage(fileName, loader);
                }
                catch (Throwable t)
                {
                    String message = handleError(t, "save image");
                    o = new Status(Status.ERROR, "com.lanrira.studio.tools", message);
                }
                monitor.done();
                return o;
            }
        };
        saveJob.schedule();
    }

    /**
     * Reopens the dialog until the user cancels, confirms an overwrite, or picks a missing file;
     * when the dialog prompts on its own, checkExisting is false and it opens only once.
     */
    private String getFileName(final Shell shell)
    {
        String result = null;

        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setFilterNames(FILTER_NAMES);
        dialog.setFilterExtensions(FILTER_EXTENSIONS);
        dialog.setFileName(getDefaultFileName());
        boolean checkExisting = ! setDialogOverwrite(dialog);
        do
        {
            result = dialog.open();
        } while (result != null && checkExisting && ! confirmOverwrite(result));

        return result;
    }

    /**
     * True when the file does not exist or the user agrees; any exception also yields true.
     */
    private boolean confirmOverwrite(final String fileName)
    {
        boolean result = true;
        try
        {
            File file = new File(fileName);
            if (file.exists())
            {
                result = MessageDialog.openQuestion(parentShell, DIALOG_TITLE, "Overwrite existing file " + file.getName()
                        + "?");
            }

        }
        catch (Throwable e)
        {
            // ignore
        }
        return result;
    }

    /**
     * Looks up setOverwrite(boolean) by reflection and turns on the dialog's own overwrite prompt
     * where it exists; getMethod throws rather than returning null when it is absent, which leaves
     * the result false.
     */
    private boolean setDialogOverwrite(final FileDialog dialog)
    {
        boolean result = false;

        try
        {
            Method setOverwriteMethod = dialog.getClass().getMethod("setOverwrite", Boolean.TYPE);
            if (setOverwriteMethod != null)
            {
                setOverwriteMethod.invoke(dialog, Boolean.TRUE);
                result = true;
            }
        }
        catch (Throwable e)
        {
            // ignore
        }

        return result;
    }

    private void doSaveImage(final String fileName, final ImageLoader loader)
    {
        // Always writes PNG, so "graph.jpg" chosen under "All Files" still gets PNG bytes.
        loader.save(fileName, SWT.IMAGE_PNG);

        if (logger.isTraceEnabled()) logger.trace("Successfully saved visualizer image to file: " + fileName);
    }

    private ImageData[] getImageData()
    {
        // A single-frame array, the form ImageLoader.data takes; Image.getImageData returns a copy
        // that outlives the image's disposal.
        return new ImageData[] { snapshotImage.getImageData() };
    }

    private String getDefaultFileName()
    {
        // With no node text this gives "lanriRa_snapshot.png".
        return (defaultName == null ? "lanriRa_snapshot" : defaultName) + ".png";
    }

    public void printImage()
    {
        // verify image is initialized
        if (snapshotImage == null || snapshotImage.isDisposed()) return;

        // perform async operation
        try
        {
            // The print dialog and Printer creation run on the caller's thread; only the printing
            // moves to a new thread.
            doPrintImage(parentShell, parentShell.getDisplay());
        }
        catch (Throwable t)
        {
            handleError(t, "print image");
        }
        finally
        {
            // image can be disposed after last print operation
            snapshotImage.dispose();
            snapshotImage = null;
        }
    }

    private void doPrintImage(final Shell shell, final Display display)
    {
        PrintDialog dialog = new PrintDialog(shell, SWT.NONE);
        PrinterData printerData = dialog.open();
        if (printerData == null) return;

        Printer printer = new Printer(printerData);

        // Calculate image scale
        Point screenDPI = display.getDPI();
        Point printerDPI = printer.getDPI();
        // Integer division: 600 dpi printer over 96 dpi screen gives 6, not 6.25.
        int scaleFactor = printerDPI.x / screenDPI.x;
        // A zero-sized client area yields just the trim, whose x and y are negated below as the
        // drawing position on the page.
        org.eclipse.swt.graphics.Rectangle trim = printer.computeTrim(0, 0, 0, 0);
        // Copied before the thread starts because printImage disposes snapshotImage as soon as
        // this method returns.
        final ImageData[] imageData = getImageData();

        // Print image
        Thread printingThread = new Thread("Printing")
        {
            @Override
            public void run()
            {
                try
                {
                    print(imageData, printer, scaleFactor, trim);
                }
                catch (Throwable t)
                {
                    handleError(t, "print image");
                }
                finally
                {
                    // The Printer is owned by this thread and is disposed here whether printing
                    // finished or failed.
                    printer.dispose();
                }
            }
        };
        printingThread.start();
    }

    private void print(final ImageData[] imageData, final Printer printer, final int scaleFactor,
            final org.eclipse.swt.graphics.Rectangle trim)
    {
        // The print job is named after the default file name, e.g. "a_b_C.png".
        if (printer.startJob(getDefaultFileName()))
        {
            if (printer.startPage())
            {
                GC gc = new GC(printer);
                // Images are tied to a device, so the pixels are rebuilt as an Image on the
                // printer before drawing.
                Image printerImage = new Image(printer, imageData[0]);
                // Draws the whole source scaled by the DPI ratio: a 200x100 image with factor 6
                // covers 1200x600 printer pixels.
                gc.drawImage(printerImage, 0, 0, imageData[0].width, imageData[0].height, -trim.x, -trim.y, scaleFactor
                        * imageData[0].width, scaleFactor * imageData[0].height);
                printerImage.dispose();
                gc.dispose();
                printer.endPage();
            }
        }
        // endJob runs even when startPage returned false, closing the job that was started.
        printer.endJob();
    }
}
