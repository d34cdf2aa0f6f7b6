package com.lanrira.studio.analysis.eclipse.jdt;

import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.utils.FullName;
import com.lanrira.studio.core.utils.UniqueList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;

/**
 * JDT implementation of the logic required for binding resolution.
 * 
 * <p/>
 * There are several steps in doing binding resolution:
 * <ol>
 * <li>Variable binding
 * <li>Finding signature for bindings. Bindings are used relative to a call or
 * type declaration. e.g. List&lt;Long&gt;
 * <li>Finding components for bindings. We need to 'resolve' the signature to a
 * component inside the lanriRa Code Studio repository. e.g. java.util.List in
 * building dependencies
 * <li>Ability to find overridden and implemented methods for a Java method.
 * </ol>
 * 
 */
public class JdtBindingResolver implements IBindingResolver {

    /** our logger. */
    private final transient Log logger = LogFactory.getLog(getClass());

    /** Provides components to the resolver. */
    private IJdtComponentProvider componentProvider = null;

    /** The implemented interfaces by the currently visited type. */
    private final Map<ITypeBinding, AssociatedComponents> currentTypeImplementedInterfaces 
            = new HashMap<ITypeBinding, AssociatedComponents>();

    /** The super classes of the currently visited type. */
    private final Map<ITypeBinding, AssociatedComponents> currentTypeSuperClasses 
            = new HashMap<ITypeBinding, AssociatedComponents>();

    /** Create a cache to speed up IComponent associated with ITypeBinding. */
    private final Map<IComponent, ITypeBinding> componentToBindingCache 
            = new HashMap<IComponent, ITypeBinding>();

    /** Most common lookup, from ITypeBinding to IComponent. */
    private final Map<ITypeBinding, IComponent> bindingToComponentCache 
            = new HashMap<ITypeBinding, IComponent>();

    /**
     * Sets the provider of components.
     * 
     * @param componentProvider
     *            provider of components.
     */
    public void setComponentProvider(final IJdtComponentProvider componentProvider) {
        // Must be set before any lookup: handleSimpleType and the member lookups call the provider
        // without checking it for null.
        this.componentProvider = componentProvider;
    }

    /**
     * Call before each new type is visited. All four maps hold bindings and components of the
     * previous type only, and findMethodInType reads componentToBindingCache, so stale entries
     * would map a component to a binding from another compilation.
     */
    @Override
    public void prepareForComponent() {
        // Clear the binding information cached for the previous type.
        currentTypeSuperClasses.clear();
        currentTypeImplementedInterfaces.clear();
        componentToBindingCache.clear();
        bindingToComponentCache.clear();
    }

    /**
     * A null binding fails the instanceof test and yields "Unknown". Otherwise the qualified name
     * keeps any type arguments, e.g. "java.util.List<java.lang.String>".
     */
    @Override
    public String getSignatureForTypeBinding(final ITypeBinding binding) {
        String result = null;

        // Remember that you can call this doing stuff like, get the return
        // type of a JavaMethod. In that case, it can be any type binding
        // wrapper, not just a true java class. (Example, a
        // ParameterizedTypeBinding)
        if (binding instanceof ITypeBinding) {
            result = binding.getQualifiedName();
        } else {
            logger.warn("Unknown type binding encountered: " + binding);
            result = "Unknown";
        }

        return result;
    }

    /**
     * Results are memoised per binding until the next prepareForComponent. Null results are not
     * stored, so primitives and unresolvable types are recomputed on every call.
     */
    @Override
    public IComponent getComponentForTypeBinding(final ITypeBinding binding) {
        IComponent result = null;

        result = bindingToComponentCache.get(binding);
        if (result == null) {
            result = performComponentForTypeBinding(binding);
            if (result != null) {
                bindingToComponentCache.put(binding, result);
                // The reverse entry is what lets findMethodInType go from a super type component
                // back to its binding. A component is only found there if it was resolved through
                // this method in the current cycle.
                componentToBindingCache.put(result, binding);
            }
        }
        return result;
    }

    /**
     * Dispatch rules: null, null-type and primitive bindings give null. A parameterized type
     * resolves to its generic declaration, so List<String> and List<Long> share one component.
     * Classes, interfaces and enums are looked up by name, and anything else gives null.
     */
    private IComponent performComponentForTypeBinding(final ITypeBinding binding) {
        IComponent result = null;

        if (binding == null) {
            if (logger.isTraceEnabled()) {
                logger.trace("**** Got null binding");
            }
        } else if (binding.isNullType()) {
            if (logger.isTraceEnabled()) {
                logger.trace("**** Got null binding type");
            }
        } else if (binding.isPrimitive()) {
            // Primitive types are ignored.
        } else if (binding.isParameterizedType()) {
            // If they have built-in type parameters, let's take the component
            // of the 'parametrized class instead'...

            // TODO: In future, we can count how many times the same but
            // differently parameterized type occur in the codebase.
            // TODO: Also, when we will have a Generics model, we can link the
            // arguments to the parametrized (with the same name) type arguments
            // of
            // the class)

            result = getComponentForTypeBinding(binding.getTypeDeclaration());
        } else if (binding.isClass()) {
            result = handleSimpleType(binding, ComponentTypeEnum.Class);
        } else if (binding.isInterface()) {
            result = handleSimpleType(binding, ComponentTypeEnum.Interface);
        } else if (binding.isEnum()) {
            result = handleSimpleType(binding, ComponentTypeEnum.Enum);
        } else if (binding.isArray()) {
            // getElementType strips every dimension, so String[][] resolves directly to the String
            // component.
            result = getComponentForTypeBinding(binding.getElementType());
        } else if (binding.isTypeVariable()) {
            ITypeBinding[] typeBounds;
            // TODO: In future, we can count how many times the same but
            // differently parameterized type occur in the codebase.
            // TODO: Also, when we will have a Generics model, we can link the
            // arguments to the parametrized (with the same name) type arguments
            // of the class
            typeBounds = binding.getTypeBounds();
            // Only a type variable with exactly one bound is resolved, to that bound, e.g. <T
            // extends Number> gives Number. No bound or several bounds give null.
            switch (typeBounds.length) {
            case 0:
                break;
            case 1:
                result = getComponentForTypeBinding(typeBounds[0]);
                break;
            default:
                // I am not sure, how should we handle > 1 typeBounds,
                // as generics are not present in the repository.
                if (logger.isDebugEnabled()) {
                    logger.debug("**** typeBounds > 1: " + typeBounds);
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("**** Got unhandled binding: " + binding);
            }
        }

        return result;
    }

    /**
     * Common computions for a class/interface/enum.
     * 
     * @param binding
     *            ITypeBinding
     * @param componentType
     *            the ComponentTypeEnum
     * @return an IComponent
     */
    private IComponent handleSimpleType(final ITypeBinding binding, 
            final ComponentTypeEnum componentType) {
        // Local and anonymous types give null. Otherwise the component is requested from the
        // provider as type name, short name and path derived from the qualified name split on ".".
        IComponent result = null;

        if (binding.isLocal()) {
            // We currently ignore local types
            if (logger.isDebugEnabled()) {
                logger.debug("**** Ignoring local " + componentType + ": " + binding.getBinaryName());
            }
        } else if (binding.isAnonymous()) {
            if (logger.isDebugEnabled()) {
                logger.debug("**** Ignoring anonymouse " + componentType + ": " + binding.getBinaryName());
            }
        } else {
            // Else, first get FullName:
            String typeName;
            final FullName fullName = FullName.fromFullNameAndSeparator(
                    binding.getQualifiedName(), ".");
            // The static bit matters only for nested types, where it selects the component type
            // through getType(isInner, isStatic).
            final boolean isStatic = (binding.getModifiers() & Modifier.STATIC) != 0;

            // Plus, we need to handle creation of inner types.
            final boolean isInner = binding.isNested();
            final String path = fullName.getPath();
            // A nested type needs an enclosing path to be placed under. When the derived path is
            // empty or already starts with ".", no component is requested and the result stays
            // null.
            if (isInner && (path.length() == 0 || path.startsWith("."))) {
                // Then, ignore, it cannot be attempted to be resolved as an
                // inner type
                // This can happen while generics are substituted to an extent
                // (when generics is fully present, you would not see such
                // case)
            } else {
                // Else, we are well placed to try to create him.
                typeName = componentType.getType(isInner, isStatic);

                // and create him like normal...
                String pathAtomic;
                // Types of the unnamed package get a leading "." on their path. The check above
                // runs on the path before this prefix is added.
                if (binding.getPackage().isUnnamed()) {
                    // Types in the default package get a leading separator
                    // in their path.
                    pathAtomic = "." + path;
                } else {
                    pathAtomic = path;
                }

                result = componentProvider.provideRelatedComponent(typeName,
                        fullName.getName(), pathAtomic);
            }

        }

        if (logger.isTraceEnabled()) {
            if (result == null) {
                logger.trace("Component not found for binding: " + binding.getKey());
            } else {
                logger.trace("Component found for binding: " + binding.getKey() + ", component: " + result);
            }
        }

        return result;
    }

    /**
     * Uses the generic declaration, so every parameterization of a method maps to one component
     * name. For a declared put(String key, int value) the result is "put(java.lang.String, int)".
     * Type variables appear by name, e.g. "add(E)".
     */
    @Override
    public String getSignatureForMethodBinding(final IMethodBinding methodBinding) {

        final IMethodBinding actualMethodBinding = methodBinding.getMethodDeclaration();

        final StringBuilder name = new StringBuilder(actualMethodBinding.getName());
        name.append('(');

        final ITypeBinding[] params = actualMethodBinding.getParameterTypes();

        boolean first = true;
        for (final ITypeBinding typeBinding : params) {
            if (first) {
                first = false;
            } else {
                name.append(", ");
            }
            // Separator is ", " with no trailing one; a method without parameters gives "name()".
            name.append(getSignatureForTypeBinding(typeBinding));
        }

        name.append(')');

        return name.toString();
    }

    /**
     * Same shape as the signature, but with simple type names, e.g. "put(String, int)". It is only
     * used for the displayName property.
     */
    @Override
    public String getDisplayNameForMethodBinding(final IMethodBinding methodBinding) {

        final IMethodBinding actualMethodBinding = methodBinding.getMethodDeclaration();

        final StringBuilder name = new StringBuilder(actualMethodBinding.getName());
        name.append('(');

        final ITypeBinding[] params = actualMethodBinding.getParameterTypes();

        boolean first = true;

        for (final ITypeBinding typeBinding : params) {
            if (first) {
                first = false;
            } else {
                name.append(", ");
            }
            name.append(getDisplayNameForTypeBinding(typeBinding));
        }

        name.append(')');

        return name.toString();
    }

    /**
     * Get a user-friendly display name for a type binding. This can be used to
     * find matches for e.g. Java method calls.
     * 
     * @param binding
     *            the type binding
     * @return a user-friendly display name
     */
    private String getDisplayNameForTypeBinding(final ITypeBinding binding) {
        String result = null;

        // As with signatures, a null binding yields "Unknown".
        if (binding instanceof ITypeBinding) {
            result = binding.getName();
        } else {
            logger.warn("Unknown type binding encountered: " + binding);
            result = "Unknown";
        }

        return result;
    }

    /**
     * Returns null when the declaring type cannot be resolved or the method is an annotation
     * member. Otherwise it links the method component to its type with a "type-member-in-type"
     * association on every call.
     */
    @Override
    public TypeMemberComponents getComponentsForMethodBinding(
            final IMethodBinding inputMethodBinding) {

        TypeMemberComponents result = null;

        IMethodBinding searchedMethod = null;

        // An implicit default constructor has no source of its own, so it is mapped onto the
        // nearest explicit no-argument constructor up the class hierarchy.
        if (inputMethodBinding.isDefaultConstructor()) {
            // We will search for the first non-default constructor.
            searchedMethod = searchDefaultConstructor(inputMethodBinding);
        } else {
            searchedMethod = inputMethodBinding;
        }

        if (searchedMethod != null) {
            // If there is a constructor, do all the steps:
            final IComponent classComponent = getComponentForTypeBinding(searchedMethod.getDeclaringClass());
            if (classComponent != null) {
                // Members are placed under their type, e.g. type "a.b.C" gives path "a.b.C.".
                final String path = classComponent.getFullName() + (".");
                final String name = getSignatureForMethodBinding(searchedMethod);

                final String type = getMethodType(searchedMethod);
                if (type != null) {
                    final IComponent methodComponent = componentProvider.provideRelatedComponent(
                            type, name, path);

                    // Set display name for the method here, for mere
                    // convinience.
                    final Object displayNameObject = methodComponent
                            .getProperty("displayName");
                    // The display name is written only when absent or empty, so the first
                    // resolution of a method fixes it.
                    if (displayNameObject == null
                            || displayNameObject.toString().length() == 0) {
                        ((IComponentControl) methodComponent).setProperty(
                                "displayName",
                                getDisplayNameForMethodBinding(searchedMethod));
                    }

                    // The null resource makes this association unowned by any visited resource.
                    componentProvider.provideAssociation("type-member-in-type", methodComponent,
                            classComponent, null);
                    // Now that these two parts have been obtained, make their
                    // combination:
                    result = new TypeMemberComponents(classComponent,
                            methodComponent);
                }
            }

        }

        if (logger.isTraceEnabled()) {
            if (result == null) {
                logger.trace("Method not found for binding: " + inputMethodBinding.getKey());
            } else {
                // searchedMethod is non-null whenever result is.
                logger.trace("Method found for binding: " + searchedMethod.getKey() + ", component: " + result.getMember());
            }
        }

        return result;
    }

    /**
     * Search for a non-default constructor for this constructor (which is a
     * default constructor
     * 
     * @param currentConstructor
     *            the IMethodBinding to check for...
     * @return the matching constructor, or null if none was found
     */
    private IMethodBinding searchDefaultConstructor(
            final IMethodBinding currentConstructor) {
        // Only constructors reach here. Explicit constructors are returned as is, except one named
        // "Object", which gives null so java.lang.Object's constructor never becomes a component.
        assert (currentConstructor.isConstructor());
        IMethodBinding result = null;

        if (currentConstructor.isDefaultConstructor()) {
            final ITypeBinding declaringClass = currentConstructor.getDeclaringClass();
            if (declaringClass != null) {
                // Search the super class hierarchy for the constructor.
                result = searchDefaultConstructorInClass(declaringClass.getSuperclass());
            }
        } else {
            if (currentConstructor.getName().equals("Object"))
            {
            	result = null;
            }
            else
            {
                assert (currentConstructor.getJavaElement() != null);
                result = currentConstructor;
            }
        }
        return result;
    }

    /**
     * Search for a non-default constructor for a class. This invoked to resolve
     * a default constructor.
     * <p/>
     * In case the non-default constructor with 0 parameters does not come for
     * this class, we check for its super classes.
     * 
     * @param currentClass
     *            the class to check for.
     * @return the matching constructor, or null if none was found
     */
    private IMethodBinding searchDefaultConstructorInClass(
            final ITypeBinding currentClass) {
        IMethodBinding result = null;

        if (currentClass != null) {
            final IMethodBinding[] declaredMethods = currentClass.getDeclaredMethods();
            if (declaredMethods != null && declaredMethods.length > 0) {
                for (final IMethodBinding methodBinding : declaredMethods) {
                    // The first constructor with no parameters ends the scan of this class. It is
                    // fed back through searchDefaultConstructor, so an implicit one here continues
                    // the climb.
                    if (methodBinding.isDefaultConstructor()
                            || (methodBinding.isConstructor() && methodBinding.getParameterTypes().length == 0)) {
                        // Found it, recur this to get a proper constructor
                        // that maps into a compilation element, as there
                        // needs to be a bridge that converts a default
                        // constructor to the non-default constructor that
                        // requires 0 parameters.
                        result = searchDefaultConstructor(methodBinding);
                        break;
                    }
                }
            }

            // Also reached when the match above resolved to null, e.g. the Object constructor; the
            // climb then continues until getSuperclass returns null.
            if (result == null) {
                // Search its super class, after the end of searching its
                // declared methods:
                result = searchDefaultConstructorInClass(currentClass.getSuperclass());
            }
        }

        return result;
    }

    /**
     * Find the type of a Java method.
     * 
     * @param binding
     *            the JDT binding of the method.
     * @return the component-type of this method.
     */
    private String getMethodType(final IMethodBinding binding) {
        String result = null;

        // Annotation members get no component type; callers treat null as "no component".
        if (binding.isAnnotationMember()) {
            if (logger.isTraceEnabled()) {
                logger.trace("**** Ignoring annotation member: " + binding.getName());
            }
        } else if (binding.isConstructor()) {
            // Constructors are typed regardless of modifiers; other methods split on the static
            // modifier.
            result = "constructor-method";
        } else {
            final boolean isStatic = (binding.getModifiers() & Modifier.STATIC) != 0;
            result = isStatic ? "class-method"
                    : "instance-method";
        }

        return result;
    }

    /**
     * The first request for a type fills both the interface and the superclass maps in one pass,
     * so a later getSuperClasses for the same binding is a map hit.
     */
    @Override
    public AssociatedComponents getImplementedInterfaces(
            final ITypeBinding binding) {
        AssociatedComponents result = null;

        result = currentTypeImplementedInterfaces.get(binding);
        if (result == null) {
            // It is the first time we are asking this: so perform a resolution
            // inside.
            resolveSuperComponents(binding);
            // Next, the results will be available:
            result = currentTypeImplementedInterfaces.get(binding);
            if (result == null) {
                // If the result is still unavailable, that means we have
                // some terrible bug.
                // TODO: How shall we report this to the user? Normal loggers
                // won't work...
                logger.error("Could not implemented interfaces for: " + binding.getQualifiedName());
            }
        }
        return result;
    }

    @Override
    public AssociatedComponents getSuperClasses(final ITypeBinding binding) {
        AssociatedComponents result = null;

        result = currentTypeSuperClasses.get(binding);
        if (result == null) {
            // It is the first time we are asking this: so perform a resolution
            // inside.
            resolveSuperComponents(binding);
            // Next, the results will be available:
            result = currentTypeSuperClasses.get(binding);
            if (result == null) {
                // If the result is still unavailable, that means we have
                // some terrible bug.
                // TODO: How shall we report this to the user? Normal loggers
                // won't work...
                logger.error("Could not super classes for: " + binding.getQualifiedName());
            }
        }
        return result;
    }

    /** constants to represent no results. */
    private static final ITypeBinding[] NO_BINDINGS = new ITypeBinding[0];

    /**
     * Resolve the super components of a type binding.
     * <p/>
     * After invoking this, the correct caches will be developed.
     * 
     * @param binding
     *            for a Java type
     */
    private void resolveSuperComponents(final ITypeBinding binding) {
        // Holds because resolveSuperComponents is the only writer and always fills both maps
        // together.
        assert (currentTypeSuperClasses.get(binding) == null && currentTypeImplementedInterfaces.get(binding) == null);

        // The indirect super classes are the super classes of the direct
        // super class.
        final ITypeBinding directSuperClass = binding.getSuperclass();
        final ITypeBinding[] directInterfaces = binding.getInterfaces();
        // For A extends B extends C extends Object, the direct superclass is B and the indirect
        // ones are [C, Object]. An interface has no superclass, so both stay empty for it.
        final ITypeBinding[] indirectSuperClasses = directSuperClass == null ? NO_BINDINGS
                : getAllSuperClasses(directSuperClass);

        final List<ITypeBinding> implementedInterfaces = new UniqueList<ITypeBinding>();
        // We will find all the interfaces both for the superclass of the
        // hierarchy and the direct interfaces. The direct interfaces would
        // (must be) be removed as part of this process.
        // Remember that if you have a class A, which is a sub-class of class B,
        // which implements Interface C, then class B need not explicitly state
        // that it implements C.

        if (directSuperClass != null) {
            addImplementedInterfaces(directSuperClass, implementedInterfaces);
            for (final ITypeBinding superClass : indirectSuperClasses) {
                addImplementedInterfaces(superClass, implementedInterfaces);
            }
        }
        // Collects interfaces inherited through the superclass chain and the superinterfaces of
        // direct interfaces, e.g. A implements C, C extends E, B implements D gives D, C and E.
        for (final ITypeBinding directInterface : directInterfaces) {
            addImplementedInterfaces(directInterface, implementedInterfaces);
        }

        // Removing the direct interfaces keeps the indirect list disjoint from the direct one.
        // Continuing the example, the indirect list ends as [D, E].
        for (final ITypeBinding directInterface : directInterfaces) {
            implementedInterfaces.remove(directInterface);
        }

        // Now, store the results:
        // Note that we set things with 'null' when there are no
        // indirect/direct results. This is to increase the performance, so
        // we can constantly test by comparing with '== null' rather than
        // size()==0 or isEmpty.

        currentTypeSuperClasses.put(binding, new AssociatedComponents(
                typeToComponents(directSuperClass),
                typesToComponents(indirectSuperClasses)));

        // Either array inside AssociatedComponents may be null rather than empty, when nothing
        // resolved to a component.
        currentTypeImplementedInterfaces.put(binding,
                new AssociatedComponents(typesToComponents(directInterfaces),
                        typesToComponents(implementedInterfaces)));

    }

    /**
     * Converts components into IComponents if possible, upon an unique list of
     * interfaces.
     * 
     * @param typeBindings
     *            the list of bindings
     * @return an array of IComponents
     */
    private IComponent[] typesToComponents(final List<ITypeBinding> typeBindings) {
        final List<IComponent> results = new ArrayList<IComponent>(
                typeBindings.size());
        for (final ITypeBinding typeBinding : typeBindings) {
            final IComponent comp = getComponentForTypeBinding(typeBinding);
            if (comp != null) {
                results.add(comp);
            }
        }
        // Bindings that resolve to no component are dropped. An empty result is returned as null,
        // never as an empty array.
        if (results.isEmpty()) {
            return null;
        }

        final IComponent[] resultsArray = new IComponent[results.size()];
        results.toArray(resultsArray);
        return resultsArray;

    }

    /**
     * Converts components into IComponents if possible, upon an unique list of
     * interfaces.
     * 
     * @param typeBindings
     *            the list of bindings
     * @return an array of IComponents
     */
    private IComponent[] typesToComponents(final ITypeBinding[] typeBindings) {
        final List<IComponent> results = new ArrayList<IComponent>(typeBindings.length);
        for (final ITypeBinding typeBinding : typeBindings) {
            final IComponent comp = getComponentForTypeBinding(typeBinding);
            if (comp != null) {
                results.add(comp);
            }
        }
        if (results.isEmpty()) {
            return null;
        }

        final IComponent[] resultsArray = new IComponent[results.size()];
        results.toArray(resultsArray);
        return resultsArray;

    }

    /**
     * Associates components into IComponents if possible.
     * 
     * @param typeBinding
     *            the binding
     * @return an array of IComponents
     */
    private IComponent[] typeToComponents(final ITypeBinding typeBinding) {
        // A null binding, e.g. no superclass, or an unresolvable one gives null instead of a
        // one-element array.
        final IComponent result = typeBinding != null ? getComponentForTypeBinding(typeBinding) : null;

        return result == null ? null : new IComponent[] { result };

    }

    /**
     * Add the implemented interfaces of a JDT class binding to a list.
     * 
     * @param classBinding
     *            the JDT class binding
     * @param results
     *            the repository where results will be stored.
     */
    private void addImplementedInterfaces(final ITypeBinding classBinding,
            final List<ITypeBinding> results) {
        final ITypeBinding[] newInterfaces = classBinding.getInterfaces();
        if (newInterfaces != null) {
            for (final ITypeBinding currInterface : newInterfaces) {
                // Recursion follows only interfaces the list reports as newly added. With a list
                // that rejects duplicates, each interface is walked once even when several paths
                // reach it.
                if (results.add(currInterface)) {
                    // we recursively add all the interfaces it is
                    // implementing, the operation that is performed below,
                    addImplementedInterfaces(currInterface, results);
                }
            }
        }
    }

    /**
     * Find all the transitive super classes of a JDT class binding.
     * 
     * @param directSuperClass
     *            the class binding
     * @return an array of ITypeBindings.
     */
    private ITypeBinding[] getAllSuperClasses(
            final ITypeBinding directSuperClass) {
        final List<ITypeBinding> results = new LinkedList<ITypeBinding>();
        // Starts from the superclass of the argument, so the argument itself is not in the result,
        // ordered nearest first.
        ITypeBinding currSuperClass = directSuperClass.getSuperclass();
        while (currSuperClass != null) {
            results.add(currSuperClass);
            currSuperClass = currSuperClass.getSuperclass();
        }

        final ITypeBinding[] resultArray = new ITypeBinding[results.size()];
        results.toArray(resultArray);
        return resultArray;
    }

    /**
     * Searches the direct superclass first, then the indirect ones nearest first; the first match
     * wins.
     */
    @Override
    public TypeMemberComponents getOverriddenSuperMethod(
            final IMethodBinding methodBinding) {
        final String methodName = methodBinding.getName();

        TypeMemberComponents result = null;

        final AssociatedComponents superClasses = getSuperClasses(methodBinding.getDeclaringClass());
        if (superClasses != null) {
            // The top-most class, is the immediate super class.

            final IComponent superClass = superClasses.getFirstDirectAssociation();

            if (superClass != null) {
                result = findMethodInType(methodName, methodBinding, superClass);
            }
            if (result == null) {
                // Check the indirect associated classes
                for (final IComponent indirectSuperClass : superClasses.getIndirectAssociations()) {
                    result = findMethodInType(methodName, methodBinding, indirectSuperClass);
                    if (result != null) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Try to find a matching method in a type.
     * 
     * @param methodName
     *            the name of the method
     * @param methodBinding
     *            the unbranded binding
     * @param typeComponent
     *            the type-component
     * @return the TypeMemberComponents for the method, if any
     */
    private TypeMemberComponents findMethodInType(final String methodName,
            final IMethodBinding methodBinding, final IComponent typeComponent) {
        TypeMemberComponents result = null;
        // Only types resolved through getComponentForTypeBinding since the last
        // prepareForComponent are known here; any other component gives null.
        final ITypeBinding typeBinding = componentToBindingCache.get(typeComponent);
        if (typeBinding != null) {
            // Now, find all its declared methods.

            for (final IMethodBinding typeMethod : typeBinding.getDeclaredMethods()) {
                // Name plus isSubsignature decides the match, so overloads with other parameter
                // types are skipped. Only the first matching declared method is taken.
                if (typeMethod.getName().equals(methodName)
                        && methodBinding.isSubsignature(typeMethod)) {
                    // It is an override, and there can only be one override, so
                    // break while
                    // getting the component
                    result = getComponentsForMethodBinding(typeMethod);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public TypeMemberComponents[] getImplementedInterfaceMethods(
            final IMethodBinding methodBinding) {
        final String methodName = methodBinding.getName();

        final List<TypeMemberComponents> results = new UniqueList<TypeMemberComponents>();

        AssociatedComponents interfaces = getImplementedInterfaces(methodBinding.getDeclaringClass());
        if (interfaces != null) {
            // We do not need to search through the super classes for their
            // implemented interfaces as getImplementedInterfaces(@link
            // getSuperClasses recursively gives the list)
            // as you can see in the method.
            addImplementedInterfaceMethods(methodName, methodBinding,
                    interfaces.getDirectAssociations(), results);
            addImplementedInterfaceMethods(methodName, methodBinding,
                    interfaces.getIndirectAssociations(), results);
        }

        TypeMemberComponents[] resultsArray = null;

        // This is a trick used to increase performance (for Java), by storing
        // this as null in case we have no results. The caller of this module
        // can
        // alas fail if it works with normal arrays.
        if (!results.isEmpty()) {
            resultsArray = new TypeMemberComponents[results.size()];
            results.toArray(resultsArray);
        }

        return resultsArray;
    }

    /**
     * Add overridden method of a set of component types, to a list of results.
     * 
     * @param methodName
     *            the method name
     * @param methodBinding
     *            binding string of the method
     * @param associatedInterfaces
     *            interfaces to search for
     * @param results
     *            the final list (which this method adds to).
     */
    private void addImplementedInterfaceMethods(final String methodName,
            final IMethodBinding methodBinding,
            final IComponent[] associatedInterfaces,
            final List<TypeMemberComponents> results) {
        for (final IComponent interfaceComponent : associatedInterfaces) {
            final TypeMemberComponents result = findMethodInType(methodName,
                    methodBinding, interfaceComponent);
            if (result != null) {
                results.add(result);
            }
        }
    }

    /**
     * Get components for a JDT binding of a field.
     * 
     * @param binding
     *            he JDT field binding
     * @return the class and field components.
     */
    @Override
    public TypeMemberComponents getComponentsForFieldBinding(
            final IVariableBinding binding) {
        // Only fields are expected; parameters and locals are not handled.
        assert (binding.isField());

        TypeMemberComponents result = null;

        final ITypeBinding declaringClass = binding.getDeclaringClass();
        if (declaringClass != null) {
            final IComponent classComponent = getComponentForTypeBinding(declaringClass);
            if (classComponent != null) {
                final String path = classComponent.getFullName() + (".");
                final String name = binding.getName();

                final String type = getFieldType(binding);
                if (type != null) {
                    final IComponent fieldComponent = componentProvider.provideRelatedComponent(
                            type, name, path);

                    if (fieldComponent != null) {
                        final String assocType;
                        // Enum constants are linked to their enum with a distinct association
                        // type; every other field uses the member association.
                        if (binding.isEnumConstant()) {
                            assocType = "enum-constant-in-enum";

                        } else {
                            assocType = "type-member-in-type";
                        }
                        componentProvider.provideAssociation(assocType,
                                fieldComponent, classComponent, null);

                        result = new TypeMemberComponents(classComponent,
                                fieldComponent);
                    }
                }
            }
        }

        if (logger.isTraceEnabled()) {
            if (result == null) {
                logger.trace("Field not found for binding: " + binding.getKey());
            } else {
                logger.trace("Field found for binding: " + binding.getKey() + ", component: " + result.getMember());
            }
        }

        return result;
    }

    /**
     * Find the component type for a JDT JVariableBinding of a field.
     * 
     * @param binding
     *            the field
     * @return the component type of the field
     */
    private String getFieldType(final IVariableBinding binding) {
        String result = null;

        assert (binding.isField());
        assert (!binding.isParameter());

        // Enum constants are checked first because they are also static fields and would otherwise
        // become "class-field".
        if (binding.isEnumConstant()) {
            result = "enum-constant";
        } else {
            final int modifers = binding.getModifiers();
            if (Modifier.isStatic(modifers)) {
                result = "class-field";
            } else {
                result = "instance-field";
            }
        }

        return result;
    }
}
