/*
 * Adds hover-only details to the labels of PHP associations on top of the generic association
 * labels. After the superclass fills the shared titles array, a function or method name gets its
 * argument list in place of "...", and a locatable item gets a location suffix in the post-name
 * slot. The location comes from the association's focused source object when there is one, and
 * otherwise from the adapter's own resource and start line. The helpers read the ShortName and
 * Path titles, so they run after the superclass call.
 */
package com.lanrira.studio.tools.navigator.view.pdt;

import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.ILocatableModelObject;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.IAssociationAdapter;
import com.lanrira.studio.tools.navigator.model.ILocatableAdapter;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;
import com.lanrira.studio.tools.navigator.view.AssociationLabelProvider;

public class PhpAssociationLabelProvider extends AssociationLabelProvider {
	
	@Override
	protected void fillTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter, String[] titles) {
		super.fillTitles(displayRole, objectAdapter, titles);
		
		// Argument substitution happens only for hover labels; other roles keep the superclass
		// short name.
		if (displayRole == DisplayRoleEnum.Hover) {
			handleHoverMethodArgs(objectAdapter, titles);
		}
		
		StringBuilder postNameSB = null;
		// Only locatable adapters on hover get a location here, so no other role gets location
		// text from this method.
		if (objectAdapter instanceof ILocatableAdapter && displayRole == DisplayRoleEnum.Hover) {
			if (postNameSB == null) {
				postNameSB = new StringBuilder();
			}
			
			this.addLocation(displayRole, (ILocatableAdapter)objectAdapter, titles, postNameSB);
		}
		
		// The post-name is written only when some text was built; an empty builder leaves the
		// title the superclass set.
		if (postNameSB != null) {
			String postName = postNameSB.toString();
			if (postName.length() > 0) {
				INavigatorObject.Title.PostName.setTitle(titles, postName);
			}
		}
	}
	
	// Replaces the "..." placeholder in a function or method name with its argument list
	private void handleHoverMethodArgs(IObjectAdapter objectAdapter, String[] titles) {
		// Objects that are not components, and component types other than function or method,
		// leave the titles unchanged.
		Object object = objectAdapter.getObject();
		if (object instanceof IComponent) {
			IComponent component = (IComponent) object;
			
			IMetamodelObject type = component.getType();
			if (type.equals(IPdtComponentProvider.ComponentType.Function.getMetamodelObject()) || 
					type.equals(IPdtComponentProvider.ComponentType.TypeMethod.getMetamodelObject())) {
				
				// Only a non-empty String property causes a change. For example, a short name
				// "foo(...)" with arguments "$a, $b" becomes "foo($a, $b)"; every "..." in the
				// name is replaced.
				Object argValue = component.getPropertyIfExists(IPdtComponentProvider.Property.Arguments.getFullName());
				if (argValue instanceof String) {
					String argValueString = (String)argValue;
					if (argValueString.length() > 0) {
						
						String curretName = INavigatorObject.Title.ShortName.getTitle(titles);
						String newName = curretName.replace("...", argValueString);
						
						INavigatorObject.Title.ShortName.setTitle(titles, newName);
					}
				}
			}
		}
	}
	
	/**
	 * Prefers the focus object that the source focus picks for an association and falls back to
	 * the adapter's own resource and start line.
	 */
	private void addLocation(DisplayRoleEnum displayRole, ILocatableAdapter objectAdapter, String[] titles, StringBuilder postNameSB){
		boolean fill = true;
		if (objectAdapter instanceof IAssociationAdapter) {
			ILocatableModelObject focusModelObject = getSourceFocus().getFocusModelObject((IAssociationAdapter)objectAdapter);
			if (focusModelObject != null) {
				IResource sourceResource = focusModelObject.getSourceResource();
				if (sourceResource != null) {
					doFillLocation(displayRole, sourceResource.getDisplayName(), sourceResource.getDisplayPath(), focusModelObject.getSourceStartLine(), titles, postNameSB);
				}
				// Once a focus object exists, the adapter's own location is not used, even when
				// the focus object has no resource; no location is added then.
				fill = false;
			}
		}
		
		if (fill) {
			IResource sourceResource = objectAdapter.getSourceResource();
			if (sourceResource != null) {
				doFillLocation(displayRole, sourceResource.getDisplayName(), sourceResource.getDisplayPath(), objectAdapter.getSourceStartPositionLineNumber(), titles, postNameSB);
			}
		}
	}
	
	private void doFillLocation(DisplayRoleEnum displayRole, String resourceName, String resourcePath, int line, String[] titles, StringBuilder sb) {
		String currentPath = INavigatorObject.Title.Path.getTitle(titles);
		String currentName = INavigatorObject.Title.ShortName.getTitle(titles);
		if (compareStrings(currentPath, resourcePath) && compareStrings(currentName, resourceName)) {
			if (line > 0) {
				if (displayRole == DisplayRoleEnum.Hover) {
					sb.append("at line ");
				} else {
					sb.append(" : ");
				}
				sb.append(line);
			}
		} else {
			sb.append("at ");
			if (displayRole == DisplayRoleEnum.Hover) {
				sb.append(resourcePath);
			}
			sb.append(resourceName);
			if (line > 0) {
				sb.append(" : ").append(line);
			}
			
			INavigatorObject.Title.PostName.setTitle(titles, sb.toString());
		}
	}

	/**
	 * Two nulls count as equal, and null never equals a non-null string.
	 */
	private boolean compareStrings(String currentString, String newString) {
		return currentString == null ? newString == null : currentString.equals(newString);
	}
}
