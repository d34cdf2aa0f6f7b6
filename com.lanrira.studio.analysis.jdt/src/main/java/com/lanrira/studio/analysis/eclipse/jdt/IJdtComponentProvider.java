/*
 * Declares the vocabulary the JDT analysis uses to build its model: component stereotype names,
 * property keys and values, and association kind names. It also declares the factory methods that
 * create or look up components and associations. Components are named either by a full name or by
 * a short name plus a path. The owned variants take the source resource and return an
 * IComponentControl, on which BodyModifiers sets the access, static, abstract and final
 * properties. The related variants take no resource and return a plain IComponent.
 */
package com.lanrira.studio.analysis.eclipse.jdt;

import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IResource;

/**
 * Defines helper methods to construct representation model artifacts compliant with the semantics
 * of the model. It also defines the component stereotype names, component properties and
 * association types.
 */
public interface IJdtComponentProvider
{
    /**
     * Parentheses cannot appear in a Java package name, so this name cannot clash with a real
     * package.
     */
    public static final String DEFAULT_PACKAGE    = "(default-package)";
    /**
     * Fully qualified name of the implicit superclass of every Java class that has no extends
     * clause.
     */
    public static final String DEFAULT_SUPERCLASS = "java.lang.Object";
    
    /**
     * This is the same character that Java binary names put between an outer class name and a
     * nested class name.
     */
    public static final char   UNIQUE_NAME_DELIMITER    = '$';
    
    /**
     * Joins path segments into a qualified name, e.g. "java.util" + "." + "List".
     */
    public static final String JAVA_PATH_SEPARATOR       = ".";
    /**
     * Initializer blocks have no name in source, so a fixed name stands for them.
     */
    public static final String INITIALIZER_METHOD_NAME   = "Initializer";
    public static final String JAVA_METAMODEL_OBJECTS_PREFIX = "java";
    
	/**
	 * Stereotype names come in general kinds, such as type, code-block, method and field. They
	 * also come in specific kinds that split these by nesting or static-ness, e.g. class into
	 * top-level-class, inner-class, static-nested-class and local-class.
	 */
	public static final String COMPONENT_PACKAGE                 = "package";
	public static final String COMPONENT_TYPE                    = "type";
	public static final String COMPONENT_CLASS                   = "class";
	public static final String COMPONENT_TOP_LEVEL_CLASS         = "top-level-class";
	public static final String COMPONENT_INNER_CLASS             = "inner-class";
	public static final String COMPONENT_STATIC_NESTED_CLASS     = "static-nested-class";
	public static final String COMPONENT_LOCAL_CLASS             = "local-class";
	public static final String COMPONENT_INTERFACE               = "interface";
	public static final String COMPONENT_TOP_LEVEL_INTERFACE     = "top-level-interface";
	public static final String COMPONENT_INNER_INTERFACE         = "inner-interface";
	public static final String COMPONENT_STATIC_NESTED_INTERFACE = "static-nested-interface";
	public static final String COMPONENT_ENUM                    = "enum";
	public static final String COMPONENT_TOP_LEVEL_ENUM          = "top-level-enum";
	public static final String COMPONENT_INNER_ENUM              = "inner-enum";
    public static final String COMPONENT_TYPE_INSTANCE           = "type-instance";
    public static final String COMPONENT_ENUM_CONSTANT           = "enum-constant";
    public static final String COMPONENT_ANONYMOUS_CLASS         = "anonymous-class";
	public static final String COMPONENT_TYPE_MEMBER             = "type-member";
	public static final String COMPONENT_CODE_BLOCK              = "code-block";
	public static final String COMPONENT_METHOD                  = "method";
	/**
	 * Instance and class variants split methods by static-ness. The initializer variants match
	 * instance initializer blocks and static initializer blocks.
	 */
	public static final String COMPONENT_INSTANCE_METHOD         = "instance-method";
	public static final String COMPONENT_CLASS_METHOD            = "class-method";
	public static final String COMPONENT_CONSTRUCTOR_METHOD      = "constructor-method";
	public static final String COMPONENT_INSTANCE_INITIALIZER_METHOD = "instance-initializer-method";
	public static final String COMPONENT_CLASS_INITIALIZER_METHOD    = "class-initializer-method";
	public static final String COMPONENT_FIELD                       = "field";
	/**
	 * class-field is the static counterpart of instance-field.
	 */
	public static final String COMPONENT_INSTANCE_FIELD              = "instance-field";
	public static final String COMPONENT_CLASS_FIELD                 = "class-field";
	
    /**
     * BodyModifiers stores a Boolean under abstract, final and static, and the keyword text under
     * access.
     */
    public static final String PROPERTY_ABSTRACT                     = "abstract";
    public static final String PROPERTY_FINAL                        = "final";
    public static final String PROPERTY_STATIC                       = "static";
    public static final String PROPERTY_ACCESS                       = "access";
    /**
     * These are the possible values of the access property. BodyModifiers.populateCustomProperties
     * only ever writes the first three, because it skips an unset access instead of writing
     * "default".
     */
    public static final String PROPERTY_ACCESS_VALUE_PRIVATE         = "private";
    public static final String PROPERTY_ACCESS_VALUE_PROTECTED       = "protected";
    public static final String PROPERTY_ACCESS_VALUE_PUBLIC          = "public";
    public static final String PROPERTY_ACCESS_VALUE_DEFAULT         = "default";
    public static final String PROPERTY_LINE_NUMBER                  = "lineNumber";
    public static final String PROPERTY_DISPLAY_NAME                 = "displayName";
	
	public static final String ASSOCIATION_TYPE_IN_PACKAGE               = "type-in-package";
	public static final String ASSOCIATION_TYPE_IMPORTS_TYPE             = "type-imports-type";
	public static final String ASSOCIATION_TYPE_IMPORTS_PACKAGE          = "type-imports-package";
    public static final String ASSOCIATION_TYPE_EXTENDS_TYPE             = "type-extends-type";
    /**
     * The indirect variants pair with the direct and indirect arrays kept apart by
     * IBindingResolver.AssociatedComponents.
     */
    public static final String ASSOCIATION_TYPE_EXTENDS_TYPE_INDIRECT    = "type-extends-type-indirect";
    public static final String ASSOCIATION_TYPE_IMPLEMENTS_INTERFACE     = "type-implements-interface";
    public static final String ASSOCIATION_TYPE_IMPLEMENTS_INTERFACE_INDIRECT    = "type-implements-interface-indirect";
    public static final String ASSOCIATION_TYPE_IN_TYPE                  = "type-in-type";
    public static final String ASSOCIATION_LOCAL_TYPE_IN_CODE_BLOCK      = "local-type-in-code-block";
    public static final String ASSOCIATION_ENUM_CONSTANT_IN_ENUM         = "enum-constant-in-enum";
    /**
     * An anonymous class gets its own extends and implements kinds, and is placed either in a type
     * or in a code block.
     */
    public static final String ASSOCIATION_ANONYMOUS_CLASS_EXTENDS_TYPE  = "anonymous-class-extends-type";
    public static final String ASSOCIATION_ANONYMOUS_CLASS_IMPLEMENTS_INTERFACE = "anonymous-class-implements-interface";
    public static final String ASSOCIATION_ANONYMOUS_CLASS_IN_TYPE       = "anonymous-class-in-type";
    public static final String ASSOCIATION_ANONYMOUS_CLASS_IN_CODE_BLOCK = "anonymous-class-in-code-block";
	public static final String ASSOCIATION_TYPE_MEMBER_IN_TYPE           = "type-member-in-type";
	public static final String ASSOCIATION_TYPE_USES_TYPE                = "type-uses-type";
	public static final String ASSOCIATION_FIELD_OF_TYPE                 = "field-of-type";
	public static final String ASSOCIATION_CODE_BLOCK_OVERRIDES_CODE     = "code-block-overrides-code";
	public static final String ASSOCIATION_METHOD_IMPLEMENTES_METHOD     = "method-implementes-method";
	public static final String ASSOCIATION_METHOD_THROWS_EXCEPTION       = "method-throws-exception";
	/**
	 * Invocation, instantiation, field-access and enum-constant-access name general kinds, and
	 * each has code-block and type specific variants. InvokingComponent chooses between those
	 * variants: a call inside a method body gives code-block-invokes-method. When the body on top
	 * of the stack is the type itself, as in a field initializer, the call gives
	 * type-invokes-method.
	 */
	public static final String ASSOCIATION_INVOCATION                    = "invocation";
	public static final String ASSOCIATION_CODE_BLOCK_INVOKES_METHOD     = "code-block-invokes-method"; // for invocations in methods execution
	public static final String ASSOCIATION_TYPE_INVOKES_METHOD           = "type-invokes-method";       // for invocation when initializing a type member or static initializer 
	public static final String ASSOCIATION_INSTANTIATION                 = "instantiation";
	public static final String ASSOCIATION_CODE_BLOCK_INSTANTIATES_CLASS = "code-block-instantiates-class";
	public static final String ASSOCIATION_TYPE_INSTANTIATES_CLASS       = "type-instantiates-class";
    public static final String ASSOCIATION_FIELD_ACCESS                  = "field-access";
	/**
	 * Code blocks can both read and write fields, while a type only has a reads kind.
	 */
	public static final String ASSOCIATION_CODE_BLOCK_READS_FIELD        = "code-block-reads-field";
	public static final String ASSOCIATION_CODE_BLOCK_WRITES_FIELD       = "code-block-writes-field";
	public static final String ASSOCIATION_TYPE_READS_FIELD              = "type-reads-field";
    public static final String ASSOCIATION_ENUM_CONSTANT_ACCESS          = "enum-constant-access";
    public static final String ASSOCIATION_CODE_USES_ENUM_CONSTANT       = "code-uses-enum-constant"; // for enum constants used within a code block
    public static final String ASSOCIATION_TYPE_USES_ENUM_CONSTANT       = "type-uses-enum-constant";  // for enum constants used within a type member declaration
	
	static final public String PROPERTY_DIRECT = "direct";
	
    /**
     * Creates or returns a component located in the given source resource. The returned control
     * allows properties to be set.
     */
    public IComponentControl provideOwnedComponent( String componentType, String fullName, IResource sourceResource);
    
    /**
     * Same as the full-name form, but the name is given as a short name and a separate path.
     */
    public IComponentControl provideOwnedComponent( String componentType, String shortName, String path, IResource sourceResource);
    
    /**
     * Returns a component that is referred to from the analysed code, with no source resource
     * attached.
     */
    public IComponent provideRelatedComponent( String componentType, String fullName);
    
    public IComponent provideRelatedComponent( String componentType, String shortName, String path);
    
    /**
     * The association kind is one of the ASSOCIATION_* names, linking the first end point to the
     * second within the given resource.
     */
    public IAssociationControl provideAssociation( String refAssociationKind, IComponent refFirstEndPoint, IComponent refSecondEndPoint, IResource refResource);
}
