/*
 * Walks a PHP syntax tree and records associations from the current block, or from the current
 * file when outside any block, to the types, functions, methods, fields, constants and global
 * variables the code uses. Each visit method resolves the referenced name through resolveType or
 * resolveMember, which ask the surrounding context and the component provider. When a receiver
 * type cannot be resolved, it falls back to a catch-all class component, then creates the
 * association and tags it with properties such as Clone or Static. The modifyVariableMode flag is
 * set by assignments and increment or decrement expressions and cleared around dispatchers; it
 * decides whether a variable or field access counts as a write or a read. Calls named define,
 * constant or defined go through the SpecialCalls enum instead of the ordinary function-call path.
 */
package com.lanrira.studio.analysis.eclipse.pdt;

import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider.AssociationType;
import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider.ComponentType;
import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider.Property;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.TypeMatch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.CallArgumentsList;
import org.eclipse.dltk.ast.expressions.CallExpression;
import org.eclipse.dltk.ast.expressions.Expression;
import org.eclipse.dltk.ast.references.ConstantReference;
import org.eclipse.dltk.ast.references.SimpleReference;
import org.eclipse.dltk.ast.references.VariableReference;
import org.eclipse.php.internal.core.compiler.ast.nodes.Assignment;
import org.eclipse.php.internal.core.compiler.ast.nodes.ClassInstanceCreation;
import org.eclipse.php.internal.core.compiler.ast.nodes.CloneExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.FieldAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.InstanceOfExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPCallExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.PostfixExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.PrefixExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.ReflectionVariableReference;
import org.eclipse.php.internal.core.compiler.ast.nodes.Scalar;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticConstantAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticFieldAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticMethodInvocation;

public class FullPhpAnalyzer extends PhpScopingAnalyzer {

	/**
	 * True while the left side of an assignment or the operand of a prefix or postfix expression
	 * is traversed; it turns the next variable or field access into a write association instead of
	 * a read.
	 */
	private boolean modifyVariableMode = false;
	
	@Override
	public boolean visit(InstanceOfExpression instanceOfExpression) throws Exception {
		handleTypeAssociation(instanceOfExpression.getClassName(), ComponentType.Type, AssociationType.FileUsesType, AssociationType.BlockUsesType);
		return true;
	}
	
	/**
	 * Returns null when the referenced type does not resolve, so callers must check for null
	 * before setting properties on the result.
	 */
	private IAssociationControl handleTypeAssociation(Expression typeReferenceNode, ComponentType type, AssociationType fileAssociationType, AssociationType blockAssociationType) {
		IAssociationControl result = null;
		IComponent target = resolveType(typeReferenceNode, type);
		
		if (target != null) {
			result = createAssociationToCurrentBlock(target, fileAssociationType, blockAssociationType, typeReferenceNode);
		}
		
		return result;
	}
	
	// Associates from the invoking block, or from the current file when outside any block
	private IAssociationControl createAssociationToCurrentBlock(IComponent target, AssociationType fileAssociationType, AssociationType blockAssociationType, ASTNode node) {
		IAssociationControl result = null;
		AssociationType associationType = null;
		IComponent source = getInvokingBlock();
		
		if (source == null) {
			source = getCurrentFile();
			associationType = fileAssociationType;
		}
		else {
			associationType = blockAssociationType;
		}
		
		result = createAssociation(associationType, source, target, node);
		return result;
	}
	
	@Override
	public boolean visit(ClassInstanceCreation instanceCreation) throws Exception {
		// Both instantiation and cloning produce the same association types; only the Clone
		// property, false here and true for clone, tells them apart.
		IAssociationControl association = handleTypeAssociation(instanceCreation.getClassName(), ComponentType.Class, AssociationType.FileInstantiatesClass, AssociationType.BlockInstantiatesClass);
		
		if (association != null) {
			setPropertyValue(association, Property.Clone, false);
		}
		return true;
	}
	
	@Override
	public boolean visit(CloneExpression cloneExpression) throws Exception {
		// The class is resolved from the cloned expression, not from a class name.
		IAssociationControl association = handleTypeAssociation(cloneExpression.getExpr(), ComponentType.Class, AssociationType.FileInstantiatesClass, AssociationType.BlockInstantiatesClass);
		
		if (association != null) {
			setPropertyValue(association, Property.Clone, true);
		}
		return true;
	}
	
	/**
	 * Returns null for any node that is not a string Scalar. Each ALL_QUOTES entry is tried in
	 * order as both opening and closing tag, and the first match wins; if an entry were "'", the
	 * value 'FOO' would yield FOO. A value with no matching quote pair is returned unchanged.
	 */
	protected String getScalarString(Object node) {
		String result = null;
		
		if (node instanceof Scalar) {
			Scalar scalar = ((Scalar)node);
			
			// 2 is the string scalar type
			if (scalar.getScalarType() == 2) {
				String originalValue = scalar.getValue();
				int i = 0;
				
				while (result == null && i < ALL_QUOTES.length) {
					result = StringUtils.substringBetween(originalValue, ALL_QUOTES[i]);
					i++;
				}
				
				if (result == null) {
					result = originalValue;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public boolean visit(PHPCallExpression callExpression) throws Exception {
		boolean result = true;
		
		// A call with no receiver is a plain function call. Its name is looked up
		// case-insensitively, so DEFINE(...) and define(...) both reach SpecialCalls.Define. A
		// call with a receiver is always treated as a non-static method call.
		if (callExpression.getReceiver() == null) {
			SpecialCalls specialCall = SpecialCalls.findCall(callExpression.getName());
			
			if (specialCall != null) {
				// The special handler's result becomes the visit result, so a special call with no
				// arguments returns false and its children are not visited.
				result = specialCall.handleCall(this, callExpression);
			}
			else {
				handleFunctionCall(callExpression);
			}
		}
		else {
			handleMethodCall(callExpression, false);
		}
		
		return result;
	}
	
	private void handleFunctionCall(PHPCallExpression callExpression) {
		IComponent target = resolveType(callExpression.getCallName(), ComponentType.Function);
		
		if (target != null) {
			createAssociationToCurrentBlock(target, AssociationType.FileInvokesFunction, AssociationType.BlockInvokesFunction, callExpression);
		}
	}

	@Override
	public boolean visit(StaticMethodInvocation callExpression) throws Exception {
		handleMethodCall(callExpression, true);
		return true;
	}
	
	/**
	 * Falls back to the catch-all class component when the receiver's type is unknown, so a method
	 * call on an untyped variable is still recorded by method name alone.
	 */
	private void handleMethodCall(CallExpression callExpression, boolean isStatic) {
		IComponent receiver = resolveType(callExpression.getReceiver(), ComponentType.Type);
		
		if (receiver == null) {
			receiver = getAnyClassComponent();
		}
		
		if (receiver != null) {
			SimpleReference callName = callExpression.getCallName();
			IComponent member = resolveMember(receiver, callName, ComponentType.TypeMethod);
			
			if (member != null) {
				// Members the provider cannot locate get "()" appended to their display name, so
				// an unresolved save becomes save(). The endsWith check keeps a second call from
				// producing save()().
				if (!member.getDeclarationStatus().isLocatable()) {
					String displayName = member.getDisplayName();
					
					if (displayName == null) {
						((IComponentControl)member).setDisplayName(callName.getName() + "()");
					}
					else if (!displayName.endsWith(")")) {
						((IComponentControl)member).setDisplayName(displayName + "()");
					}
				}
				
				IAssociationControl invocation = createAssociationToCurrentBlock(member, AssociationType.FileInvokesTypeMethod, AssociationType.BlockInvokesTypeMethod, callExpression);
				
				if (invocation != null) {
					setPropertyValue(invocation, Property.Static, isStatic);
				}
			}
		}
	}

	@Override
	public boolean visit(Assignment assignment) throws Exception {
		// The left side is traversed in write mode and the right side in read mode, so $a = $b
		// records a write of $a and a read of $b. Returning false stops the visitor from
		// traversing both sides again and recording duplicate associations.
		modifyVariableMode = true;
		traverseNode(assignment.getVariable());
		modifyVariableMode = false;
		
		traverseNode(assignment.getValue());
	
		return false;
	}
	
	@Override
	public boolean visit(VariableReference variableReference) throws Exception {
		// Only variables found as globals produce an association, and it always comes from the
		// current file.
		IComponent globalVar = findGlobalVariable(variableReference);
		
		if (globalVar != null) {
			assert getInvokingBlock() == null;
			
			IComponent source = getCurrentFile();
			AssociationType associationType = modifyVariableMode ? AssociationType.FileWritesVariable : AssociationType.FileReadsVariable;
			
			createAssociation(associationType, source, globalVar, variableReference);
		}
		
		return false;
	}

	@Override
	public boolean visit(FieldAccess fieldAccess) throws Exception {
		handleFieldAccess(fieldAccess.getDispatcher(), ComponentType.Class, fieldAccess.getField(), ComponentType.TypeField, fieldAccess);
		
		// Children are not visited automatically since this returns false, so traverse the dispatcher explicitly
		traverseDispatcher(fieldAccess.getDispatcher());
		
		return false;
	}

	// Only the field is written through a dispatcher, so the dispatcher itself is traversed as read.
	private void traverseDispatcher(Expression dispatcher) throws Exception {
		// Saves and restores the caller's mode, so in $obj->x = 1 the field x is written while
		// $obj is recorded as read.
		boolean inModifyVariableMode = modifyVariableMode;
		
		modifyVariableMode = false;
		traverseNode(dispatcher);
		modifyVariableMode = inModifyVariableMode;
	}

	private void handleFieldAccess(Expression receiver, ComponentType receiverType, Expression fieldName, ComponentType type, ASTNode node) {
		// Field names given as a ReflectionVariableReference are skipped, so no association is
		// made for them.
		if (!(fieldName instanceof ReflectionVariableReference)) {
			IComponent receiverComponent = resolveType(receiver, receiverType);
			
			if (receiverComponent == null) {
				receiverComponent = getAnyClassComponent();
			}
		
			if (receiverComponent != null) {
				IComponent member = resolveMember(receiverComponent, fieldName, type);
				
				if (member != null) {
					associateFieldAccess(type, node, member);
				}
			}
		}
	}
	
	/**
	 * Looks up a class component named "<any type>" under path "\\" with an exact match. Returns
	 * whatever the provider returns, so callers still check for null.
	 */
	private IComponent getAnyClassComponent() {
		IComponent result = componentProvider.provideRelatedComponent(ComponentType.Class, "<any type>", "\\", TypeMatch.Equals);
		
		return result;
	}

	private void associateFieldAccess(ComponentType type, ASTNode node, IComponent member) {
		// Callers pass only TypeField or TypeConstant; any other member type throws.
		switch (type) {
			case TypeField:
				if (modifyVariableMode) {
					createAssociationToCurrentBlock(member, AssociationType.FileWritesTypeField, AssociationType.BlockWritesTypeField, node);
				}
				else {
					createAssociationToCurrentBlock(member, AssociationType.FileReadsTypeField, AssociationType.BlockReadsTypeField, node);
				}
				
				break;
			case TypeConstant:
				if (modifyVariableMode) {
					// A write to a constant produces no association, only a debug log entry.
					logger.debug("Trying to modify a constant, ignoring");
				}
				else {
					createAssociationToCurrentBlock(member, AssociationType.FileReadsTypeConstant, AssociationType.BlockReadsTypeConstant, node);
				}
				
				break;
			default:
				throw new UnsupportedOperationException("Only supporting fields and constants");
		}
	}
	
	@Override
	public boolean visit(StaticFieldAccess fieldAccess) throws Exception {
		handleFieldAccess(fieldAccess.getDispatcher(), ComponentType.Class, fieldAccess.getField(), ComponentType.TypeField, fieldAccess);
		
		// Children are not visited automatically since this returns false, so traverse the dispatcher explicitly
		traverseDispatcher(fieldAccess.getDispatcher());
		
		return false;
	}
	
	@Override
	public boolean visit(ConstantReference constantReference) throws Exception {
		// Bare constant references are only logged; returning false skips their children.
		logger.debug("Got a constant reference: " + constantReference);
		return false;
	}
	
	@Override
	public boolean visit(StaticConstantAccess constantAccess) throws Exception {
		// Unlike field access, the dispatcher here is resolved as a Type rather than a Class.
		handleFieldAccess(constantAccess.getDispatcher(), ComponentType.Type, constantAccess.getConstant(), ComponentType.TypeConstant, constantAccess);
		
		// Children are not visited automatically since this returns false, so traverse the dispatcher explicitly
		traverseNode(constantAccess.getDispatcher());
		
		return false;
	}
	
	@Override
	public boolean visit(PostfixExpression postfixExpression) throws Exception {
		// An increment or decrement such as $i++ is recorded only as a write of $i, not as a read.
		// The previous mode is restored afterwards, so the expression may sit inside an
		// assignment.
		boolean inModifyVariableMode = modifyVariableMode;
		
		modifyVariableMode = true;
		traverseNode(postfixExpression.getVariable());
		modifyVariableMode = inModifyVariableMode;
		
		return false;
	}
	
	@Override
	public boolean visit(PrefixExpression prefixExpression) throws Exception {
		boolean inModifyVariableMode = modifyVariableMode;
		
		modifyVariableMode = true;
		traverseNode(prefixExpression.getVariable());
		modifyVariableMode = inModifyVariableMode;
		
		return false;
	}
	
	protected IComponent resolveMember(IComponent containingType, Expression memberName, ComponentType memberType) {
		IComponent result = null;
		String name = null;
		
		// Only SimpleReference names are resolvable; any other node, or an empty name, yields
		// null.
		if (memberName instanceof SimpleReference) {
			name = ((SimpleReference)memberName).getName();
		}
		else {
			logger.warn("Found member of unknown type: " + memberName);
		}
		
		if (name != null && name.length() > 0) {
			name = fixVariableName(name);
			
			result = resolveMember(containingType, name, memberType);
		}
		
		return result;
	}
	
	private IComponent resolveMember(IComponent containingType, String name, ComponentType memberType) {
		IComponent result = null;
		String path = getMemberPathForComponent(containingType);
		
		// When the member belongs to the type currently being analyzed, declarations already
		// collected in the context take precedence. The provider is queried with an exact match on
		// the member path only if that lookup fails.
		if (currentTypeComponent == containingType) {
			result = context.findDeclaration(name, path, memberType);
		}
		
		if (result == null) {
			result = componentProvider.provideRelatedComponent(memberType, name, path, TypeMatch.Equals);
		}
		return result;
	}
	
	/**
	 * Maps the lowercased enum constant names define, constant and defined to their handlers for
	 * receiverless calls.
	 */
	private enum SpecialCalls {
		Define {
			@Override
			protected boolean handleCall(FullPhpAnalyzer fullPhpAnalyzer, PHPCallExpression callExpression, List<?> arguments) {
				// A first argument that is not a string scalar, such as a variable, yields null
				// and no constant is declared.
				String constantName = fullPhpAnalyzer.getScalarString(arguments.get(0));
				
				if (constantName != null) {
					fullPhpAnalyzer.handleExternalConstantDeclaration(constantName, callExpression);
				}
				
				return true;
			}
		},
		Constant {
			@Override
			protected boolean handleCall(FullPhpAnalyzer fullPhpAnalyzer, PHPCallExpression callExpression, List<?> arguments) {
				handleConstantRead(fullPhpAnalyzer, callExpression, arguments);
				
				return true;
			}
		},
		Defined {
			@Override
			protected boolean handleCall(FullPhpAnalyzer fullPhpAnalyzer, PHPCallExpression callExpression, List<?> arguments) {
				handleConstantRead(fullPhpAnalyzer, callExpression, arguments);
				return true;
			}
		};
		
		/**
		 * Filled by each constant's constructor, which runs before the rest of the enum's static
		 * initialization. Giving this field an initializer would replace the map after the
		 * constants have registered, leaving it empty.
		 */
		private static Map<String, SpecialCalls> calls;
		
		protected static SpecialCalls findCall(String name) {
			// Lowercasing the name here and in addThisToCalls makes the lookup case-insensitive; a
			// null name returns null and the call is handled as an ordinary function.
			return name == null ? null : calls.get(name.toLowerCase());
		}
		
		SpecialCalls() {
			addThisToCalls();
		}
		
		private void addThisToCalls() {
			if (calls == null) {
				calls = new HashMap<String, SpecialCalls>();
			}
			
			calls.put(name().toLowerCase(), this);
		}
		
		protected final boolean handleCall(FullPhpAnalyzer fullPhpAnalyzer, PHPCallExpression callExpression) {
			// A missing or empty argument list is routed to handleNoArgsCall, so the
			// argument-taking handlers always receive a non-empty list and can read index 0
			// safely.
			boolean result = true;
			List<?> childs = null;
			CallArgumentsList args = callExpression.getArgs();
			
			if (args != null) {
				childs = args.getChilds();
				
				if (childs != null && childs.isEmpty()) {
					childs = null;
				}
			}
			
			if (childs == null) {
				result = handleNoArgsCall(fullPhpAnalyzer);
			}
			else {
				result = handleCall(fullPhpAnalyzer, callExpression, childs);
			}
			
			return result;
		}
		
		protected abstract boolean handleCall(FullPhpAnalyzer fullPhpAnalyzer, PHPCallExpression callExpression, List<?> arguments);
		
		/**
		 * Returning false tells the visitor not to descend into the call's children.
		 */
		protected boolean handleNoArgsCall(FullPhpAnalyzer fullPhpAnalyzer) {
			return false;
		}
		
		/**
		 * Shared by constant and defined. The constant is looked up only in the current module,
		 * and nothing is recorded when the name is not a string or is not found.
		 */
		protected void handleConstantRead(FullPhpAnalyzer fullPhpAnalyzer, PHPCallExpression callExpression, List<?> arguments) {
			String constantName = fullPhpAnalyzer.getScalarString(arguments.get(0));
			
			if (constantName != null) {
				IComponent target = fullPhpAnalyzer.findConstantInCurrentModule(constantName);
				
				if (target != null) {
					fullPhpAnalyzer.createAssociationToCurrentBlock(target, AssociationType.FileReadsConstant, AssociationType.BlockReadsConstant, callExpression);
				}
			}
		}
	}
}
