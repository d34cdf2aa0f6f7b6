/*
 * Revisits a parsed PHP file whose declarations are already registered in the visitor context,
 * reopening each class, interface, method, field and constant scope and linking components to the
 * types they extend, implement or name in PHPDoc tags. startVisit must run before each file, since
 * it clears the per-file variable and constant maps and both lookup caches before the context
 * starts its pass. Type names are resolved through resolveType, which caches node-to-name and
 * name-to-component results, routes self, parent and primitive names to SpecialRecievers, and
 * otherwise asks the component provider. Global variables and externally declared constants get
 * new top-level components tied to the current file. Each visit that opens a scope is paired with
 * an endvisit that closes it.
 */
package com.lanrira.studio.analysis.eclipse.pdt;

import com.lanrira.studio.core.metamodel.IComponentType;
import com.lanrira.studio.core.model.IComponent;
import com.lanrira.studio.core.model.IComponentControl;
import com.lanrira.studio.core.model.TypeMatch;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.dltk.ast.ASTListNode;
import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.expressions.CallExpression;
import org.eclipse.dltk.ast.references.SimpleReference;
import org.eclipse.dltk.ast.references.TypeReference;
import org.eclipse.dltk.ast.references.VariableReference;
import org.eclipse.php.internal.core.compiler.ast.nodes.ClassDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.ConstantDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.Dispatch;
import org.eclipse.php.internal.core.compiler.ast.nodes.FullyQualifiedReference;
import org.eclipse.php.internal.core.compiler.ast.nodes.Include;
import org.eclipse.php.internal.core.compiler.ast.nodes.InterfaceDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPDocBlock;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPDocTag;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPFieldDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPMethodDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.ReflectionVariableReference;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticDispatch;

public class PhpScopingAnalyzer extends LanriraPHPASTVisitor {
        /**
         * Global variables created in the current file, keyed by the name from fixVariableName, so
         * repeated references reuse one component instead of creating a new one each time.
         */
        private final Map<String, IComponent> definedVariables = new HashMap<String, IComponent>();
        /**
         * Constants created by handleExternalConstantDeclaration in the current file, keyed by the
         * name exactly as passed in.
         */
        private final Map<String, IComponent> definedConstants = new HashMap<String, IComponent>();
        // Super class of the last visited class, used to resolve "parent"
        private IComponent lastSuperClass = null;
        /**
         * Must be set before any VariableReference other than $this is resolved, because
         * resolveNodeToTypeName calls it directly and a null resolver would throw a
         * NullPointerException.
         */
        private IPdtResolver resolver = null;
        /**
         * Maps a node's source position key (sourceStart * 10000 + sourceEnd) to its cleaned type
         * name, so a node is turned into a name only once per file.
         */
        private final Map<Long, String> nodeToTypeCache = new HashMap<Long, String>();
        /**
         * One name-to-component map per component kind, indexed by ordinal, because the same name
         * can resolve to different components depending on the requested kind.
         */
        private final StringToComponentMap[] typeToComponentCache = new StringToComponentMap[IPdtComponentProvider.ComponentType
                        .values().length];

        /**
         * Fills every slot of the per-kind cache array, so resolveType and clearFileCache never
         * meet a null map.
         */
        public PhpScopingAnalyzer() {
                for (IPdtComponentProvider.ComponentType t : IPdtComponentProvider.ComponentType.values()) {
                        typeToComponentCache[t.ordinal()] = new StringToComponentMap();
                }
        }

        public void setResolver(IPdtResolver resolver) {
                this.resolver = resolver;
        }

        /**
         * Clears per-file state after the superclass has set up the context and before the context
         * starts its pass, so no component from the previous file is reused for a name in this
         * one.
         */
        @Override
        void startVisit(VisitorContext context) {
                super.startVisit(context);
                assert (context.getFileComponent() != null);
                definedVariables.clear();
                definedConstants.clear();
                clearFileCache();
                context.startPass();
        }

        @Override
        void endVisit() {
                super.endVisit();
        }

        /**
         * Looks up the component already registered for this declaration node and, when found,
         * opens its scope so nested references attach to it; the matching endvisit closes that
         * scope. On a missing registration it only logs and returns null, and callers then return
         * false so the children are not visited.
         */
        private IComponent handleExistingBlockDeclaration(ASTNode declarationNode) {
                IComponent result = context.getDeclaration(declarationNode);
                if (result == null) {
                        logger.warn("Failed to find declaration of previously declared node: "
                                        + declarationNode);
                } else {
                        startScope(declarationNode, result);
                }
                return result;
        }

        /**
         * Returns true only when the class component exists, so the members are walked inside its
         * scope. The superclass is resolved first and kept in lastSuperClass for later "parent"
         * lookups, and it is reset to null when there is no extends clause so a previous class's
         * superclass is not used.
         */
        public boolean visit(ClassDeclaration classDeclaration) throws Exception {
                boolean result = false;
                IComponent classComponent = handleExistingBlockDeclaration(classDeclaration);
                if (classComponent != null) {
                        result = true;
                        // process super class
                        TypeReference superClass = classDeclaration.getSuperClass();
                        if (superClass != null) {
                                lastSuperClass = connectToTopLevelType(classComponent, superClass,
                                                IPdtComponentProvider.ComponentType.Class,
                                                IPdtComponentProvider.AssociationType.ClassExtendsClass, superClass);
                        } else {
                                lastSuperClass = null;
                        }
                        // process interfaces
                        Collection<TypeReference> interfaces = classDeclaration.getInterfaceList();
                        if (interfaces != null) {
                                for (TypeReference interfaceReference : interfaces) {
                                        connectToTopLevelType(classComponent, interfaceReference,
                                                        IPdtComponentProvider.ComponentType.Interface,
                                                        IPdtComponentProvider.AssociationType.ClassImplementsInterface, interfaceReference);
                                }
                        }
                }
                return result;
        }

        public boolean endvisit(ClassDeclaration s) throws Exception {
                endScope(s);
                return true;
        }

        /**
         * Resolves the target reference to a component of the requested kind and creates the
         * association only when resolution succeeds. It returns the resolved component or null,
         * and visit(ClassDeclaration) uses that return value as lastSuperClass.
         */
        private IComponent connectToTopLevelType(IComponent sourceComponent, TypeReference target,
                        IPdtComponentProvider.ComponentType type, IPdtComponentProvider.AssociationType associationType,
                        ASTNode node) {
                IComponent result = resolveType(target, type);
                if (result != null) {
                        createAssociation(associationType, sourceComponent, result, node);
                }
                return result;
        }

        /**
         * Empties the map instances in place rather than replacing them, so the array built in the
         * constructor stays valid for the whole life of the analyzer.
         */
        private void clearFileCache() {
                nodeToTypeCache.clear();
                for (IPdtComponentProvider.ComponentType t : IPdtComponentProvider.ComponentType
                                .values()) {
                        typeToComponentCache[t.ordinal()].clear();
                }
        }

        /**
         * Resolves in two cached steps: node to type name, then name to component for the
         * requested kind. Unresolvable or empty names are not cached, so those nodes are looked up
         * again on every call. Special receivers are checked only after a cache miss and their
         * result is never cached, because "self" and "parent" depend on the class being visited at
         * the time. Example: "self" inside class A returns A's component when its kind matches the
         * request.
         */
        protected IComponent resolveType(ASTNode receiver, IPdtComponentProvider.ComponentType type) {
                IComponent result = null;
                // Example: a node spanning source offsets 120 to 135 gets the key 1200135.
                Long key = receiver.sourceStart() * 10000L + receiver.sourceEnd();
                String receiverName = nodeToTypeCache.get(key);
                if (receiverName == null) {
                        receiverName = resolveNodeToTypeName(receiver);
                        if (receiverName != null) {
                                // A name made only of characters that cleanIdentifierName drops
                                // comes back empty and is treated as unresolved.
                                if (receiverName.length() == 0) {
                                        receiverName = null;
                                } else {
                                        nodeToTypeCache.put(key, receiverName);
                                }
                        }
                }
                if (receiverName != null) {
                        StringToComponentMap cache = typeToComponentCache[type.ordinal()];
                        result = cache.get(receiverName);
                        if (result == null) {
                                SpecialRecievers reciever = SpecialRecievers.findReceiver(receiverName);
                                if (reciever != null) {
                                        result = reciever.getReciever(this, type);
                                } else {
                                        result = findComponentForResolvedTypeName(type, receiverName);
                                        if (result != null) {
                                                // Only provider results are cached, and only
                                                // non-null ones.
                                                cache.put(receiverName, result);
                                        }
                                }
                        }
                }
                return result;
        }

        /**
         * Turns a receiver node into a bare type name, or returns null when it cannot be named.
         * VariableReference and FullyQualifiedReference are tested before the general
         * SimpleReference branch, because they are more specific reference kinds and would
         * otherwise be taken by that branch. Namespaced references and chained receivers stay
         * null, and any other node kind logs a warning.
         */
        private String resolveNodeToTypeName(ASTNode receiver) {
                String receiverName = null;
                if (receiver instanceof VariableReference) {
                        // $this is mapped to "self" here so the Self special receiver handles it
                        // without asking the resolver.
                        if ("$this".equals(((VariableReference) receiver).getName())) {
                                receiverName = "self";
                        } else {
                                receiverName = resolver.resolveExpressionNodeToTypeName(receiver,
                                                getCurrentContext());
                        }
                } else if (receiver instanceof FullyQualifiedReference) {
                        if (((FullyQualifiedReference) receiver).getNamespace() != null) {
                                if (logger.isTraceEnabled()) {
                                        logger.trace("Skipping reference with namespace to "
                                                        + ((FullyQualifiedReference) receiver).getName());
                                }
                        } else {
                                receiverName = ((FullyQualifiedReference) receiver).getName();
                        }
                } else if (receiver instanceof SimpleReference) {
                        receiverName = ((SimpleReference) receiver).getName();
                } else if (receiver instanceof Dispatch || receiver instanceof CallExpression
                                || receiver instanceof StaticDispatch
                                || receiver instanceof ReflectionVariableReference) {
                        // Chained receivers are not resolved.
                } else {
                        logger.warn("Found receiver of unknown type: "
                                        + receiver.getClass().getSimpleName());
                }
                // Cleaning applies to every non-null name, including the resolver's output.
                if (receiverName != null) {
                        receiverName = cleanIdentifierName(receiverName);
                }
                return receiverName;
        }

        /**
         * Keeps only letters, digits and underscores. Example: "$foo" becomes "foo" and "Foo[]"
         * becomes "Foo".
         */
        private String cleanIdentifierName(String name) {
                String result = null;
                StringBuilder sb = new StringBuilder(name.length());
                for (int i = 0; i < name.length(); i++) {
                        char c = name.charAt(i);
                        if (Character.isLetterOrDigit(c) || c == '_') {
                                sb.append(c);
                        }
                }
                result = sb.toString();
                return result;
        }

        /**
         * Value-like kinds (Variable, Function, Constant) need an exact name match from the
         * provider. Type-like kinds are always looked up as the generic Type kind with
         * EqualOrBelow matching, and a component found that way is then narrowed to the requested
         * kind. Any other kind throws UnsupportedOperationException.
         */
        private IComponent findComponentForResolvedTypeName(IPdtComponentProvider.ComponentType type,
                        String typeName) {
                IComponent result = null;
                switch (type) {
                case Variable:
                case Function:
                case Constant:
                        result = componentProvider.provideRelatedComponent(type, typeName, "\\",
                                        TypeMatch.Equals);
                        break;
                case Type:
                case Class:
                case Interface:
                        // Names starting with "$" are variables, not types.
                        if (!typeName.startsWith("$")) {
                                result = componentProvider.provideRelatedComponent(
                                                IPdtComponentProvider.ComponentType.Type, typeName, "\\",
                                                TypeMatch.EqualOrBelow);
                        }
                        // When the found component's type sits above the requested kind, for
                        // example a generic Type found while Class is requested, its component
                        // type is changed in place to the requested kind.
                        if (result != null
                                        && TypeMatch.Above.matchTypes(type.getMetamodelObject(),
                                                        result.getType())) {
                                ((IComponentControl) result).setComponentType(type.getMetamodelObject());
                        }
                        break;
                default:
                        throw new UnsupportedOperationException(
                                        "Type is not supported by resolveType: " + type);
                }

                return result;
        }

        /**
         * Receiver names that skip the provider lookup. The constructors register each constant's
         * names, lowercased, in the static calls map, so lookup ignores case: "SELF" and "Parent"
         * both match.
         */
        private static enum SpecialRecievers {
                /**
                 * Built-in type names resolve to null, so no association is made and the provider
                 * is never asked.
                 */
                Primitives(new String[] { "boolean", "integer", "float", "string", "array", "object",
                                "resource", "null", "void", "true", "false", "unknown_type", "mixed", "int",
                                "bool" }) {
                        @Override
                        public IComponent getReciever(PhpScopingAnalyzer analyzer,
                                        IPdtComponentProvider.ComponentType type) {
                                return null;
                        }
                },
                /**
                 * Returns the type currently being visited, but only when its kind matches the
                 * requested one; otherwise it logs and returns null.
                 */
                Self(new String[] { "self", "this", "$this" }) {
                        @Override
                        public IComponent getReciever(PhpScopingAnalyzer analyzer,
                                        IPdtComponentProvider.ComponentType type) {
                                IComponent result = analyzer.currentTypeComponent;
                                if (result == null) {
                                        analyzer.logger.debug("Failed to find scoping component for self");
                                } else if (!type.matchesType(result.getComponentType())) {
                                        analyzer.logger
                                                        .warn("Found scoping component of mismatching type for self: "
                                                                        + result);
                                        result = null;
                                }
                                return result;
                        }
                },
                /**
                 * Has no name list, so it is registered under its own lowercased enum name. It
                 * needs both an enclosing type and the lastSuperClass recorded by
                 * visit(ClassDeclaration), and it applies the same kind check as Self.
                 */
                Parent() {
                        @Override
                        public IComponent getReciever(PhpScopingAnalyzer analyzer,
                                        IPdtComponentProvider.ComponentType type) {
                                IComponent result = null;
                                if (analyzer.currentTypeComponent == null) {
                                        analyzer.logger.debug("Failed to find scoping component for parent");
                                } else {
                                        result = analyzer.lastSuperClass;
                                        if (result == null) {
                                                analyzer.logger
                                                                .debug("Failed to find super class component for parent");
                                        } else if (!type.matchesType(result.getComponentType())) {
                                                analyzer.logger
                                                                .warn("Found scoping component of mismatching type for parent: "
                                                                                + result);
                                                result = null;
                                        }
                                }
                                return result;
                        }
                };

                /**
                 * Has no initializer and is created lazily in addThisToCalls, because the enum
                 * constants are constructed before the enum's static field initializers run; an
                 * initializer here would replace the map after the constructors had filled it.
                 */
                private static Map<String, SpecialRecievers> calls;

                /**
                 * Null-safe; the name is lowercased to match the lowercased keys stored by
                 * addThisToCalls.
                 */
                protected static SpecialRecievers findReceiver(String name) {
                        return name == null ? null : calls.get(name.toLowerCase());
                }

                public abstract IComponent getReciever(PhpScopingAnalyzer analyzer,
                                IPdtComponentProvider.ComponentType type);

                private SpecialRecievers() {
                        addThisToCalls(name().toLowerCase());
                }

                /**
                 * A null or empty name list falls back to the constant's own lowercased name, as
                 * the no-argument constructor does.
                 */
                private SpecialRecievers(String[] names) {
                        if (names == null || names.length == 0) {
                                addThisToCalls(name().toLowerCase());
                        } else {
                                for (String s : names) {
                                        addThisToCalls(s.toLowerCase());
                                }
                        }
                }

                private void addThisToCalls(String name) {
                        if (calls == null) {
                                calls = new HashMap<String, SpecialRecievers>();
                        }
                        calls.put(name, this);
                }
        }

        /**
         * A named subclass is used because Java cannot create an array of a parameterized type
         * such as HashMap<String, IComponent>.
         */
        private class StringToComponentMap extends HashMap<String, IComponent> {
                private static final long serialVersionUID = 1L;
        }

        /**
         * Same pattern as visit(ClassDeclaration): each extended interface is resolved as an
         * Interface and linked, and children of the super list that are not TypeReference are
         * skipped.
         */
        public boolean visit(InterfaceDeclaration interfaceDeclaration) throws Exception {
                boolean result = false;
                IComponent interfaceComponent = handleExistingBlockDeclaration(interfaceDeclaration);
                if (interfaceComponent != null) {
                        result = true;
                        ASTListNode superClasses = interfaceDeclaration.getSuperClasses();
                        if (superClasses != null) {
                                List<?> interfaces = superClasses.getChilds();
                                if (interfaces != null) {
                                        for (Object interfaceObejct : interfaces) {
                                                if (interfaceObejct instanceof TypeReference) {
                                                        TypeReference interfaceReference = (TypeReference) interfaceObejct;
                                                        connectToTopLevelType(interfaceComponent,
                                                                        interfaceReference,
                                                                        IPdtComponentProvider.ComponentType.Interface,
                                                                        IPdtComponentProvider.AssociationType.InterfaceExtendsInterface,
                                                                        interfaceReference);
                                                }
                                        }
                                }
                        }
                }
                return result;
        }

        public boolean endvisit(InterfaceDeclaration s) throws Exception {
                endScope(s);
                return true;
        }

        /**
         * When comment analysis is on, PHPDoc tags of kind 6 are linked to the method with
         * TypeMethodReturnsType.
         */
        public boolean visit(PHPMethodDeclaration methodDeclaration) throws Exception {
                boolean result = false;
                IComponent methodComponent = handleExistingBlockDeclaration(methodDeclaration);
                if (methodComponent != null) {
                        result = true;
                        if (analyzeComments) {
                                connectToCommentType(methodComponent, methodDeclaration.getPHPDoc(),
                                                6, IPdtComponentProvider.AssociationType.TypeMethodReturnsType);
                        }
                }
                return result;
        }

        /**
         * For each tag of the given kind, every TypeReference in it is resolved as a generic Type
         * and linked from the component, with the tag as the association's node. Callers must
         * check analyzeComments first, as the assert requires. Null or empty docs, tags and
         * references are skipped.
         */
        private void connectToCommentType(IComponent fromComponent, PHPDocBlock doc, int docTagType,
                        IPdtComponentProvider.AssociationType associationType) {
                assert (analyzeComments);
                if (doc != null) {
                        PHPDocTag[] tags = doc.getTags(docTagType);
                        if (tags != null && tags.length > 0) {
                                for (PHPDocTag t : tags) {
                                        SimpleReference[] refs = t.getReferences();
                                        if (refs != null && refs.length > 0) {
                                                for (SimpleReference ref : refs) {
                                                        if (ref instanceof TypeReference) {
                                                                IComponent type = resolveType(ref,
                                                                                IPdtComponentProvider.ComponentType.Type);
                                                                if (type != null) {
                                                                        createAssociation(associationType,
                                                                                        fromComponent, type, t);
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }

        /**
         * Matches only when the type ids are equal, then compares names with the member type's
         * case rule. Example: under a case-insensitive type, "getName" matches "GETNAME".
         */
        protected boolean matchMember(IComponent member, String name, IComponentType componentType) {
                IComponentType memberType = member.getComponentType();
                boolean result = memberType.getId() == componentType.getId();
                if (result) {
                        String realName = member.getName();
                        if (memberType.isCaseSensitiveName()) {
                                result = realName.equals(name);
                        } else {
                                result = realName.equalsIgnoreCase(name);
                        }
                }
                return result;
        }

        public boolean endvisit(PHPMethodDeclaration s) throws Exception {
                endScope(s);
                return true;
        }

        /**
         * Returns false so the visitor does not descend on its own. Only the initializer value is
         * walked explicitly, while the field's scope is open, so references in it attach to the
         * field. PHPDoc tags of kind 12 are linked with TypeMemberOfType.
         */
        public boolean visit(PHPFieldDeclaration fieldDeclaration) throws Exception {
                IComponent fieldComponent = handleExistingBlockDeclaration(fieldDeclaration);
                if (fieldComponent != null) {
                        if (analyzeComments) {
                                connectToCommentType(fieldComponent, fieldDeclaration.getPHPDoc(),
                                                12, IPdtComponentProvider.AssociationType.TypeMemberOfType);
                        }
                        traverseNode(fieldDeclaration.getVariableValue());
                }
                return false;
        }

        public boolean endvisit(PHPFieldDeclaration s) throws Exception {
                endScope(s);
                return true;
        }

        /**
         * Same pattern as visit(PHPFieldDeclaration), applied to the constant's value.
         */
        public boolean visit(ConstantDeclaration constantDeclaration) throws Exception {
                IComponent component = handleExistingBlockDeclaration(constantDeclaration);
                if (component != null) {
                        if (analyzeComments) {
                                connectToCommentType(component, constantDeclaration.getPHPDoc(),
                                                12, IPdtComponentProvider.AssociationType.TypeMemberOfType);
                        }
                        traverseNode(constantDeclaration.getConstantValue());
                }
                return false;
        }

        /**
         * Creates a global constant component, records it for findConstantInCurrentModule, and
         * closes the scope right away, so the constant gets no nested children.
         */
        protected void handleExternalConstantDeclaration(String name, ASTNode node) {
                IComponent constant = handleNewGlobalBlockDeclaration(name,
                                IPdtComponentProvider.ComponentType.Constant, node);
                if (constant != null) {
                        definedConstants.put(name, constant);
                }
                endScope(node);
        }

        /**
         * Sees only constants recorded through handleExternalConstantDeclaration in the current
         * file; anything else returns null.
         */
        protected IComponent findConstantInCurrentModule(String name) {
                return definedConstants.get(name);
        }

        public boolean endvisit(ConstantDeclaration s) throws Exception {
                endScope(s);
                return true;
        }

        /**
         * Works only in global scope and returns null elsewhere. The first reference to a name
         * creates the component, keeps the raw name (with its $) as display name, and stores it;
         * later references to the same fixed name reuse it. The scope opened during creation is
         * closed immediately.
         */
        protected IComponent findGlobalVariable(VariableReference variableReference) {
                IComponent result = null;
                if (currentScope == IPdtComponentProvider.Scope.Global) {
                        String name = fixVariableName(variableReference.getName());
                        result = definedVariables.get(name);
                        if (result == null) {
                                result = handleNewGlobalBlockDeclaration(name,
                                                IPdtComponentProvider.ComponentType.Variable, variableReference);
                                if (result != null) {
                                        ((IComponentControl) result).setDisplayName(variableReference.getName());
                                        definedVariables.put(name, result);
                                }
                                endScope(variableReference);
                        }
                }
                return result;
        }

        /**
         * Uses the lowercased scoping path for the component's identity and keeps the original
         * case as the display path. The caller must close the scope opened here with endScope.
         */
        private IComponent handleNewGlobalBlockDeclaration(String name,
                        IPdtComponentProvider.ComponentType componentType, ASTNode node) {
                IComponentControl result = null;
                String path = getScopingPath();
                result = createComponent(componentType, name, path.toLowerCase(), node);
                if (result != null) {
                        result.setDisplayName(name);
                        result.setDisplayPath(path);
                        createAssociation(IPdtComponentProvider.AssociationType.TopLevelComponentInFile, result,
                                        getCurrentFile(), node);
                        // The file association is made before the new scope is pushed.
                        startScope(node, result);
                }
                return result;
        }

        /**
         * Records the include as a used file; returning true lets the visitor walk the include
         * expression's children.
         */
        public boolean visit(Include include) throws Exception {
                context.addUsedFileComponentAt(include);
                return true;
        }
}
