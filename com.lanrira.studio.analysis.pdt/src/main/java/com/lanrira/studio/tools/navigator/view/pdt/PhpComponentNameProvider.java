/*
 * Gives the navigator names and paths for PHP component types; isRelevantFor selects them by a
 * "php-" prefix on the metamodel object name. On hover, a function or method with a non-empty
 * Arguments property shows its display name with "..." replaced by the arguments. Every other case
 * uses the plain display name. The path is the display path with one leading backslash removed.
 */
package com.lanrira.studio.tools.navigator.view.pdt;

import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider;
import com.lanrira.studio.core.extensions.IMetamodelObjectSpecificService;
import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.view.IComponentNameProvider;

import org.apache.commons.lang.StringUtils;

public class PhpComponentNameProvider implements IComponentNameProvider, IMetamodelObjectSpecificService {

	@Override
	public String getComponentName(DisplayRoleEnum displayRole, IComponent component) {
		String result = null;
		
		if (displayRole == DisplayRoleEnum.Hover) {
			result = getMethodHoverName(component);
		}
		// Covers non-hover roles and the cases where getMethodHoverName found nothing to
		// substitute.
		if (result == null) {
			result = component.getDisplayName();
		}
		return result;
	}
	
	/**
	 * Returns null when the type is neither function nor method, or when the arguments are
	 * missing, not a String, or empty; the caller treats null as "use the display name".
	 */
	private String getMethodHoverName(IComponent component) {
		String result = null;
		
		IMetamodelObject type = component.getType();
		if (type.equals(IPdtComponentProvider.ComponentType.Function.getMetamodelObject()) || 
				type.equals(IPdtComponentProvider.ComponentType.TypeMethod.getMetamodelObject())) {
			
			Object argValue = component.getPropertyIfExists(IPdtComponentProvider.Property.Arguments.getFullName());
			if (argValue instanceof String) {
				String argValueString = (String)argValue;
				if (argValueString.length() > 0) {
					String curretName = component.getDisplayName();
					result = curretName.replace("...", argValueString);
				}
			}
		}
		
		return result;
	}

	@Override
	public String getComponentPath(DisplayRoleEnum displayRole, IComponent component) {
		String result = component.getDisplayPath();
		StringUtils.removeStart(result, "\\");
		if (result != null) {
			// Removes a single leading backslash, so "\Foo\Bar" becomes "Foo\Bar" and "\\Foo"
			// becomes "\Foo"; a null path is returned as null.
			result = StringUtils.removeStart(result, "\\");
		}
		return result;
	}

	@Override
	public MetamodelObjectTypeEnum getGeneralRelevantType() {
		return MetamodelObjectTypeEnum.ComponentType;
	}

	@Override
	public boolean isRelevantFor(IMetamodelObject metamodelObject) {
		// Matching is case-sensitive and by prefix only: "php-class" matches, while "PHP-class"
		// does not.
		return metamodelObject.getName().startsWith("php-");
	}
}
