package com.lanrira.studio.analysis.eclipse.jdt;

import static com.lanrira.studio.analysis.eclipse.jdt.IJdtComponentProvider.*;

import com.lanrira.studio.analysis.eclipse.jdt.IBindingResolver.AssociatedComponents;
import com.lanrira.studio.analysis.eclipse.jdt.IBindingResolver.TypeMemberComponents;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.utils.FullName;

import java.util.List;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnnotationTypeDeclaration;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.SuperMethodInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Creates the Java components of a compilation unit (types, methods, constructors, initializers,
 * fields and enum constants, owned by the visited resource) and links them: containment,
 * extends/implements, overridden and implemented methods, thrown exceptions, field types, method
 * and constructor invocations, instantiations, field reads and writes, and enum constant uses.
 * <p/>
 * Components are named the way {@link JdtBindingResolver} names them, so references resolved
 * from other files meet the declared components. Local and anonymous types are not modelled; code
 * inside them counts as code of the enclosing body.
 */
public class JdtModelAstVisitor extends LanriraAstVisitor {

	protected transient Log logger = LogFactory.getLog(getClass());

	private final IBindingResolver resolver = new JdtBindingResolver();

	/**
	 * Bodies (types, methods, initializers) and types being visited. The top of the body stack is
	 * the type itself while a field initializer or enum constant is visited.
	 */
	private final Stack<IComponent> bodyStack = new Stack<IComponent>();
	private final Stack<IComponent> typeStack = new Stack<IComponent>();
	/**
	 * The nodes that pushed the bodies, so that endVisit pops only what its visit pushed.
	 */
	private final Stack<ASTNode> bodyNodes = new Stack<ASTNode>();

	private IComponent packageComponent = null;

	@Override
	public void startVisit(final IProgressMonitor monitor) {
		super.startVisit(monitor);
		bodyStack.clear();
		typeStack.clear();
		bodyNodes.clear();
		packageComponent = null;
	}

	@Override
	public boolean visit(final CompilationUnit node) {
		// The factory is set after startVisit, so the resolver gets it here.
		resolver.setComponentProvider(getComponentFactory());
		final PackageDeclaration packageDeclaration = node.getPackage();
		final String packageName = (packageDeclaration == null) ? DEFAULT_PACKAGE
				: packageDeclaration.getName().getFullyQualifiedName();
		// A package spans many resources, so it is a related component, not an owned one.
		final FullName fullName = FullName.fromFullNameAndSeparator(packageName, JAVA_PATH_SEPARATOR);
		packageComponent = getRelatedComponent(COMPONENT_PACKAGE, fullName.getName(), fullName.getPath());
		return super.visit(node);
	}

	@Override
	public boolean visit(final TypeDeclaration node) {
		return declareType(node, node.isInterface() ? ComponentTypeEnum.Interface : ComponentTypeEnum.Class);
	}

	@Override
	public void endVisit(final TypeDeclaration node) {
		endBody(node);
	}

	@Override
	public boolean visit(final EnumDeclaration node) {
		return declareType(node, ComponentTypeEnum.Enum);
	}

	@Override
	public void endVisit(final EnumDeclaration node) {
		endBody(node);
	}

	@Override
	public boolean visit(final AnnotationTypeDeclaration node) {
		// Annotation types have no kind in the metamodel.
		return false;
	}

	private boolean declareType(final AbstractTypeDeclaration node, final ComponentTypeEnum componentType) {
		final ITypeBinding binding = node.resolveBinding();
		if (binding == null) {
			return true;
		}
		resolver.prepareForComponent();
		// The resolver gives the name and path that references to this type use; it gives null
		// for local types and their members.
		final IComponent resolved = resolver.getComponentForTypeBinding(binding);
		if (resolved == null) {
			return true;
		}
		final boolean isStatic = (binding.getModifiers() & Modifier.STATIC) != 0;
		final String kind = componentType.getType(binding.isNested(), isStatic);
		final IComponentControl type = createComponent(kind, resolved.getName(), resolved.getPath(), node);
		if (type == null) {
			if (logger.isDebugEnabled()) {
				logger.debug(new StringBuilder("No component type mapped for: ").append(kind).toString());
			}
			return false;
		}
		new BodyModifiers(node).populateCustomProperties(type);

		if (typeStack.isEmpty()) {
			if (packageComponent != null) {
				createAssociation(ASSOCIATION_TYPE_IN_PACKAGE, type, packageComponent, node.getName());
			}
		} else {
			createAssociation(ASSOCIATION_TYPE_IN_TYPE, type, typeStack.peek(), node.getName());
		}

		final AssociatedComponents superClasses = resolver.getSuperClasses(binding);
		if (superClasses != null) {
			associateAll(ASSOCIATION_TYPE_EXTENDS_TYPE, type, superClasses.getDirectAssociations(), node.getName());
			associateAll(ASSOCIATION_TYPE_EXTENDS_TYPE_INDIRECT, type, superClasses.getIndirectAssociations(), node.getName());
		}
		// The super interfaces of an interface are extended, those of a class or enum implemented.
		final AssociatedComponents interfaces = resolver.getImplementedInterfaces(binding);
		if (interfaces != null) {
			final boolean isInterface = binding.isInterface();
			associateAll(isInterface ? ASSOCIATION_TYPE_EXTENDS_TYPE : ASSOCIATION_TYPE_IMPLEMENTS_INTERFACE,
					type, interfaces.getDirectAssociations(), node.getName());
			associateAll(isInterface ? ASSOCIATION_TYPE_EXTENDS_TYPE_INDIRECT : ASSOCIATION_TYPE_IMPLEMENTS_INTERFACE_INDIRECT,
					type, interfaces.getIndirectAssociations(), node.getName());
		}

		typeStack.push(type);
		startBody(node, type);
		return true;
	}

	@Override
	public boolean visit(final MethodDeclaration node) {
		final IMethodBinding binding = node.resolveBinding();
		final IComponent type = (binding == null) ? null : resolver.getComponentForTypeBinding(binding.getDeclaringClass());
		if (type == null) {
			return true;
		}
		final String kind;
		if (binding.isConstructor()) {
			kind = COMPONENT_CONSTRUCTOR_METHOD;
		} else {
			kind = Modifier.isStatic(binding.getModifiers()) ? COMPONENT_CLASS_METHOD : COMPONENT_INSTANCE_METHOD;
		}
		final IComponentControl method = createComponent(kind, resolver.getSignatureForMethodBinding(binding),
				type.getFullName() + JAVA_PATH_SEPARATOR, node);
		if (method == null) {
			return true;
		}
		new BodyModifiers(node).populateCustomProperties(method);
		method.setProperty(PROPERTY_DISPLAY_NAME, resolver.getDisplayNameForMethodBinding(binding));
		createAssociation(ASSOCIATION_TYPE_MEMBER_IN_TYPE, method, type, node.getName());

		final TypeMemberComponents overridden = resolver.getOverriddenSuperMethod(binding);
		if (overridden != null) {
			createAssociation(ASSOCIATION_CODE_BLOCK_OVERRIDES_CODE, method, overridden.getMember(), node.getName());
		}
		final TypeMemberComponents[] implemented = resolver.getImplementedInterfaceMethods(binding);
		if (implemented != null) {
			for (final TypeMemberComponents interfaceMethod : implemented) {
				createAssociation(ASSOCIATION_METHOD_IMPLEMENTES_METHOD, method, interfaceMethod.getMember(), node.getName());
			}
		}
		for (final ITypeBinding exception : binding.getExceptionTypes()) {
			final IComponent exceptionType = resolver.getComponentForTypeBinding(exception);
			if (exceptionType != null) {
				createAssociation(ASSOCIATION_METHOD_THROWS_EXCEPTION, method, exceptionType, node.getName());
			}
		}

		startBody(node, method);
		return true;
	}

	@Override
	public void endVisit(final MethodDeclaration node) {
		endBody(node);
	}

	@Override
	public boolean visit(final Initializer node) {
		if (bodyNodes.isEmpty() || bodyNodes.peek() != node.getParent()) {
			// Initializer of a local or anonymous type
			return true;
		}
		final IComponent type = typeStack.peek();
		final boolean isStatic = Modifier.isStatic(node.getModifiers());
		final IComponentControl initializer = createComponent(
				isStatic ? COMPONENT_CLASS_INITIALIZER_METHOD : COMPONENT_INSTANCE_INITIALIZER_METHOD,
				INITIALIZER_METHOD_NAME, type.getFullName() + JAVA_PATH_SEPARATOR, node);
		if (initializer == null) {
			return true;
		}
		new BodyModifiers(node).populateCustomProperties(initializer);
		createAssociation(ASSOCIATION_TYPE_MEMBER_IN_TYPE, initializer, type, node);
		startBody(node, initializer);
		return true;
	}

	@Override
	public void endVisit(final Initializer node) {
		endBody(node);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean visit(final FieldDeclaration node) {
		final BodyModifiers modifiers = new BodyModifiers(node);
		for (final VariableDeclarationFragment fragment : (List<VariableDeclarationFragment>) node.fragments()) {
			final IVariableBinding binding = fragment.resolveBinding();
			final IComponent type = (binding == null) ? null : resolver.getComponentForTypeBinding(binding.getDeclaringClass());
			if (type == null) {
				continue;
			}
			final String kind = Modifier.isStatic(binding.getModifiers()) ? COMPONENT_CLASS_FIELD : COMPONENT_INSTANCE_FIELD;
			final IComponentControl field = createComponent(kind, binding.getName(),
					type.getFullName() + JAVA_PATH_SEPARATOR, fragment);
			if (field != null) {
				modifiers.populateCustomProperties(field);
				createAssociation(ASSOCIATION_TYPE_MEMBER_IN_TYPE, field, type, fragment.getName());
				final IComponent fieldType = resolver.getComponentForTypeBinding(binding.getType());
				if (fieldType != null) {
					createAssociation(ASSOCIATION_FIELD_OF_TYPE, field, fieldType, node.getType());
				}
			}
		}
		// Initializer expressions are code of the type, which is the top of the body stack.
		return true;
	}

	@Override
	public boolean visit(final EnumConstantDeclaration node) {
		final IVariableBinding binding = node.resolveVariable();
		final IComponent type = (binding == null) ? null : resolver.getComponentForTypeBinding(binding.getDeclaringClass());
		if (type != null) {
			final IComponentControl constant = createComponent(COMPONENT_ENUM_CONSTANT, binding.getName(),
					type.getFullName() + JAVA_PATH_SEPARATOR, node);
			if (constant != null) {
				createAssociation(ASSOCIATION_ENUM_CONSTANT_IN_ENUM, constant, type, node.getName());
			}
		}
		// Each constant calls a constructor of its enum, from the type.
		associateInvocation(node.resolveConstructorBinding(), node);
		return true;
	}

	@Override
	public boolean visit(final MethodInvocation node) {
		associateInvocation(node.resolveMethodBinding(), node);
		return true;
	}

	@Override
	public boolean visit(final SuperMethodInvocation node) {
		associateInvocation(node.resolveMethodBinding(), node);
		return true;
	}

	@Override
	public boolean visit(final ConstructorInvocation node) {
		associateInvocation(node.resolveConstructorBinding(), node);
		return true;
	}

	@Override
	public boolean visit(final SuperConstructorInvocation node) {
		associateInvocation(node.resolveConstructorBinding(), node);
		return true;
	}

	@Override
	public boolean visit(final ClassInstanceCreation node) {
		// An anonymous class is not modelled, so only its constructor call is kept.
		if (node.getAnonymousClassDeclaration() == null) {
			final InvokingComponent invoking = new InvokingComponent(bodyStack, typeStack);
			final IComponent instantiated = resolver.getComponentForTypeBinding(node.resolveTypeBinding());
			if (invoking.hasInvoker() && instantiated != null) {
				createAssociation(invoking.selectedAssociationType(ASSOCIATION_TYPE_INSTANTIATES_CLASS,
						ASSOCIATION_CODE_BLOCK_INSTANTIATES_CLASS), invoking.getInvoker(), instantiated, node);
			}
		}
		associateInvocation(node.resolveConstructorBinding(), node);
		return true;
	}

	@Override
	public boolean visit(final SimpleName node) {
		// Every field reference ends in a simple name (plain, qualified, this./super. access),
		// so fields are handled here once per reference.
		if (node.isDeclaration()) {
			return true;
		}
		final IBinding binding = node.resolveBinding();
		if (!(binding instanceof IVariableBinding) || !((IVariableBinding) binding).isField()) {
			return true;
		}
		final IVariableBinding field = (IVariableBinding) binding;
		final InvokingComponent invoking = new InvokingComponent(bodyStack, typeStack);
		if (!invoking.hasInvoker()) {
			return true;
		}
		final TypeMemberComponents components = resolver.getComponentsForFieldBinding(field.getVariableDeclaration());
		if (components == null) {
			return true;
		}
		if (field.isEnumConstant()) {
			createAssociation(invoking.selectedAssociationType(ASSOCIATION_TYPE_USES_ENUM_CONSTANT,
					ASSOCIATION_CODE_USES_ENUM_CONSTANT), invoking.getInvoker(), components.getMember(), node);
			return true;
		}

		final ASTNode reference = getFieldReference(node);
		final ASTNode parent = reference.getParent();
		boolean reads = true;
		boolean writes = false;
		if (parent instanceof Assignment && ((Assignment) parent).getLeftHandSide() == reference) {
			writes = true;
			// A compound assignment (+= etc.) also reads the field.
			reads = ((Assignment) parent).getOperator() != Assignment.Operator.ASSIGN;
		} else if (parent instanceof PostfixExpression) {
			writes = true;
		} else if (parent instanceof PrefixExpression) {
			final PrefixExpression.Operator operator = ((PrefixExpression) parent).getOperator();
			writes = operator == PrefixExpression.Operator.INCREMENT || operator == PrefixExpression.Operator.DECREMENT;
		}
		if (reads) {
			associateFieldAccess(invoking.selectedAssociationType(ASSOCIATION_TYPE_READS_FIELD,
					ASSOCIATION_CODE_BLOCK_READS_FIELD), invoking, components, node);
		}
		if (writes) {
			// There is no type-level write kind: a write from a type gives null and is skipped.
			associateFieldAccess(invoking.selectedAssociationType(null, ASSOCIATION_CODE_BLOCK_WRITES_FIELD),
					invoking, components, node);
		}
		return true;
	}

	/**
	 * @return the whole field reference expression that ends in the name
	 */
	private ASTNode getFieldReference(final SimpleName name) {
		final ASTNode parent = name.getParent();
		if ((parent instanceof QualifiedName && ((QualifiedName) parent).getName() == name)
				|| (parent instanceof FieldAccess && ((FieldAccess) parent).getName() == name)
				|| (parent instanceof SuperFieldAccess && ((SuperFieldAccess) parent).getName() == name)) {
			return parent;
		}
		return name;
	}

	private void associateFieldAccess(final String kind, final InvokingComponent invoking,
			final TypeMemberComponents components, final ASTNode node) {
		if (kind != null) {
			createAssociation(kind, invoking.getInvoker(), components.getMember(), node);
		}
	}

	/**
	 * Links the current body to an invoked method or constructor.
	 */
	private void associateInvocation(final IMethodBinding binding, final ASTNode node) {
		if (binding == null) {
			return;
		}
		final InvokingComponent invoking = new InvokingComponent(bodyStack, typeStack);
		if (!invoking.hasInvoker()) {
			return;
		}
		final TypeMemberComponents components = resolver.getComponentsForMethodBinding(binding);
		if (components != null) {
			createAssociation(invoking.selectedAssociationType(ASSOCIATION_TYPE_INVOKES_METHOD,
					ASSOCIATION_CODE_BLOCK_INVOKES_METHOD), invoking.getInvoker(), components.getMember(), node);
		}
	}

	private void associateAll(final String kind, final IComponent from, final IComponent[] targets, final ASTNode node) {
		for (final IComponent target : targets) {
			createAssociation(kind, from, target, node);
		}
	}

	private void startBody(final ASTNode node, final IComponent body) {
		bodyNodes.push(node);
		bodyStack.push(body);
	}

	/**
	 * Pops the body pushed by the visit of this node, if any, and the type if the body was one.
	 */
	private void endBody(final ASTNode node) {
		if (!bodyNodes.isEmpty() && bodyNodes.peek() == node) {
			bodyNodes.pop();
			final IComponent body = bodyStack.pop();
			if (!typeStack.isEmpty() && typeStack.peek() == body) {
				typeStack.pop();
			}
		}
	}
}
