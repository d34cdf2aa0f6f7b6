package com.lanrira.studio.analysis.eclipse.pdt;

import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider.AssociationType;
import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider.ComponentType;
import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider.GeneralBlockComponentType;
import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider.Property;
import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider.PropertyValue;
import com.lanrira.studio.analysis.eclipse.pdt.IPdtComponentProvider.Scope;
import com.lanrira.studio.core.model.IAssociationControl;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.TypeMatch;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.Declaration;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.dltk.ast.expressions.Expression;
import org.eclipse.php.internal.core.compiler.ast.nodes.ClassDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.ConstantDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.FormalParameter;
import org.eclipse.php.internal.core.compiler.ast.nodes.Include;
import org.eclipse.php.internal.core.compiler.ast.nodes.InterfaceDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.NamespaceDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPFieldDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPMethodDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.Scalar;
import org.eclipse.php.internal.core.util.PHPSearchEngine;
import org.eclipse.php.internal.core.util.PHPSearchEngine.ResourceResult;
import org.eclipse.php.internal.core.util.PHPSearchEngine.Result;

public class PhpDeclarationAnalyzer extends LanriraPHPASTVisitor {

	// caching search params:
	private IProject currentProject = null;
	private String currentScriptDir = null;
	private IWorkspaceRoot workspaceRoot = null;

	/**
	 * Called each time a source entry needs to be analyzed.
	 */
	void startVisit(VisitorContext context) {
		super.startVisit(context);
		// reset cached primitives
		this.currentProject = null;
		this.currentScriptDir = null;
		this.workspaceRoot = null;
	}

	/**
	 * Called each time analysis is done.
	 */
	void endVisit() {
		super.endVisit();
	}

	/**
	 * Processes the module declaration - this is the root AST node for php
	 * modules.
	 */
	public boolean visit(ModuleDeclaration moduleDeclaration) throws Exception {
		boolean result = super.visit(moduleDeclaration);
		if (result) {
			// update binding util
			context.initBindingUtilityForModule(moduleDeclaration);
			// The file component is created and stored on the context before any child is visited,
			// so the associations made during traversal can target it.
			IComponent fileComponent = createComponent(ComponentType.File,
					context.getResource().getName(), context
							.getResource().getPath(), moduleDeclaration);
			context.setFileComponent(fileComponent);
		}
		return result;
	}

	/**
	 * handles the provided namespace declaration.
	 */
	public boolean visit(NamespaceDeclaration namespaceDeclaration)
			throws Exception {
		// Namespace declarations are expected only at global scope.
		assert currentScope == Scope.Global;

		String namespaceName = namespaceDeclaration.getName();
		IComponentControl namespace = createComponent(ComponentType.Namespace,
				namespaceName, namespaceDeclaration);

		setPropertyValue(namespace, Property.Bracketed,
				namespaceDeclaration.isBracketed());
		namespace.setDisplayName(namespaceName);
		createAssociation(AssociationType.NamespaceInFile, namespace,
				getCurrentFile(), namespaceDeclaration);

		// TODO process all the namespace block of nodes...
		throw new UnsupportedFeatureException("Namespaces");
	}

	public boolean endvisit(NamespaceDeclaration namespaceDeclaration)
			throws Exception {
		return true;
	}

	/**
	 * Handle declarative AST nodes that are having block form, which is used by
	 * the *dependencies* extraction phase to determine code containment.
	 */
	private IComponentControl handleBlockDeclaration(
			Declaration declaration,
			GeneralBlockComponentType generalBlockComponentType) {
		return handleBlockDeclaration(declaration.getName(),
				generalBlockComponentType, declaration);
	}

	/**
	 * Handle declarative AST nodes that are having block form, which is used by
	 * the *dependencies* extraction phase to determine code containment.
	 */
	private IComponentControl handleBlockDeclaration(String name,
			GeneralBlockComponentType generalBlockComponentType, ASTNode node) {
		IComponentControl result = null;

		ComponentType targetType = generalBlockComponentType
				.getComponentTypeForScope(currentScope);
		// A null target type means this kind of block has no component in the current scope.
		// Nothing is created or scoped, and the caller's visit returns false, so its children are
		// skipped.
		if (targetType != null) {
			String path = getScopingPath(); // full path...
			// The component path is lower-cased while the display path below keeps the original
			// case, so lookups by path ignore case but users still see the declared casing.
			result = createComponent(targetType, name, path.toLowerCase(), node);
			if (result != null) {
				result.setDisplayName(name);
				result.setDisplayPath(path);
				connectComponentToScope(result, node);
				// The scope is started only after connectComponentToScope, so the new component is
				// attached to the enclosing scope rather than to itself. The matching endvisit
				// closes it with endScope.
				startScope(node, result);
				context.addDeclaration(node, result);
			}
		}
		return result;
	}

	/**
	 * Helper method that creates an association between the provided component
	 * and the current scoping component (or file if in the global scope).
	 */
	private void connectComponentToScope(IComponent source, ASTNode node) {
		AssociationType associationType = null;
		IComponent target = null;

		// handle specific situations
		switch (currentScope) {
		case Type:
			// Class, Interface
			associationType = AssociationType.TypeMemberInType;
			target = scopingComponent;
			break;
		// TODO handle the rest of the cases:
		default:
			// Every scope other than Type attaches the component to the current file.
			associationType = AssociationType.TopLevelComponentInFile;
			target = getCurrentFile();
			break;
		}

		// create the association
		createAssociation(associationType, source, target, node);
	}

	/**
	 * Class AST node processing.
	 */
	public boolean visit(ClassDeclaration classDeclaration) throws Exception {
		boolean result = false;

		IComponentControl classComponent = handleBlockDeclaration(
				classDeclaration, GeneralBlockComponentType.Class);
		if (classComponent != null) {
			result = true; // found valid declaration - traverse children...

			setPropertyValue(classComponent, Property.Abstract,
					classDeclaration.isAbstract());
			setPropertyValue(classComponent, Property.Final,
					classDeclaration.isFinal());

			// TODO resolve dependencies...
		}

		return result;
	}

	public boolean endvisit(ClassDeclaration classDeclaration) throws Exception {
		endScope(classDeclaration);
		return true;
	}

	/**
	 * Interface AST node processing
	 */
	public boolean visit(InterfaceDeclaration interfaceDeclaration)
			throws Exception {
		boolean result = false;

		IComponentControl interfaceComponent = handleBlockDeclaration(
				interfaceDeclaration, GeneralBlockComponentType.Interface);
		if (interfaceComponent != null) {
			result = true; // found valid declaration
		}

		return result;
	}

	public boolean endvisit(InterfaceDeclaration interfaceDeclaration)
			throws Exception {
		endScope(interfaceDeclaration);
		return true;
	}

	/**
	 * Sets the access, static properties of the provided type member.
	 */
	private void setAccessAndStatic(Declaration memberDeclaration,
			IComponentControl component) {
		// Private takes precedence over protected; a member that is neither is recorded as public.
		setPropertyValue(
				component,
				Property.Access,
				memberDeclaration.isPrivate() ? PropertyValue.Private
						: memberDeclaration.isProtected() ? PropertyValue.Protected
								: PropertyValue.Public);

		setPropertyValue(component, Property.Static,
				memberDeclaration.isStatic());
	}

	/**
	 * method part (Function AST node)
	 */
	public boolean visit(PHPMethodDeclaration methodDeclaration)
			throws Exception {
		boolean result = false;

		IComponentControl methodComponent = handleBlockDeclaration(
				methodDeclaration, GeneralBlockComponentType.Function);
		if (methodComponent != null) {
			result = true; // valid visitor found

			// resolve relevant method properties, and the signature
			if (methodDeclaration.isFinal()) {
				setPropertyValue(methodComponent, Property.Final, true);
			}

			handleMethodSignature(methodComponent, methodDeclaration);

			// resolve relevant type member properties, if applicable
			if (ComponentType.TypeMethod
					.matchesType(methodComponent.getComponentType())) {
				setAccessAndStatic(methodDeclaration, methodComponent);
			}
		}

		return result;
	}

	private void handleMethodSignature(IComponentControl methodComponent,
			PHPMethodDeclaration methodDeclaration) {
		StringBuilder sb = new StringBuilder(methodDeclaration.getName());
		sb.append("(");

		List<?> arguments = methodDeclaration.getArguments();
		if (arguments != null && !arguments.isEmpty()) {
			// The display name never lists the arguments; "foo($a, $b)" is shown as "foo(...)".
			// The names go into the Arguments property as "$a, $b".
			sb.append("...");

			// extract arguments, and write name placeholders only (maybe type?)
			StringBuilder argumentsSB = new StringBuilder();
			boolean first = true;
			for (Object argument : arguments) {
				if (argument instanceof FormalParameter) {
					// TODO extract default value as well
					if (first) {
						first = false;
					} else {
						argumentsSB.append(", ");
					}
					FormalParameter param = (FormalParameter) argument;
					argumentsSB.append(param.getName());
				}
			}

			// first is still true only when no argument was a FormalParameter. In that case the
			// Arguments property is left unset, although the display name already has "...".
			if (!first) {
				setPropertyValue(methodComponent, Property.Arguments,
						argumentsSB.toString());
			}
		}

		sb.append(")");

		methodComponent.setDisplayName(sb.toString());
	}

	public boolean endvisit(PHPMethodDeclaration methodDeclaration)
			throws Exception {
		endScope(methodDeclaration);
		return true;
	}

	/**
	 * field part
	 */
	public boolean visit(PHPFieldDeclaration fieldDeclaration) throws Exception {
		IComponentControl fieldComponent = handleBlockDeclaration(
				fixVariableName(fieldDeclaration.getName()),
				GeneralBlockComponentType.Variable, fieldDeclaration);
		if (fieldComponent != null) {
			// The display name is the declared field name, while the component name goes through
			// fixVariableName.
			fieldComponent.setDisplayName(fieldDeclaration.getName()); // $

			// resolve relevant type member properties, if applicable
			if (ComponentType.TypeField
					.matchesType(fieldComponent.getComponentType())) {
				setAccessAndStatic(fieldDeclaration, fieldComponent);
			}

			// now make sure we call traverge, so any method calls inside the
			// "assignment" part will be marked as "uses" from this variable
			traverseNode(fieldDeclaration.getVariableValue());
		}
		// The value was already traversed above while the field's scope was open, so returning
		// false keeps the visitor from walking those nodes a second time.
		return false; // we traversed the relevant nodes inside, so return
						// false.
	}

	public boolean endvisit(PHPFieldDeclaration fieldDeclaration)
			throws Exception {
		endScope(fieldDeclaration);
		return true;
	}

	/**
	 * Constant part
	 */
	public boolean visit(ConstantDeclaration constantDeclaration)
			throws Exception {
		IComponentControl component = handleBlockDeclaration(
				constantDeclaration, GeneralBlockComponentType.Constant);
		if (component != null) {
			// traverge constant value to find all sub-usages (like method
			// calls):
			traverseNode(constantDeclaration.getConstantValue());
		}

		// As with fields, the constant value was traversed explicitly, so the children must not be
		// visited again.
		return false;
	}

	public boolean endvisit(ConstantDeclaration constantDeclaration)
			throws Exception {
		endScope(constantDeclaration);
		return true;
	}

	/**
	 * Include AST node part (i.e. 'use's) handling
	 */
	public boolean visit(Include include) throws Exception {
		String includedModulePath = null;
		Expression value = include.getExpr();
		if (value instanceof Scalar) {
			includedModulePath = getIncludePathFromScalar((Scalar) value);
		}
		if (includedModulePath != null) {
			handleUsesModule(includedModulePath, include.getType(), include);
		}
		return true;
	}

	/**
	 * Helper method that finds and marks the specified module as used (both for
	 * the file and for the current scope).
	 */
	private void handleUsesModule(String moduleFullName, String type,
			ASTNode node) {
		// find the file, and mark as used:
		IComponent usedModule = componentProvider.provideRelatedComponent(
				ComponentType.File, moduleFullName, TypeMatch.Equals);
		if (usedModule != null) {
			context.addUsedFileComponent(node, usedModule);

			// create association from current block to used file
			IComponent invoker = getInvokingBlock();
			if (invoker != null) {
				IAssociationControl blockAssociation = createAssociation(
						AssociationType.BlockUsesFile, invoker, usedModule,
						node);
				// The Type property is set only when the include node reports a type.
				if (type != null) {
					setPropertyValue(blockAssociation, Property.Type, type);
				}
			}

			// create association from current file to invoked file:
			IAssociationControl moduleAssociation = createAssociation(
					AssociationType.FileUsesFile, getCurrentFile(),
					usedModule, node);
			if (type != null) {
				setPropertyValue(moduleAssociation, Property.Type, type);
			}
			// Direct is true only when there is no invoking block, which means the include sits
			// outside any function or type scope.
			setPropertyValue(moduleAssociation, Property.Direct,
					invoker == null);
		}
	}

	/**
	 * Helper method that extracts the referenced path string from the provided
	 * node (which is presumably a scalar AST node (part of the include
	 * declaration).
	 * 
	 * @return the global full path of the referenced module
	 */
	private String getIncludePathFromScalar(Scalar scalarPath) {
		String result = null;
		String includePath = scalarPath.getValue();
		// fix strings:
		includePath = StringUtils.remove(includePath, "'");
		includePath = StringUtils.remove(includePath, "\"");
		includePath = StringUtils.remove(includePath, "&quot;");
		includePath = StringUtils.remove(includePath, "&apos;");

		if (includePath != null && includePath.length() > 0) {
			// The search engine is tried first; token matching against the current file's path is
			// the fallback when it finds nothing.
			result = findIncludePathBySearchEngine(includePath);
			if (result == null) {
				result = findIncludePathByTokenMatching(includePath);
			}
		}
		// allow tracking of bad (more than simple) include path parsing
		assert result == null || !result.contains(PATH_WINDOWS_STRING);
		return result;
	}

	/**
	 * Returns true if the current project entry was found, or updated
	 * successfully, false otherwise.
	 */
	private boolean hasCurrentProject() {
		boolean result = true;
		// The project is looked up lazily once per source entry. If the lookup gives null, it is
		// retried on the next call.
		if (this.currentProject == null) {
			this.currentProject = context.getSourceModule()
					.getScriptProject().getProject();
			result = this.currentProject != null;
		}
		return result;
	}

	/**
	 * Find files using the Eclipse search engine - this includes module
	 * resolving by search paths, file extension (.php), case sensitivity
	 */
	private String findIncludePathBySearchEngine(String includePath) {
		String result = null;
		try {
			if (hasCurrentProject()) {
				// The parent directory of the current source module is cached for the rest of this
				// entry. It is passed as both the current directory and the script directory.
				if (this.currentScriptDir == null) {
					this.currentScriptDir = context.getSourceModule()
							.getParent().getPath().toString();
				}
				Result<?, ?> searchResults = PHPSearchEngine.find(includePath,
						currentScriptDir, currentScriptDir, this.currentProject);
				if (searchResults instanceof ResourceResult) {
					ResourceResult resResult = (ResourceResult) searchResults;
					IFile resource = resResult.getFile();
					if (resource != null) {
						// toPortableString always uses '/' separators, matching the form that the
						// assertion in getIncludePathFromScalar expects.
						result = resource.getFullPath().toPortableString();
					}
				}
			}
		} catch (Throwable t) {
			if (logger.isDebugEnabled()) {
				logger.debug(
						"Failed to find included module for path: "
								+ includePath, t);
			}
		}
		return result;
	}

	private String findIncludePathByTokenMatching(String includePath) {
		// update path with Unix convention:
		String fixedInclude = includePath.replace('\\', '/');

		// 1. find token matches
		String result = findFileNameFromCurrentFile(fixedInclude);

		// 2. verify content:
		if (result != null) {
			// TODO Add context-based verification:
			// build relative path to parent folder
			if (this.workspaceRoot == null && hasCurrentProject()) {
				this.workspaceRoot = this.currentProject.getWorkspace()
						.getRoot();
			}
			if (this.workspaceRoot != null) {
				try {
					IResource foundResource = this.workspaceRoot
							.findMember(result);
					// A token-matched candidate is kept only if the workspace root has a member at
					// that path. If findMember throws, the candidate is kept unchanged.
					if (foundResource == null) {
						if (logger.isTraceEnabled()) {
							logger.trace("Failed to find member in project: "
									+ result);
						}
						result = null;
					} else {
						if (logger.isTraceEnabled()) {
							logger.trace("Found member by token matching: "
									+ result);
						}
					}
				} catch (Throwable t) {
					logger.warn(
							"Failed to find member by token, path: "
									+ includePath, t);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the file name that matches the given partial path, taking the
	 * current file name as base.
	 */
	private String findFileNameFromCurrentFile(String includePath) {
		String result = null;

		// find first token:
		int index = includePath.indexOf('/');
		// This requires a non-empty first segment and at least one character after the first
		// slash. For "lib/a.php" the first token is "lib/".
		if (index > 0 && index < includePath.length() - 1) {
			String firstToken = includePath.substring(0, index + 1); // keep
																		// slash
			String currentFilename = getCurrentFile().getDisplayFullName();
			int currNameIndex = currentFilename.indexOf(firstToken);
			// A match at position 0 is ignored. For example, with current file "/proj/lib/x.php"
			// and token "lib/" found at 6, the result is "/proj/" + "lib/a.php" =
			// "/proj/lib/a.php".
			if (currNameIndex > 0) {
				result = currentFilename.substring(0, currNameIndex)
						+ includePath;
			}
		}

		return result;
	}
}
