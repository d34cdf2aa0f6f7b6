package com.lanrira.studio.tools.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A field editor that only shows (wrapped) text across all columns, e.g. an intro, a note or, with
 * empty text, a spacer. It has no preference of its own.
 */
public class OutputTextFieldEditor extends FieldEditor {

	/** Width at which the text wraps, in pixels. */
	private static final int WRAP_WIDTH = 450;

	/** Set by doFillIntoGrid, which runs inside the super constructor (so no initializer here). */
	private Label textLabel;

	public OutputTextFieldEditor(String text, Composite parent) {
		super("", text, parent); //$NON-NLS-1$
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) textLabel.getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		textLabel = new Label(parent, SWT.WRAP);
		textLabel.setText(getLabelText());
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, numColumns, 1);
		gridData.widthHint = WRAP_WIDTH;
		textLabel.setLayoutData(gridData);
	}

	@Override
	public int getNumberOfControls() {
		return 1;
	}

	@Override
	protected void doLoad() {
	}

	@Override
	protected void doLoadDefault() {
	}

	@Override
	protected void doStore() {
	}

	/**
	 * Nothing is stored, not even after Restore Defaults.
	 */
	@Override
	public void store() {
	}
}
