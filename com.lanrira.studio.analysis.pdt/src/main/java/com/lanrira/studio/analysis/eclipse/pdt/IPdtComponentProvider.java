package com.lanrira.studio.analysis.eclipse.pdt;

import com.lanrira.studio.core.metamodel.IAssociationType;
import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.metamodel.IResourceType;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.IResource;
import com.lanrira.studio.core.model.TypeMatch;

/**
 * Vocabulary of the PHP analysis: component, association and resource types named as in the PHP
 * metamodel (pdt-metamodel.xml), their properties, and the scopes of the PHP visitors. The
 * metamodel objects are bound to the constants at late initialization (PdtComponentProvider).
 */
public interface IPdtComponentProvider {

	/**
	 * Component types. Type is the parent of Class and Interface, TypeMember the parent of
	 * TypeMethod, TypeField and TypeConstant.
	 */
	enum ComponentType {
		File("php-file"),
		Namespace("php-namespace"),
		Type("php-type"),
		Class("php-class"),
		Interface("php-interface"),
		TypeMember("php-type-member"),
		TypeMethod("php-method"),
		TypeField("php-field"),
		TypeConstant("php-class-constant"),
		Function("php-function"),
		Variable("php-variable"),
		Constant("php-constant");

		private final String fullName;
		private IComponentType metamodelObject = null;

		private ComponentType(String fullName) {
			this.fullName = fullName;
		}

		public String getFullName() {
			return fullName;
		}

		public IComponentType getMetamodelObject() {
			return metamodelObject;
		}

		public void setMetamodelObject(IComponentType metamodelObject) {
			this.metamodelObject = metamodelObject;
		}

		/**
		 * True when the given type is this type or one of its descendants; false while unbound.
		 */
		public boolean matchesType(IComponentType componentType) {
			return metamodelObject != null && componentType != null && TypeMatch.EqualOrBelow.matchTypes(metamodelObject, componentType);
		}
	}

	enum AssociationType {
		NamespaceInFile("php-namespace-in-file"),
		TypeMemberInType("php-type-member-in-type"),
		TopLevelComponentInFile("php-top-level-component-in-file"),
		BlockUsesFile("php-block-uses-file"),
		FileUsesFile("php-file-uses-file"),
		ClassExtendsClass("php-class-extends-class"),
		ClassImplementsInterface("php-class-implements-interface"),
		InterfaceExtendsInterface("php-interface-extends-interface"),
		TypeMethodReturnsType("php-method-returns-type"),
		TypeMemberOfType("php-member-of-type"),
		FileUsesType("php-file-uses-type"),
		BlockUsesType("php-block-uses-type"),
		FileInstantiatesClass("php-file-instantiates-class"),
		BlockInstantiatesClass("php-block-instantiates-class"),
		FileInvokesFunction("php-file-invokes-function"),
		BlockInvokesFunction("php-block-invokes-function"),
		FileInvokesTypeMethod("php-file-invokes-method"),
		BlockInvokesTypeMethod("php-block-invokes-method"),
		FileReadsVariable("php-file-reads-variable"),
		FileWritesVariable("php-file-writes-variable"),
		FileReadsTypeField("php-file-reads-field"),
		BlockReadsTypeField("php-block-reads-field"),
		FileWritesTypeField("php-file-writes-field"),
		BlockWritesTypeField("php-block-writes-field"),
		FileReadsTypeConstant("php-file-reads-class-constant"),
		BlockReadsTypeConstant("php-block-reads-class-constant"),
		FileReadsConstant("php-file-reads-constant"),
		BlockReadsConstant("php-block-reads-constant");

		private final String fullName;
		private IAssociationType metamodelObject = null;

		private AssociationType(String fullName) {
			this.fullName = fullName;
		}

		public String getFullName() {
			return fullName;
		}

		public IAssociationType getMetamodelObject() {
			return metamodelObject;
		}

		public void setMetamodelObject(IAssociationType metamodelObject) {
			this.metamodelObject = metamodelObject;
		}
	}

	enum ResourceType {
		PhpSource("php-source");

		private final String fullName;
		private IResourceType metamodelObject = null;

		private ResourceType(String fullName) {
			this.fullName = fullName;
		}

		public String getFullName() {
			return fullName;
		}

		public IResourceType getMetamodelObject() {
			return metamodelObject;
		}

		public void setMetamodelObject(IResourceType metamodelObject) {
			this.metamodelObject = metamodelObject;
		}
	}

	/**
	 * Scopes of the visitors. Types scope their members; functions and methods scope their bodies.
	 */
	enum Scope {
		Global,
		Type,
		Function,
		TypeMethod;

		/**
		 * The scope opened by a component of the given type, or null for a type that opens none
		 * (fields, constants, variables), which keeps the enclosing scope.
		 */
		public static Scope findScopeForType(IComponentType componentType) {
			Scope result = null;
			if (ComponentType.TypeMethod.matchesType(componentType)) {
				result = TypeMethod;
			} else if (ComponentType.Function.matchesType(componentType)) {
				result = Function;
			} else if (ComponentType.Type.matchesType(componentType)) {
				result = Type;
			}
			return result;
		}
	}

	/**
	 * Declarations that have a block form, with the component type they give in each scope (null:
	 * none). Classes, interfaces and functions declared inside a function body are global in PHP;
	 * variables and constants there are not modeled.
	 */
	enum GeneralBlockComponentType {
		// in scope order: Global, Type, Function, TypeMethod
		Class(ComponentType.Class, null, ComponentType.Class, ComponentType.Class),
		Interface(ComponentType.Interface, null, ComponentType.Interface, ComponentType.Interface),
		Function(ComponentType.Function, ComponentType.TypeMethod, ComponentType.Function, ComponentType.Function),
		Variable(ComponentType.Variable, ComponentType.TypeField, null, null),
		Constant(ComponentType.Constant, ComponentType.TypeConstant, null, null);

		private final ComponentType[] typesByScope;

		private GeneralBlockComponentType(ComponentType... typesByScope) {
			this.typesByScope = typesByScope;
		}

		public ComponentType getComponentTypeForScope(Scope scope) {
			return typesByScope[scope.ordinal()];
		}
	}

	/** Properties as declared in the metamodel (custom-property names). */
	enum Property {
		LineNumer("lineNumber"),
		Clone("clone"),
		Static("static"),
		Abstract("abstract"),
		Final("final"),
		Access("access"),
		Arguments("arguments"),
		Bracketed("bracketed"),
		Type("type"),
		Direct("direct");

		private final String fullName;

		private Property(String fullName) {
			this.fullName = fullName;
		}

		public String getFullName() {
			return fullName;
		}
	}

	enum PropertyValue {
		Private("private"),
		Protected("protected"),
		Public("public");

		private final String fullName;

		private PropertyValue(String fullName) {
			this.fullName = fullName;
		}

		public String getFullName() {
			return fullName;
		}
	}

	IAssociationControl provideAssociation(AssociationType associationType, IComponent from, IComponent to, IResource sourceResource);

	IComponentControl provideOwnedComponent(ComponentType componentType, String fullName, IResource resource, int position);

	IComponentControl provideOwnedComponent(ComponentType componentType, String shortName, String path, IResource resource, int position);

	IComponent provideRelatedComponent(ComponentType componentType, String fullName, TypeMatch match);

	IComponent provideRelatedComponent(ComponentType componentType, String shortName, String path, TypeMatch match);
}
