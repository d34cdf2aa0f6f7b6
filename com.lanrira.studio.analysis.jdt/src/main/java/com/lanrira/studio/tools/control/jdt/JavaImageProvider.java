package com.lanrira.studio.tools.control.jdt;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.metamodel.MetamodelPropertyDescriptor;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.tools.common.AbstractImageProvider;
import com.lanrira.studio.tools.common.ImageSize;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaElementImageDescriptor;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The image provider for Java components. It is based on the fact, that JDT images are created using
 * "shared image" mechanism: they are registered in the workbench plug-in registry and may be accessed
 * using "symbolic name" (see {@link ISharedImages}). The code returned for the JDT images is a list
 * of identifiers the image "depends" on.<br><br>
 * 
 * So, the suggested way to render icon for the java component is to create its unique code based on the
 * values of its properties, like, type, access and overlaid flags. Then the calculated code could be used
 * to locate the image descriptor in the shared images registry.
 * 
 */
public class JavaImageProvider extends AbstractImageProvider
{
	/**
	 * This class logger.
	 */
	protected transient Log logger = LogFactory.getLog(getClass());

	/**
	 * The "componentType.name -> image code" mapping.
	 */
	private Map<String, String> componentTypeMapping = null;
	/**
	 * The metamodel repo.
	 */
	private IMetamodelRepository metamodelRepository = null;

	/**
	 * The delimiter for the image code items.
	 */
	private static final String DELIM = "|";
	/**
	 * The image code prefix for the components.
	 */
	private static final String COMPONENT_PREFIX = "JavaComponent";
	/**
	 * The image code prefix for the associations.
	 */
	private static final String ASSOCIATION_PREFIX = "JavaAssociation";
	/**
	 * The image code value to indicate unknown entity kind.
	 */
	private static final String UNKNOWN = "JavaUnknown";
	/**
	 * The property value to indicate an access property name.
	 */
	private static final String ACCESS_PROPERTY = "access";
	/**
	 * The image code value for default property value.
	 */
	private static final String DEFAULT_VALUE = "default";
	/**
	 * The image code value of a boolean property that is set.
	 */
	private static final String TRUE_VALUE = "true";
	/**
	 * The image code value properties whose values considered unimportant and ignored.
	 */
	private static final String IGNORE_VALUE = "ignore";
	/**
	 * The set of boolean properties that plays role in creating the image code.
	 */
	private static final String[] BOOLEAN_PROPERTIES = { "abstract", "final", "static" };

	/**
	 * The simple mutator.
	 * @param componentTypeMapping The componentTypeMapping to set.
	 */
	public void setComponentTypeMapping(Map<String, String> componentTypeMapping)
	{
		this.componentTypeMapping = componentTypeMapping;
	}

	/**
	 * The simple mutator.
	 * @param metamodelRepository The metamodelRepository to set.
	 */
	public void setMetamodelRepository(IMetamodelRepository metamodelRepository)
	{
		this.metamodelRepository = metamodelRepository;
	}

	@Override
	public String getImageCode(Object object)
	{
		String result = null;

		// Objects that are not components get a null code.
		if (object instanceof IComponent)
		{
			result = getComponentCode((IComponent) object);
		}

		return result;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String code, ImageSize size)
	{
		// The code layout is prefix|typeName|access|abstract|final|static, e.g.
		// "JavaComponent|javaX|default|false|true|false". At least the prefix token must be
		// present.
		StringTokenizer st = new StringTokenizer(code, DELIM);

		String type = st.nextToken();

		ImageDescriptor result = null;
		if (type.equals(COMPONENT_PREFIX))
		{
			result = createComponentImage(st, size);
		}
		else if (type.equals(ASSOCIATION_PREFIX))
		{
			result = createAssociationImage(st, size);
		}

		// An unknown prefix, an association, or a failed lookup all fall back to the unknown
		// image.
		if (result == null)
		{
			result = createUnknownImage(size);
		}

		return result;
	}

	/**
	 * Searches for the image descriptor by component type and access property values.
	 * @param st The token to get type and access property values.
	 * @param size The image size.
	 * @return The image descriptor for the component.
	 */
	private ImageDescriptor createComponentImage(StringTokenizer st, ImageSize size)
	{
		ImageDescriptor descriptor = null;
		// The tokens are read in the order getComponentCode writes them: type name first, then
		// access.
		String typeName = st.nextToken();
		String accessValue = st.nextToken();

		String code = findSharedImageCode(typeName, accessValue);

		if (code != null)
		{
			if (logger.isTraceEnabled())
			{
				logger.trace(new StringBuilder("Found image code for ").append(typeName).append("/").append(
						accessValue).append(", code: ").append(code).toString());
			}

			// This consumes the remaining three tokens, one per entry of BOOLEAN_PROPERTIES.
			int flags = findJavaElementImageDescriptorFlags(st);

			descriptor = JavaUI.getSharedImages().getImageDescriptor(code);

			if (descriptor == null)
			{
				if (logger.isWarnEnabled())
				{
					logger
							.warn(new StringBuilder("Found code, but failed to find image for ").append(typeName)
									.append("/").append(accessValue).append(", code: ").append(code).toString());
				}
			}
			else if (flags != 0)
			{
				// The base icon is wrapped only when at least one overlay flag is set, using the
				// requested size.
				descriptor = new JavaElementImageDescriptor(descriptor, flags, size.getSize());
			}
		}
		else if (logger.isWarnEnabled())
		{
			logger.warn(new StringBuilder("Image code not found for ").append(typeName).append("/").append(
					accessValue).toString());
		}

		return descriptor;
	}

	/**
	 * Determines the value of {@link JavaElementImageDescriptor} flags for boolean-type image code
	 * properties ({@link #BOOLEAN_PROPERTIES}).
	 * @param st The image code tokenizer.
	 * @return The parsed overlay flags.
	 */
	private int findJavaElementImageDescriptorFlags(StringTokenizer st)
	{
		int result = 0;
		// Position decides the flag, so this order must match the loop in getComponentCode.
		for (String propertyName : BOOLEAN_PROPERTIES)
		{
			String value = st.nextToken();

			if (TRUE_VALUE.equalsIgnoreCase(value))
			{
				// The upper-cased property name is the constant name, e.g. "static" becomes
				// STATIC. An absent constant adds 0, so no overlay is drawn.
				result |= getJavaElementImageDescriptorMemberValue(propertyName.toUpperCase());
			}
		}
		return result;
	}

	/**
	 * Using reflection determines the value of constant in the {@link JavaElementImageDescriptor} class.
	 * @param memberName The constant name.
	 * @return The corresponding values.
	 */
	private int getJavaElementImageDescriptorMemberValue(String memberName)
	{
		try
		{
			Field field = JavaElementImageDescriptor.class.getField(memberName);
			// The field is static, so the instance argument is not used.
			int result = field.getInt(JavaElementImageDescriptor.class);
			return result;
		}
		catch (SecurityException e)
		{
			// Any reflection failure yields 0 and leaves that flag unset.
			return 0;
		}
		catch (NoSuchFieldException e)
		{
			return 0;
		}
		catch (IllegalArgumentException e)
		{
			return 0;
		}
		catch (IllegalAccessException e)
		{
			return 0;
		}
		catch (ClassCastException e)
		{
			return 0;
		}
	}

	/**
	 * Searches for the code of shared image name, based on the item type and access property name.
	 * @param typeName The item type.
	 * @param accessValue The item access (could be <code>null</code>).
	 * @return The item shared image code, based on the type and (optional) access values.
	 */
	private String findSharedImageCode(String typeName, String accessValue)
	{
		String basicCode = findTypeMapping(typeName);

		String result = null;

		// Lookup order for basic code X and access "private" is X_PRIVATE, then X itself, then
		// X_DEFAULT. The first constant that exists wins.
		if ((accessValue != null) && (accessValue.length() > 0))
		{
			String fullCode = new StringBuilder(basicCode).append("_").append(accessValue.toUpperCase())
					.toString();
			result = getSharedImageMemberValue(fullCode);
		}

		if (result == null)
		{
			// This is also reached directly when access is empty or null.
			result = getSharedImageMemberValue(basicCode);
		}

		if (result == null)
		{
			String fullCode = new StringBuilder(basicCode).append("_DEFAULT").toString();
			result = getSharedImageMemberValue(fullCode);
		}

		return result;
	}

	/**
	 * Using reflection determines the value of constant in the {@link ISharedImages} interface.
	 * @param memberName The constant name.
	 * @return The corresponding value.
	 */
	private String getSharedImageMemberValue(String memberName)
	{
		try
		{
			// ISharedImages constants are static String keys. A non-String field raises
			// ClassCastException, which is caught and yields null.
			Field field = ISharedImages.class.getField(memberName);
			String result = (String) field.get(ISharedImages.class);
			return result;
		}
		catch (SecurityException e)
		{
			return null;
		}
		catch (NoSuchFieldException e)
		{
			return null;
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		catch (IllegalAccessException e)
		{
			return null;
		}
		catch (ClassCastException e)
		{
			return null;
		}
	}

	/**
	 * Looks for the item type mapping.
	 * @param typeName The type name.
	 * @return The corresponding type mapping.
	 */
	private String findTypeMapping(String typeName)
	{
		// componentTypeMapping must be set before any lookup. An unmapped type is retried with its
		// metamodel parent, recursively, and UNKNOWN is returned when no ancestor is mapped.
		String result = componentTypeMapping.get(typeName);
		if (result != null)
		{
			return result;
		}
		String superTypeName = getSuperTypeName(typeName);
		if (superTypeName != null)
		{
			return findTypeMapping(superTypeName);
		}
		return UNKNOWN;
	}

	/**
	 * Finds the super name for the component with given type.
	 * @param typeName The component type name.
	 * @return The super type name or <code>null</code> if not found.
	 */
	private String getSuperTypeName(String typeName)
	{
		// Without a repository there is no supertype walk, so only direct mappings apply.
		if (metamodelRepository != null)
		{
			IMetamodelObject currentObject =
				metamodelRepository.getObject(MetamodelObjectTypeEnum.ComponentType, typeName);
			if (currentObject != null)
			{
				IMetamodelObject superObject = currentObject.getParent();
				if (superObject != null)
				{
					return superObject.getName();
				}
			}
		}
		return null;
	}

	/**
	 * Association images are not supported.
	 * @param st The image code tokenizer.
	 * @param size The image size.
	 * @return Always <code>null</code>.
	 */
	private ImageDescriptor createAssociationImage(StringTokenizer st, ImageSize size)
	{
		return null;
	}

	/**
	 * Gets the code for the java component.
	 * @param component The java component.
	 * @return The component code or <code>null</code> if code was not determined.
	 */
	private String getComponentCode(IComponent component)
	{
		String result = null;
		// Only type names starting with "java" get a code; every other component returns null.
		if (component.getType().getName().startsWith("java"))
		{
			StringBuilder sb = new StringBuilder();

			sb.append(COMPONENT_PREFIX).append(DELIM).append(component.getType().getName()).append(DELIM);

			MetamodelPropertyDescriptor propDesc = component.getType().getPropertyDescriptor(ACCESS_PROPERTY);
			if (propDesc != null)
			{
				String value = (String) component.getProperty(ACCESS_PROPERTY);

				// When the access equals the descriptor's default it is written as "default", so
				// the X_DEFAULT constant is tried first.
				if (value.equals(propDesc.getDefaultValue()))
				{
					sb.append(DEFAULT_VALUE);
				}
				else
				{
					sb.append(value);
				}
			}
			else
			{
				// Types without an access property get the "ignore" placeholder, which keeps the
				// boolean tokens at fixed positions.
				sb.append(IGNORE_VALUE);
			}

			for (String property : BOOLEAN_PROPERTIES)
			{
				sb.append(DELIM);
				// Each value is written in its string form. Later, only a case-insensitive "true"
				// sets an overlay flag.
				String value = String.valueOf(component.getPropertyIfExists(property));
				if (value != null)
				{
					sb.append(value);
				}
				else
				{
					sb.append(IGNORE_VALUE);
				}
			}

			result = sb.toString();
		}
		return result;
	}
}
