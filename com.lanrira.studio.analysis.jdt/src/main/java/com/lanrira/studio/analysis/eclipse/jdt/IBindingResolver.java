package com.lanrira.studio.analysis.eclipse.jdt;

import com.lanrira.studio.core.model.IComponent;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;

/**
 * Encapsulates the method for resolving references between binding elements returned by the Eclipse JDT
 * analysis engine into references of the representation model. The resolution method depends upon the
 * specific semantics of the model to construct the representation model entities.
 */
public interface IBindingResolver
{
    /**
     * A shared zero-length array is used in place of null. It can be shared because a zero-length
     * array has no elements that could be changed.
     */
    static public final IComponent[] NO_COMPONENTS = new IComponent[0];

    /**
     * Used for storing the model entities of a type and one of its members.
     */
    static public class TypeMemberComponents
    {
        /**
         * Both components must be non-null, but this is checked only when assertions are enabled.
         * Index 0 holds the type and index 1 the member.
         */
        protected TypeMemberComponents(IComponent refType, IComponent refMethod)
        {
            assert(refType != null);
            assert(refMethod != null);

            m_components[0] = refType;
            m_components[1] = refMethod;
        }

        public IComponent getType()
        {
            return m_components[0];
        }

        public IComponent getMember()
        {
            return m_components[1];
        }

        /**
         * This is a fixed pair: index 0 is the type, index 1 the member (method or field).
         */
        private final IComponent[] m_components = new IComponent[2];
    }

    /**
     * Used for storing the associations corresponding to a type binding and their corresponding model
     * entities. The association multiplicity is considered as many because most of the associations can
     * associate one certain component (the one requested) to a list of other components. Direct and indirect
     * associations are kept apart, given as the constructor arguments
     * <tt>directAssociations</tt> and <tt>indirectAssociations</tt>
     */
    static public class AssociatedComponents
    {
        /**
         * Null arguments are replaced by NO_COMPONENTS, so the getters never return null.
         */
        public AssociatedComponents(IComponent[] directAssociations, IComponent[] indirectAssociations)
        {
            m_components[0] = (directAssociations == null)?NO_COMPONENTS:directAssociations;
            m_components[1] = (indirectAssociations == null)?NO_COMPONENTS:indirectAssociations;
        }

        public IComponent[] getDirectAssociations()
        {
            assert(m_components[0] != null);
            
            return m_components[0];
        }
        /**
         * Meant for associations with at most one direct target. Returns null when there is none.
         * More than one trips the assertion, and with assertions off the first one is returned.
         */
        public IComponent getFirstDirectAssociation()
        {
            assert(m_components[0] != null);
            assert(m_components[0].length <= 1);
            
            return (m_components[0].length > 0)?m_components[0][0]:null;
        }
        public IComponent[] getIndirectAssociations()
        {
            assert(m_components[1] != null);
            
            return m_components[1];
        }

        /**
         * Row 0 holds the direct associations and row 1 the indirect ones.
         */
        private final IComponent[][] m_components = new IComponent[2][];
    }

    /**
     * Gives to the resolver the opportunity to do any preprocessing required before starting the processing
     * of components.
     */
    public void prepareForComponent();

    /**
     * Associates the resolver with the component provider.
     * 
     * @param refComponentProvider - The component provider established by the analysis engine.
     */
    public void setComponentProvider(IJdtComponentProvider refComponentProvider);

    public IComponent getComponentForTypeBinding(ITypeBinding refTypeBinding);

    /**
     * The result pairs the type component with the method component, the method being the member.
     */
    public TypeMemberComponents getComponentsForMethodBinding(IMethodBinding refMethodBinding);

    /**
     * Answers the super method that the receiver method overrides.
     * 
     * @param refMethodBinding - The receiver method binding.
     * @return TypeMemberComponents - The represented super class component and the represented super method component.
     */
    public TypeMemberComponents getOverriddenSuperMethod(IMethodBinding refMethodBinding);

    /**
     * Answers the interface methods that are implemented by the super class or by the type that defines the
     * receiver method.
     * 
     * @param refMethodBinding - The receiver method binding.
     * @return TypeMemberComponents[] - The represented interfaces and methods.
     */
    public TypeMemberComponents[] getImplementedInterfaceMethods(IMethodBinding refMethodBinding);

    /**
     * Answers the signature that identifies uniquely the type binding in the whole component space.
     * 
     * @param refTypeBinding - The receiver type binding.
     * @return String - The unique signature.
     */
    public String getSignatureForTypeBinding(ITypeBinding refTypeBinding);

    /**
     * Answers the signature that identifies uniquely a method binding.
     * 
     * @param refMethodBinding - The receiver method binding.
     * @return String - The unique signature.
     */
    public String getSignatureForMethodBinding(IMethodBinding refMethodBinding);

    /**
     * Answers the name that can be displayed in a report for a method binding.
     * 
     * @param refMethodBinding - The receiver method binding.
     * @return String - The display name.
     */
    public String getDisplayNameForMethodBinding(IMethodBinding refMethodBinding);

    /**
     * Answers the interfaces that are implemented by the type binding argument.
     * 
     * @param refTypeBinding - The receiver type binding.
     * @return AssociatedComponents - The interface components.
     */
    public AssociatedComponents getImplementedInterfaces(ITypeBinding refTypeBinding);

    /**
     * Answers the super classes for a type binding
     * 
     * @param refTypeBinding - The receiver type binding.
     * @return AssociatedComponents - The super class components.
     */
    public AssociatedComponents getSuperClasses(ITypeBinding refTypeBinding);
    
    /**
     * Answers the type and the field that correspond to a variable binding.
     * 
     * @param refVarBinding - The receiver variable binding.
     * @return TypeMemberComponents - The type component and the field component.
     */
    public TypeMemberComponents getComponentsForFieldBinding(IVariableBinding refVarBinding);
}
