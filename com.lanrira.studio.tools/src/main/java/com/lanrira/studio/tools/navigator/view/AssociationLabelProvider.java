package com.lanrira.studio.tools.navigator.view;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ILocatableModelObject;
import com.lanrira.studio.tools.common.ImageSize;
import com.lanrira.studio.tools.control.SourceRange;
import com.lanrira.studio.tools.navigator.model.AssociationVnodeAdapter;
import com.lanrira.studio.tools.navigator.model.ComponentAdapter;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.IAssociationAdapter;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.model.VnodeAdapter;

import org.eclipse.swt.graphics.Image;

/**
 * Labels the objects of one association kind: an association line shows the far-end component with
 * the kind's title as pre-name; a virtual node shows the title (or, for an invocation node, the
 * invoked component) and the count of its objects. The source range follows the source focus.
 */
public class AssociationLabelProvider extends ComponentLabelProvider
{
	/**
	 * The model object an association adapter is located at.
	 */
	public static enum SourceFocus
	{
		/** Where the association is written (e.g. the call site). */
		Association
		{
			public ILocatableModelObject getFocusModelObject(IAssociationAdapter adapter) { return adapter.getAssociation(); }
		},
		/** The component the association starts from. */
		Source
		{
			public ILocatableModelObject getFocusModelObject(IAssociationAdapter adapter) { return adapter.getSourceComponent(); }
		},
		/** The component at the far end. */
		Target
		{
			public ILocatableModelObject getFocusModelObject(IAssociationAdapter adapter) { return adapter.getComponent(); }
		};

		public abstract ILocatableModelObject getFocusModelObject(IAssociationAdapter adapter);
	}

	/* ----- members ----- */
	private String title = null;
	private SourceFocus sourceFocus = SourceFocus.Association;

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public SourceFocus getSourceFocus()
	{
		return sourceFocus;
	}

	public void setSourceFocus(SourceFocus sourceFocus)
	{
		this.sourceFocus = sourceFocus;
	}

	@Override
	protected void fillTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter, String[] titles)
	{
		if (objectAdapter instanceof VnodeAdapter) {
			VnodeAdapter vnode = (VnodeAdapter) objectAdapter;
			if (objectAdapter instanceof IAssociationAdapter && ((IAssociationAdapter) objectAdapter).getComponent() != null) {
				// an invocation node stands for the invoked component
				IComponent component = ((IAssociationAdapter) objectAdapter).getComponent();
				INavigatorObject.Title.ShortName.setTitle(titles, getComponentName(displayRole, component));
				if (title != null)
					INavigatorObject.Title.PreName.setTitle(titles, title);
			} else {
				INavigatorObject.Title.ShortName.setTitle(titles, title);
			}
			INavigatorObject.Title.PostName.setTitle(titles, "(" + vnode.getAssociatedObjectsCount() + ")");
		} else if (objectAdapter instanceof ComponentAdapter) {
			super.fillTitles(displayRole, objectAdapter, titles);
			if (title != null)
				INavigatorObject.Title.PreName.setTitle(titles, title);
		} else {
			logger.error( "unknown object type: " + objectAdapter );
			fillErrorTitles(titles);
		}
	}

	@Override
	public Image getImage(IObjectAdapter objectAdapter)
	{
		Image result = null;
		if (objectAdapter instanceof AssociationVnodeAdapter) {
			result = imageRepository.getObjectImage(((AssociationVnodeAdapter) objectAdapter).getAssociationType(), ImageSize.Small);
		} else if (objectAdapter instanceof VnodeAdapter && objectAdapter instanceof IAssociationAdapter) {
			result = imageRepository.getObjectImage(((IAssociationAdapter) objectAdapter).getComponent(), ImageSize.Small);
		} else {
			result = super.getImage(objectAdapter);
		}
		return result;
	}

	@Override
	public SourceRange getSourceRange(IObjectAdapter objectAdapter)
	{
		SourceRange result = null;
		if (objectAdapter instanceof IAssociationAdapter) {
			ILocatableModelObject focusModelObject = sourceFocus.getFocusModelObject((IAssociationAdapter) objectAdapter);
			if (focusModelObject != null)
				result = new SourceRange(focusModelObject, false);
		} else {
			result = super.getSourceRange(objectAdapter);
		}
		return result;
	}
}
