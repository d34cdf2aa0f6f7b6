/*
 * Translates PHP model components into string image codes and decodes those codes into image
 * descriptors. getImageCode encodes only types starting with "php-" as "|"-separated parts:
 * prefix, type, then access and "-"-joined flags, or a "-virtual" suffix on the type.
 * getImageDescriptor hands codes with the component prefix to ComponentImageCode. That class
 * resolves the type through componentTypeMapping, walking metamodel parents and falling back to
 * the unknown entry, and appends an access value to the field name. It turns flags into a bit mask
 * and loads the image either from this plugin's files or from a PHPPluginImages field. The mapping
 * must be set before decoding; without a repository no parent lookup happens.
 */
package com.lanrira.studio.tools.control.pdt;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IModelObject;
import com.lanrira.studio.core.repository.metamodel.IMetamodelRepository;
import com.lanrira.studio.tools.common.AbstractFileImageProvider;
import com.lanrira.studio.tools.common.ImageSize;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.php.internal.ui.util.PHPElementImageDescriptor;
import org.eclipse.php.internal.ui.util.PHPPluginImages;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

public class PdtImageProvider extends AbstractFileImageProvider {
	private final Log logger = LogFactory.getLog(getClass());

	private static final String DELIM = "|";
	private static final String COMPONENT_PREFIX = "PhpComponent";
	private static final String PHP_UNKNOWN = "PhpUnknown";
	private static final String LOCAL_FILE_PREFIX = "model16";
	
	private static final String VIRTUAL = "virtual";

	/**
	 * getAccessValueFor returns the "access" property unvalidated; isAccessValue matches constant
	 * names ignoring case.
	 */
	private enum AccessValue {
		Public,
		Private,
		Protected
		;
		
		private static final String ACCESS_PROPERTY = "access";

		public static String getAccessValueFor(IModelObject component){
			String result = null;
	        Object value = component.getPropertyIfExists(ACCESS_PROPERTY);
	        if (value instanceof String){
	        	result = (String) value;
	        }
			return result;
		}
		
		public static boolean isAccessValue(String accessName){
			boolean result = false;
			for (AccessValue value : AccessValue.values()) {
				if (value.name().equalsIgnoreCase(accessName)){
					result = true;
					break;
				}
			}
			return result;
		}

	}

	/**
	 * Codes are ORed into a mask; each flag reads the boolean property named by its lowercased
	 * name, such as "abstract".
	 */
	private enum Flag {
		Abstract(4),
		Final(8),
		Static(1)
		;
    	private static final String FLAG_DELIM = "-"; 

		final int flagCode;
	    final String propertyName;
	    
	    Flag(int flagCode){
	    	this.flagCode = flagCode;
	    	this.propertyName = name().toLowerCase(); 
	    }
	    
	    private boolean useFor(IModelObject component){
	    	boolean result = false;
	        Object value = component.getPropertyIfExists(propertyName);
	        if (value instanceof Boolean){
	        	result = ((Boolean)value).booleanValue();
	        }
	    	return result;
	    }
	    
	    /**
	     * Joins the set flags in declaration order, so abstract plus static gives
	     * "Abstract-Static"; the result is null when no flag is set.
	     */
	    public static String getPropertiesStringFor(IModelObject component){
	    	String result = null;
	    	StringBuilder sb = null;
	    	for (Flag flag : Flag.values()) {
				if (flag.useFor(component)){
					if (sb==null){
						sb = new StringBuilder();
					}else{
						sb.append(FLAG_DELIM);
					}
					sb.append(flag.name());
				}
			}
	    	if (sb!=null){
	    		result = sb.toString();
	    	}
	    	return result;
	    }
	    
	    /**
	     * The reverse of getPropertiesStringFor: "Abstract-Static" gives 4 | 1 = 5, and null gives
	     * 0. Enum.valueOf throws for a token that is not a constant name.
	     */
	    public static int getFlagCodeForPropertiesString(String propertiesString){
	    	int result = 0;
	    	
	    	if (propertiesString!=null){
	    		StringTokenizer tokenizer = new StringTokenizer(propertiesString, FLAG_DELIM);
	    		while(tokenizer.hasMoreTokens()){
	    			String token = tokenizer.nextToken();
	    			Flag flag = Flag.valueOf(token);
	    			assert(flag!=null);
	    			result |= flag.flagCode;
	    		}
	    	}
	    	return result;
	    }
	}

	@Override
	protected Bundle getPluginBundle() {
		// Base class uses this bundle to load local image files.
		return Platform.getBundle("com.lanrira.studio.analysis.pdt");
	}
	
	private IMetamodelRepository metamodelRepository = null;
	private Map<String, String> componentTypeMapping = null;
	
	public void setMetamodelRepository(IMetamodelRepository metamodelRepository) {
		this.metamodelRepository = metamodelRepository;
	}
	
	public void setComponentTypeMapping(Map<String, String> componentTypeMapping) {
		this.componentTypeMapping = componentTypeMapping;
	}

	@Override
	public String getImageCode(Object object) {
		String result = null;
		if (object instanceof IComponent) {
			result = getComponentCode((IComponent) object);
		}
		return result;
	}


	private String getComponentCode(IComponent component) {
		String result = null;
		String typeName = component.getType().getName();
		
		// Other types get a null code. For example, php-method with access "public" and final plus
		// static flags encodes as "PhpComponent|php-method|public|Final-Static".
		if (typeName.startsWith("php-")) {
			StringBuilder sb = new StringBuilder();
			sb.append(COMPONENT_PREFIX).append(DELIM).append(typeName);
			if (component.getDeclarationStatus() == IComponent.DeclarationStatus.Virtual){
				// The suffix joins the type with "-", not "|", so it becomes part of the type
				// token looked up in the mapping, and no access or flags follow.
				sb.append(Flag.FLAG_DELIM).append(VIRTUAL);
			}else{
				String accessString = AccessValue.getAccessValueFor(component);
				if (accessString!=null){
					sb
						.append(DELIM)
						.append(accessString);
				}
				String propertiesString = Flag.getPropertiesStringFor(component);
				if (propertiesString!=null){
					sb
						.append(DELIM)
						.append(propertiesString);
				}
			}
			result = sb.toString();
		}
		return result;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String code, ImageSize size) {
		StringTokenizer tokenizer = new StringTokenizer(code, DELIM);
		String type = tokenizer.nextToken();

		ImageDescriptor result = null;
		if (type.equals(COMPONENT_PREFIX)) {
			result = createComponentImage(tokenizer, size);
		}

		// Any code that is unrecognised or cannot be decoded falls back to the unknown image.
		if (result == null) {
			result = createUnknownImage(size);
		}

		return result;
	}

	private ImageDescriptor createComponentImage(StringTokenizer tokenizer, ImageSize size) {
		ImageDescriptor result = null;
		
		ComponentImageCode code = new ComponentImageCode(tokenizer);
		if (code.isValid()){
			if (logger.isTraceEnabled()){
				logger.trace("Generating image for code: " + code);
			}
			result = code.generateImageDescriptor(size);
		}
		return result;
	}
	
	private class ComponentImageCode {
    	private String fieldName;
    	private int flags;
    	
    	/**
    	 * Decoding "php-method|public|Final-Static" where the mapping gives "M": "public" is an
    	 * access value, so fieldName becomes "MPUBLIC" and flags become 8 | 1 = 9. Without an
    	 * access token, the next token is taken as flags directly.
    	 */
    	protected ComponentImageCode(StringTokenizer tokenizer){
			String flagsString = null;
			String typeName = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
			if (typeName != null && typeName.length() > 0) {
				fieldName = findTypeMapping(typeName);
				if (fieldName != null && fieldName.length() > 0) {
					// Sometimes we have a field name that is immediately followed by the flags string. Detect this and split additional part on this case.
					if (fieldName.contains(DELIM)){
						StringTokenizer fieldTokenizer = new StringTokenizer(fieldName, DELIM);
						fieldName = fieldTokenizer.nextToken();
						flagsString = fieldTokenizer.nextToken();
					}else{
						if (tokenizer.hasMoreTokens()){
				            flagsString = tokenizer.nextToken();
								
							// Access string detection. If after the field name there is an access string
							// then append to the field name
							if(AccessValue.isAccessValue(flagsString)){
								// Field name is the image name plus the access value in uppercase
								fieldName += flagsString.toUpperCase();
								// Flags string will appear last if it was specified
								if (tokenizer.hasMoreTokens()){
									flagsString = tokenizer.nextToken();
								}else{
									flagsString = null;
								}
							}
						}
					}
				} else {
					logger.warn("Failed to find image code");
				}
			}else{
				logger.warn("Failed to get type name from image code");
			}
			
			// flags stays 0 when no flags string is present.
			if (flagsString!=null){
				this.flags = Flag.getFlagCodeForPropertiesString(flagsString);
			}
    	}
    	
    	protected boolean isValid(){
    		boolean result = false;
    		if (fieldName!=null){
    			result = true;
    		}
    		return result;
    	}

		protected ImageDescriptor generateImageDescriptor(ImageSize size) {
			ImageDescriptor result = null;
			// The prefix picks between this plugin's image files and PDT's images.
			if (fieldName.startsWith(LOCAL_FILE_PREFIX)){
				result = generateImageDescriptorFromLocal(size);
			}else{
				result = generateImageDescriptorFromPdt(size);
			}
			return result;
		}

		protected ImageDescriptor generateImageDescriptorFromLocal(ImageSize size) {
			ImageDescriptor result = getImageDescriptorFromFile(fieldName, size); 
			return result;
		}

		protected ImageDescriptor generateImageDescriptorFromPdt(ImageSize size) {
			ImageDescriptor result = null;
			if (isValid()) {
				try {
					// Class.getField finds public fields only; the static value is read with a
					// null target.
					Field field = PHPPluginImages.class.getField(fieldName);
					Object value = field.get(null);
					if (value instanceof ImageDescriptor){
						result = (ImageDescriptor)value;
						// The overlay is applied only when some flag is set; String values are
						// used as registry keys with no overlay.
						if (flags>0){
							result = new PHPElementImageDescriptor(result, flags, size.getSize());
						}
					}else if (value instanceof String){
						Image image = PHPPluginImages.get((String)value);
						if (image!=null){
							result = ImageDescriptor.createFromImage(image);
						}
					}else{
						logger.debug("Failed to get field value for code: " + fieldName + ", returned: " + value);
					}
				} catch (Throwable t) {
					// Any failure, such as a missing field, yields null, so the caller shows the
					// unknown image instead.
					logger.debug("Failed to get field value for code: " + fieldName, t);
				}
			}
			return result;
		}

		@Override
		public String toString() {
			return "ImageCode [fieldName=" + fieldName + ", flags=" + flags + "]";
		}
    	

    }
	
    /**
	 * Lookup type mappings, falling back to the closest parent type
	 * @param typeName type name from the image code
	 */
	private String findTypeMapping(String typeName) {
		// Climbs parent types until one is mapped. If php-x is unmapped and its parent php-y is
		// mapped, php-y's value is returned; a type with no parent gets the PhpUnknown entry.
		String result = componentTypeMapping.get(typeName);
		if (result==null){
			// Lookup for closest parent type
			String superTypeName = getSuperTypeName(typeName);
			if (superTypeName!=null){
				result = findTypeMapping(superTypeName);
			}else{
				// If superType does not exist resolve unknown type
				result = componentTypeMapping.get(PHP_UNKNOWN);
			}
		}
		return result;
	}

	/**
	 * Null when the repository is unset, the type is unknown to it, or the type has no parent.
	 */
	private String getSuperTypeName(String typeName) {
		String result = null;

		if (metamodelRepository!=null){
			IMetamodelObject currentObject = metamodelRepository.getObject(MetamodelObjectTypeEnum.ComponentType, typeName);
			if (currentObject!=null){
				IMetamodelObject superObject = currentObject.getParent();
				if (superObject!=null){
					result = superObject.getName();
				}
			}
		}
			
		return result;
	}

}
