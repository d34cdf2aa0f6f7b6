/*
 * Splits a qualified name at the last separator into a name and a path, stored as namePath[0] and
 * namePath[1]; the path keeps the trailing separator, so getFullName rebuilds the input by plain
 * concatenation.
 */
package com.lanrira.studio.core.utils;

import com.lanrira.studio.core.metamodel.IMetamodelObject;

public class FullName {
		
	private String[] namePath = null;

	public static FullName fromFullNameAndSeparator(String fullName, String separator) {
		String[] splitName = splitName(fullName, separator);
		return new FullName(splitName);
	}

	/**
	 * The separator comes from the given metamodel object.
	 */
	public FullName(IMetamodelObject type, String fullName) {
		namePath = splitName(fullName, type.getPathSeparator());
	}

	private FullName(String[] namePath) {
		this.namePath = namePath;
	}


	public String getName() {
		return namePath == null ? "" : namePath[0];
	}

	public String getPath() {
		return namePath == null ? "" : namePath[1];
	}

	public String getFullName() {
		return namePath == null ? "" : namePath[1] + namePath[0];
	}

	public boolean hasPath() {
		return namePath == null ? false : namePath[1].length() > 0;
	}
	
	public static String[] splitName(String fullName, String separator) {
		// Example: "a.b.c" with "." gives lastIndexOf 3, splitIndex 4, name "c" and path "a.b."; a
		// null separator, or one not found, yields the whole string as name and "" as path.
		int delimIndex = separator == null ? -1 : fullName.lastIndexOf(separator);
		if (delimIndex >= 0) {
			int splitIndex = delimIndex + separator.length(); 
			return new String[] {fullName.substring(splitIndex), fullName.substring(0, splitIndex)};
		}
		else
			return new String[] {fullName, ""};
	}
	
	public static String[] splitNameUsingChar(String fullName, char separator) {
		// The zero char counts as no separator.
		int delimIndex = separator == 0 ? -1 : fullName.lastIndexOf(separator);
		if (delimIndex >= 0) {
			int splitIndex = delimIndex + 1; 
			return new String[] {fullName.substring(splitIndex), fullName.substring(0, splitIndex)};
		}
		else
			return new String[] {fullName, ""};
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		if (namePath == null) {
			sb.append("null");
		}
		else {
			sb.append(namePath[1]).append(", ").append(namePath[0]);
		}
		sb.append(']');
		
		return sb.toString();
	}
	
	
	
}
