package com.lanrira.studio.analysis.eclipse.jdt;

/**
 * The kinds of Java types, each giving the native component kind of
 * {@link IJdtComponentProvider} for a top-level, inner or static nested type.
 */
public enum ComponentTypeEnum
{
	Class(IJdtComponentProvider.COMPONENT_TOP_LEVEL_CLASS, IJdtComponentProvider.COMPONENT_INNER_CLASS,
			IJdtComponentProvider.COMPONENT_STATIC_NESTED_CLASS),
	Interface(IJdtComponentProvider.COMPONENT_TOP_LEVEL_INTERFACE, IJdtComponentProvider.COMPONENT_INNER_INTERFACE,
			IJdtComponentProvider.COMPONENT_STATIC_NESTED_INTERFACE),
	// There is no static nested enum kind, so nested enums are always inner enums.
	Enum(IJdtComponentProvider.COMPONENT_TOP_LEVEL_ENUM, IJdtComponentProvider.COMPONENT_INNER_ENUM,
			IJdtComponentProvider.COMPONENT_INNER_ENUM);

	private final String topLevelType;
	private final String innerType;
	private final String staticNestedType;

	private ComponentTypeEnum(String topLevelType, String innerType, String staticNestedType)
	{
		this.topLevelType = topLevelType;
		this.innerType = innerType;
		this.staticNestedType = staticNestedType;
	}

	/**
	 * @param isInner true for a type nested in another type
	 * @param isStatic true for a type declared static; only used for nested types
	 * @return the native component kind
	 */
	public String getType(boolean isInner, boolean isStatic)
	{
		if (!isInner)
		{
			return topLevelType;
		}
		return isStatic ? staticNestedType : innerType;
	}
}
