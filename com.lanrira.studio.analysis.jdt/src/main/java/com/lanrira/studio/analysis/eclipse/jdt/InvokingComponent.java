package com.lanrira.studio.analysis.eclipse.jdt;

import com.lanrira.studio.core.model.IComponent;

import java.util.Stack;

/**
 * Represents an entity that invokes an action. This class is used to
 * specify the source of a given type of association that relates the
 * invoking component with the component that has been instantiated,
 * used, read from or written into location to which it refers.
 * The association type depends on the semantics of the representation 
 * model. The class receives the appropriate association type depending
 * upon the component kind in use as a source of the association.
 */
public class InvokingComponent
{
	/**
	 * Picks which of the two association kinds applies to the current invoker. Unknown returns
	 * null, so callers get null when no enclosing body existed.
	 */
	private enum InokerType
	{
		Type
		{
		    @Override
			public String selectedAssociationType(	String typeInvokerType,
													String methodInvokerType)
		    {
		        return typeInvokerType;	
		    }

		    @Override
			public boolean isType()
		    {
		        return true;	
		    }
		},
		Method
		{
		    @Override
			public String selectedAssociationType(	String typeInvokerType,
													String methodInvokerType)
		    {
		        return methodInvokerType;	
		    }

		    @Override
			public boolean isMethod()
		    {
		        return true;	
		    }
		},
		Unknown
		{
		    @Override
			public String selectedAssociationType(	String typeInvokerType,
													String methodInvokerType)
		    {
		        return null;	
		    }
		};
		
		abstract public String selectedAssociationType(	String typeInvokerType,
														String methodInvokerType);
		
		public boolean isType()
		{
		    return false;
		}
		
        public boolean isMethod()
        {
            return false;
        }
	}
	private InokerType 		inokerType 	= InokerType.Unknown;
	private IComponent							invoker		= null;
	
	/**
	 * The top of the body stack is the invoker. When it is the same object as the top of the type
	 * stack, the code sits directly in the type, so the type-level association is chosen.
	 * Otherwise it is a method body. An empty body stack leaves the invoker null and the kind
	 * Unknown.
	 */
	public InvokingComponent(	Stack<IComponent> currBodyStack,
								Stack<IComponent> currTypeStack)
	{
		if (!currBodyStack.isEmpty())
		{
			invoker = currBodyStack.peek();
			assert !currTypeStack.isEmpty();
			// Compares object identity (==), not equality.
			inokerType = (invoker == currTypeStack.peek())?InokerType.Type:InokerType.Method;
		}
	}

	public String selectedAssociationType(	String typeInvokerType,
											String methodInvokerType)
	{
		return inokerType.selectedAssociationType(typeInvokerType, methodInvokerType);
	}
	
	public IComponent getInvoker()
	{
	    return invoker;
	}
	
	public boolean hasInvoker()
	{
	    return (invoker != null);
	}
	
	public boolean isType()
	{
	    return inokerType.isType();	
	}

	public boolean isMethod()
	{
	    return inokerType.isMethod();	
	}
}
