// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.typeinference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.MethodDeclaration;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.ast.declarations.TypeDeclaration;
import org.eclipse.dltk.ast.references.SimpleReference;
import org.eclipse.dltk.ast.references.TypeReference;
import org.eclipse.dltk.ast.references.VariableReference;
import org.eclipse.dltk.core.DLTKCore;
import org.eclipse.dltk.core.IModelElement;
import org.eclipse.dltk.core.ISourceModule;
import org.eclipse.dltk.core.SourceParserUtil;
import org.eclipse.dltk.evaluation.types.AmbiguousType;
import org.eclipse.dltk.evaluation.types.MultiTypeType;
import org.eclipse.dltk.evaluation.types.SimpleType;
import org.eclipse.dltk.evaluation.types.UnknownType;
import org.eclipse.dltk.ti.goals.ExpressionTypeGoal;
import org.eclipse.dltk.ti.types.IEvaluatedType;
import org.eclipse.php.internal.core.compiler.ast.nodes.Assignment;
import org.eclipse.php.internal.core.compiler.ast.nodes.ClassDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.ClassInstanceCreation;
import org.eclipse.php.internal.core.compiler.ast.nodes.CloneExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.FieldAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.FormalParameter;
import org.eclipse.php.internal.core.compiler.ast.nodes.GroupExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.GroupStatement;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPCallExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPDocBlock;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPDocTag;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPFieldDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPMethodDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.Scalar;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticMethodInvocation;
import org.eclipse.php.internal.core.typeinference.context.FileContext;
import org.eclipse.php.internal.core.typeinference.context.MethodContext;
import org.eclipse.php.internal.core.typeinference.context.TypeContext;

/**
 * Infers the type of an expression: "new A" gives A, "$this" the enclosing class, a variable the
 * types of what is assigned to it in its function (or at top level) and of its parameter type or
 * PHPDoc @param, a call or a field the PHPDoc @return or @var types of the declaration (looked up in
 * the file, then in the other PHP files of the project). Gives up with UnknownType when the time is up.
 */
public class PHPTypeInferencer {

	private static final List<String> PRIMITIVES = Arrays.asList("string", "int", "integer", "float", "double", "bool", "boolean", "array",
			"mixed", "void", "null", "object", "resource", "callable", "false", "true", "iterable", "never");
	private static final int MAX_DEPTH = 8;

	private long deadline;
	private List<ModuleDeclaration> projectModules = null;

	/**
	 * This stub works out types itself by walking the AST of the goal's file and of the project's
	 * files. PDT instead hands the goal to DLTK's goal-evaluator engine under the same time limit,
	 * so results for the same expression can differ.
	 */
	public IEvaluatedType evaluateType(ExpressionTypeGoal goal, int timeLimit) {
		deadline = System.currentTimeMillis() + timeLimit;
		if (!(goal.getContext() instanceof FileContext)) {
			return UnknownType.INSTANCE;
		}
		return evaluate(goal.getExpression(), (FileContext) goal.getContext(), 0);
	}

	private IEvaluatedType evaluate(ASTNode expression, FileContext context, int depth) {
		if (expression == null || depth > MAX_DEPTH || System.currentTimeMillis() > deadline) {
			return UnknownType.INSTANCE;
		}
		if (expression instanceof VariableReference) {
			return variableType(((VariableReference) expression).getName(), context, depth);
		}
		if (expression instanceof ClassInstanceCreation) {
			final ASTNode className = ((ClassInstanceCreation) expression).getClassName();
			return className instanceof SimpleReference ? classType(((SimpleReference) className).getName(), context) : UnknownType.INSTANCE;
		}
		if (expression instanceof CloneExpression) {
			return evaluate(((CloneExpression) expression).getExpr(), context, depth + 1);
		}
		if (expression instanceof Assignment) {
			return evaluate(((Assignment) expression).getValue(), context, depth + 1);
		}
		if (expression instanceof Scalar) {
			return new SimpleType(((Scalar) expression).getScalarType() == Scalar.TYPE_STRING ? "string" : "number");
		}
		if (expression instanceof PHPCallExpression && ((PHPCallExpression) expression).getReceiver() == null) {
			final MethodDeclaration function = findFunction(((PHPCallExpression) expression).getName(), context);
			return function == null ? UnknownType.INSTANCE : docTypes(((PHPMethodDeclaration) function).getPHPDoc(), PHPDocTag.RETURN, null, null, context);
		}
		if (expression instanceof PHPCallExpression || expression instanceof StaticMethodInvocation) {
			final PHPCallExpression call = expression instanceof PHPCallExpression ? (PHPCallExpression) expression : null;
			final ASTNode receiver = call != null ? call.getReceiver() : ((StaticMethodInvocation) expression).getReceiver();
			final String name = call != null ? call.getName() : ((StaticMethodInvocation) expression).getName();
			final List<IEvaluatedType> result = new ArrayList<IEvaluatedType>();
			for (final String className : classNames(receiver, context, depth)) {
				final ClassDeclaration owner = findClass(className, context);
				final PHPMethodDeclaration method = owner == null ? null : (PHPMethodDeclaration) findMember(owner, name, PHPMethodDeclaration.class, context, 0);
				if (method != null) {
					result.add(docTypes(method.getPHPDoc(), PHPDocTag.RETURN, null, className, context));
				}
			}
			return combine(result);
		}
		if (expression instanceof FieldAccess && ((FieldAccess) expression).getField() instanceof SimpleReference) {
			final String name = "$" + ((SimpleReference) ((FieldAccess) expression).getField()).getName();
			final List<IEvaluatedType> result = new ArrayList<IEvaluatedType>();
			for (final String className : classNames(((FieldAccess) expression).getDispatcher(), context, depth)) {
				final ClassDeclaration owner = findClass(className, context);
				final PHPFieldDeclaration field = owner == null ? null : (PHPFieldDeclaration) findMember(owner, name, PHPFieldDeclaration.class, context, 0);
				if (field != null) {
					result.add(docTypes(field.getPHPDoc(), PHPDocTag.VAR, null, className, context));
				}
			}
			return combine(result);
		}
		return UnknownType.INSTANCE;
	}

	/** The class names a receiver may have: a class reference, or the inferred types of an expression. */
	private List<String> classNames(ASTNode receiver, FileContext context, int depth) {
		final List<String> result = new ArrayList<String>();
		if (receiver instanceof TypeReference) {
			collectClassNames(classType(((TypeReference) receiver).getName(), context), result);
		} else {
			collectClassNames(evaluate(receiver, context, depth + 1), result);
		}
		return result;
	}

	private static void collectClassNames(IEvaluatedType type, List<String> result) {
		if (type instanceof PHPClassType) {
			result.add(type.getTypeName());
		} else if (type instanceof AmbiguousType) {
			for (final IEvaluatedType possible : ((AmbiguousType) type).getPossibleTypes()) {
				collectClassNames(possible, result);
			}
		} else if (type instanceof MultiTypeType) {
			for (final IEvaluatedType possible : ((MultiTypeType) type).getTypes()) {
				collectClassNames(possible, result);
			}
		}
	}

	private IEvaluatedType variableType(String name, FileContext context, int depth) {
		final TypeDeclaration enclosingType = context instanceof TypeContext ? ((TypeContext) context).getTypeDeclaration() : null;
		if ("$this".equals(name)) {
			return enclosingType == null ? UnknownType.INSTANCE : new PHPClassType(enclosingType.getName());
		}
		final List<IEvaluatedType> result = new ArrayList<IEvaluatedType>();
		final List<ASTNode> scope;
		if (context instanceof MethodContext) {
			final PHPMethodDeclaration method = (PHPMethodDeclaration) ((MethodContext) context).getMethodDeclaration();
			for (final FormalParameter parameter : method.getArguments()) {
				if (name.equals(parameter.getName()) && parameter.getParameterType() != null) {
					result.add(classType(parameter.getParameterType().getName(), context));
				}
			}
			result.add(docTypes(method.getPHPDoc(), PHPDocTag.PARAM, name, enclosingType == null ? null : enclosingType.getName(), context));
			scope = method.getBody();
		} else {
			scope = context.getRootNode().getStatements();
		}
		if (scope != null) {
			final List<Assignment> assignments = new ArrayList<Assignment>();
			collectAssignments(scope, name, assignments);
			for (final Assignment assignment : assignments) {
				result.add(evaluate(assignment.getValue(), context, depth + 1));
			}
		}
		return combine(result);
	}

	/** Assignments "$name = ..." in the statements, not looking into nested declarations. */
	private static void collectAssignments(List<? extends ASTNode> nodes, String name, List<Assignment> result) {
		for (final ASTNode node : nodes) {
			if (node instanceof Assignment) {
				final Assignment assignment = (Assignment) node;
				if ("=".equals(assignment.getOperator()) && assignment.getVariable() instanceof VariableReference
						&& name.equals(((VariableReference) assignment.getVariable()).getName())) {
					result.add(assignment);
				}
				collectAssignments(Arrays.asList(assignment.getValue()), name, result);
			} else if (node instanceof GroupStatement) {
				collectAssignments(((GroupStatement) node).getChildren(), name, result);
			} else if (node instanceof GroupExpression && !"closure".equals(((GroupExpression) node).getKind())) {
				collectAssignments(((GroupExpression) node).getChildren(), name, result);
			}
		}
	}

	/** The types of a doc tag (of the given variable for @param), "self"/"static"/"$this" being selfName. */
	private IEvaluatedType docTypes(PHPDocBlock doc, int kind, String variable, String selfName, FileContext context) {
		final MultiTypeType result = new MultiTypeType();
		if (doc != null) {
			for (final PHPDocTag tag : doc.getTags(kind)) {
				final SimpleReference[] references = tag.getReferences();
				final boolean matches = variable == null || Arrays.stream(references).anyMatch(r -> r instanceof VariableReference && variable.equals(r.getName()));
				for (final SimpleReference reference : matches ? references : new SimpleReference[0]) {
					if (reference instanceof TypeReference) {
						final String type = reference.getName().replace("[]", "").replace("?", "");
						final boolean self = type.equals("self") || type.equals("static") || type.equals("$this");
						result.addType(self ? (selfName == null ? UnknownType.INSTANCE : new PHPClassType(selfName)) : classType(type, context));
					}
				}
			}
		}
		return result.getTypes().isEmpty() ? UnknownType.INSTANCE : result.getTypes().size() == 1 ? result.getTypes().get(0) : result;
	}

	private IEvaluatedType classType(String name, FileContext context) {
		// Only a leading backslash is removed here. The current namespace and "use" imports are
		// never applied, so "Foo" and "\App\Foo" give different class names in this stub. PDT
		// resolves both against the namespace of the file.
		String result = name.startsWith("\\") ? name.substring(1) : name;
		if (PRIMITIVES.contains(result.toLowerCase())) {
			return new SimpleType(result.toLowerCase());
		}
		final TypeDeclaration enclosingType = context instanceof TypeContext ? ((TypeContext) context).getTypeDeclaration() : null;
		if (result.equalsIgnoreCase("self") || result.equalsIgnoreCase("static")) {
			return enclosingType == null ? UnknownType.INSTANCE : new PHPClassType(enclosingType.getName());
		}
		if (result.equalsIgnoreCase("parent")) {
			final boolean hasParent = enclosingType instanceof ClassDeclaration && ((ClassDeclaration) enclosingType).getSuperClass() != null;
			return hasParent ? new PHPClassType(((ClassDeclaration) enclosingType).getSuperClass().getName()) : UnknownType.INSTANCE;
		}
		return new PHPClassType(result);
	}

	private static IEvaluatedType combine(List<IEvaluatedType> types) {
		final List<IEvaluatedType> known = new ArrayList<IEvaluatedType>();
		for (final IEvaluatedType type : types) {
			final boolean duplicate = known.stream().anyMatch(k -> k.getClass() == type.getClass() && k.getTypeName().equalsIgnoreCase(type.getTypeName()));
			if (!(type instanceof UnknownType) && !duplicate) {
				known.add(type);
			}
		}
		return known.isEmpty() ? UnknownType.INSTANCE : known.size() == 1 ? known.get(0) : new AmbiguousType(known.toArray(new IEvaluatedType[known.size()]));
	}

	// ---------------------------------------------------------------- declarations in the project

	private MethodDeclaration findFunction(String name, FileContext context) {
		for (final ModuleDeclaration module : modules(context)) {
			// Only the top-level statements of each module are searched, so a function declared
			// inside a namespace block or a conditional block is not found here. The same limit
			// holds for classes in findClass; PDT finds such declarations through its model.
			for (final ASTNode node : module.getStatements()) {
				if (node instanceof PHPMethodDeclaration && ((PHPMethodDeclaration) node).getName().equalsIgnoreCase(name)) {
					return (MethodDeclaration) node;
				}
			}
		}
		return null;
	}

	private ClassDeclaration findClass(String name, FileContext context) {
		for (final ModuleDeclaration module : modules(context)) {
			for (final ASTNode node : module.getStatements()) {
				if (node instanceof ClassDeclaration && ((ClassDeclaration) node).getName().equalsIgnoreCase(name)) {
					return (ClassDeclaration) node;
				}
			}
		}
		return null;
	}

	/** A method (by name, any case) or field (by name) of the class or its superclasses. */
	private ASTNode findMember(ClassDeclaration owner, String name, Class<?> kind, FileContext context, int depth) {
		for (final ASTNode member : owner.getBody()) {
			if (kind.isInstance(member)) {
				final String memberName = kind == PHPMethodDeclaration.class ? ((PHPMethodDeclaration) member).getName() : ((PHPFieldDeclaration) member).getName();
				if (kind == PHPMethodDeclaration.class ? memberName.equalsIgnoreCase(name) : memberName.equals(name)) {
					return member;
				}
			}
		}
		final ClassDeclaration superClass = owner.getSuperClass() == null || depth > MAX_DEPTH ? null : findClass(owner.getSuperClass().getName(), context);
		return superClass == null ? null : findMember(superClass, name, kind, context, depth + 1);
	}

	/** The current module, then the other PHP files of its project. */
	private List<ModuleDeclaration> modules(FileContext context) {
		// The project's files are parsed on the first lookup and cached for the life of this
		// instance. Files changed later are never re-read, and files visited after the deadline
		// are left out for good. PDT looks declarations up in DLTK's index rather than parsing the
		// whole project.
		if (projectModules == null) {
			projectModules = new ArrayList<ModuleDeclaration>();
			projectModules.add(context.getRootNode());
			final ISourceModule current = context.getSourceModule();
			try {
				final IProject project = current.getScriptProject().getProject();
				project.accept(resource -> {
					if (resource.getType() == IResource.FILE && !resource.equals(current.getFile()) && System.currentTimeMillis() < deadline) {
						final IModelElement element = DLTKCore.create((IFile) resource);
						if (element instanceof ISourceModule) {
							projectModules.add(SourceParserUtil.getModuleDeclaration((ISourceModule) element));
						}
					}
					return true;
				});
			} catch (final CoreException | RuntimeException e) {
				// keep the modules read so far
			}
		}
		return projectModules;
	}
}
