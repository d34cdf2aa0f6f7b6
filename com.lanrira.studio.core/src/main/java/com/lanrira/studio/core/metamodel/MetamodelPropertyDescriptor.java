package com.lanrira.studio.core.metamodel;

import java.io.Serializable;

/**
 * Describes one custom property of a metamodel object, as read from a
 * <code>&lt;custom-property name=".." type=".." default=".."/&gt;</code> element.
 * The ordinal is the index of the property's value in the model object's properties array.
 * The default value is typed by the property type: "boolean" gives a Boolean, "int"/"integer" an
 * Integer, any other type a String.
 */
public class MetamodelPropertyDescriptor implements Serializable, Cloneable, Comparable<MetamodelPropertyDescriptor> {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final String type;

	private final Object defaultValue;

	private int ordinal = -1;

	public MetamodelPropertyDescriptor(String name, String type, String defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = toTypedValue(type, defaultValue == null ? "" : defaultValue);
	}

	private static Object toTypedValue(String type, String value) {
		if ("boolean".equalsIgnoreCase(type)) {
			return Boolean.valueOf(value.trim());
		}
		if ("int".equalsIgnoreCase(type) || "integer".equalsIgnoreCase(type)) {
			return value.trim().length() == 0 ? Integer.valueOf(0) : Integer.valueOf(value.trim());
		}
		return value;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public MetamodelPropertyDescriptor clone() {
		try {
			return (MetamodelPropertyDescriptor) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public int compareTo(MetamodelPropertyDescriptor other) {
		return ordinal < other.ordinal ? -1 : (ordinal == other.ordinal ? 0 : 1);
	}

	@Override
	public String toString() {
		return name + "(" + type + ", " + ordinal + ")";
	}
}
