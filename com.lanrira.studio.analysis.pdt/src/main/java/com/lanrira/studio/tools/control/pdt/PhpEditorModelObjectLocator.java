/*
 * Adapts the resource model-object locator to the PHP editor. getRelevantEditorIds returns the
 * single PDT editor id, and performLateInitialization runs the base class's init only when late
 * initialization invokes it.
 */
package com.lanrira.studio.tools.control.pdt;

import com.lanrira.studio.core.system.ILateInitializer;
import com.lanrira.studio.tools.control.ResourceModelObjectLocator;

/**
 * Editor model object locator for PHP
 *
 */
public class PhpEditorModelObjectLocator extends ResourceModelObjectLocator
        implements ILateInitializer {

    private static final String[] EDITOR_IDS = new String[]{
            "org.eclipse.php.editor"
    };

    /* (non-Javadoc)
     * @see com.lanrira.studio.tools.control.ResourceModelObjectLocator#getRelevantEditorIds()
     */
    @Override
    public String[] getRelevantEditorIds() {
        return EDITOR_IDS;
    }

    /* (non-Javadoc)
     * @see com.lanrira.studio.core.system.ILateInitializer#performLateInitialization()
     */
    public void performLateInitialization() {
        super.init();
    }

}
