// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.dltk.ast.ASTListNode;
import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.ast.declarations.Declaration;
import org.eclipse.dltk.ast.expressions.CallArgumentsList;
import org.eclipse.dltk.ast.expressions.Expression;
import org.eclipse.dltk.ast.references.ConstantReference;
import org.eclipse.dltk.ast.references.SimpleReference;
import org.eclipse.dltk.ast.references.TypeReference;
import org.eclipse.dltk.ast.references.VariableReference;
import org.eclipse.php.internal.core.compiler.ast.nodes.Assignment;
import org.eclipse.php.internal.core.compiler.ast.nodes.ClassDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.ClassInstanceCreation;
import org.eclipse.php.internal.core.compiler.ast.nodes.CloneExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.ConstantDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.FieldAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.FormalParameter;
import org.eclipse.php.internal.core.compiler.ast.nodes.FullyQualifiedReference;
import org.eclipse.php.internal.core.compiler.ast.nodes.GroupExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.GroupStatement;
import org.eclipse.php.internal.core.compiler.ast.nodes.Include;
import org.eclipse.php.internal.core.compiler.ast.nodes.InstanceOfExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.InterfaceDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.NamespaceDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPCallExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPDocBlock;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPFieldDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPMethodDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPModuleDeclaration;
import org.eclipse.php.internal.core.compiler.ast.nodes.PostfixExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.PrefixExpression;
import org.eclipse.php.internal.core.compiler.ast.nodes.ReflectionVariableReference;
import org.eclipse.php.internal.core.compiler.ast.nodes.Scalar;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticConstantAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticFieldAccess;
import org.eclipse.php.internal.core.compiler.ast.nodes.StaticMethodInvocation;
import org.eclipse.php.internal.core.compiler.ast.parser.PhpLexer.Token;

/**
 * Recursive-descent parser for the PHP constructs the analysers look at: classes, interfaces,
 * functions, methods, fields, constants, namespaces, include/require, control statements, and
 * expressions with PHP precedence. Parsing stops at the first syntax error, which is recorded on
 * the module.
 */
public class PhpParser {

	private static final List<String> ASSIGN_OPS = Arrays.asList("=", "+=", "-=", "*=", "/=", ".=", "%=", "&=", "|=", "^=", "<<=", ">>=", "**=", "??=");
	private static final List<String> CASTS = Arrays.asList("int", "integer", "bool", "boolean", "float", "double", "real", "string", "array", "object", "unset", "binary");
	private static final List<String> MODIFIERS = Arrays.asList("public", "protected", "private", "static", "abstract", "final", "var", "readonly");
	private static final List<String> INCLUDES = Arrays.asList("include", "include_once", "require", "require_once");
	private static final List<String> SIMPLE_STATEMENTS = Arrays.asList("return", "echo", "print", "throw", "break", "continue", "global", "unset", "goto");

	private final int length;
	private final PhpLexer lexer;
	private List<Token> tokens;
	private int index = 0;
	private int lastEnd = 0;

	private static class SyntaxError extends RuntimeException {
		private static final long serialVersionUID = 1L;

		SyntaxError(String message) {
			super(message);
		}
	}

	public PhpParser(char[] source) {
		this.length = source.length;
		this.lexer = new PhpLexer(new String(source));
	}

	public PHPModuleDeclaration parse() {
		tokens = lexer.tokenize();
		final List<ASTNode> statements = new ArrayList<ASTNode>();
		final List<String> errors = new ArrayList<String>();
		try {
			while (peek().kind != PhpLexer.EOF) {
				add(statements, statement());
			}
		} catch (final SyntaxError e) {
			errors.add(e.getMessage());
		}
		if (lexer.getError() != null) {
			errors.add(lexer.getError());
		}
		return new PHPModuleDeclaration(length, statements, errors);
	}

	// ---------------------------------------------------------------- tokens

	private Token peek() {
		return peek(0);
	}

	private Token peek(int ahead) {
		return tokens.get(Math.min(index + ahead, tokens.size() - 1));
	}

	private Token next() {
		final Token t = peek();
		if (t.kind == PhpLexer.EOF) {
			throw new SyntaxError("Unexpected end of file");
		}
		index++;
		lastEnd = t.end;
		return t;
	}

	private boolean isOp(String op) {
		return isOp(0, op);
	}

	private boolean isOp(int ahead, String op) {
		return peek(ahead).kind == PhpLexer.OP && peek(ahead).text.equals(op);
	}

	private boolean isName(String name) {
		return isName(0, name);
	}

	private boolean isName(int ahead, String name) {
		return peek(ahead).kind == PhpLexer.NAME && peek(ahead).text.equalsIgnoreCase(name);
	}

	private boolean accept(String op) {
		if (isOp(op)) {
			next();
			return true;
		}
		return false;
	}

	private Token expect(String op) {
		if (!isOp(op)) {
			throw error("'" + op + "' expected");
		}
		return next();
	}

	private Token expect(int kind, String what) {
		if (peek().kind != kind) {
			throw error(what + " expected");
		}
		return next();
	}

	private void expectName(String name) {
		if (!isName(name)) {
			throw error("'" + name + "' expected");
		}
		next();
	}

	private SyntaxError error(String message) {
		return new SyntaxError(message + " but found " + peek() + " at offset " + peek().start);
	}

	private void endStatement() {
		if (peek().kind != PhpLexer.EOF) {
			expect(";");
		}
	}

	private static void add(List<ASTNode> list, ASTNode node) {
		if (node != null) {
			list.add(node);
		}
	}

	private static List<ASTNode> list(ASTNode... nodes) {
		return new ArrayList<ASTNode>(Arrays.asList(nodes));
	}

	// ---------------------------------------------------------------- statements

	private ASTNode statement() {
		final Token t = peek();
		if (accept(";")) {
			return null;
		}
		if (isOp("{")) {
			return block();
		}
		if (t.kind == PhpLexer.NAME) {
			final String k = t.text.toLowerCase();
			if (k.equals("class") || k.equals("trait") || (k.equals("abstract") || k.equals("final") || k.equals("readonly")) && peek(1).kind == PhpLexer.NAME) {
				return classDeclaration();
			}
			if (k.equals("interface")) {
				return interfaceDeclaration();
			}
			if (k.equals("function") && (peek(1).kind == PhpLexer.NAME || isOp(1, "&") && peek(2).kind == PhpLexer.NAME)) {
				return function(t.start, 0, t.doc);
			}
			if (k.equals("const")) {
				return constants(t.doc);
			}
			if (k.equals("namespace") && !isOp(1, "(")) {
				return namespace();
			}
			// A use import leaves no node because its tokens are skipped up to ';', whereas PDT
			// builds a UseStatement for it.
			if (k.equals("use")) {
				while (!accept(";")) {
					next();
				}
				return null;
			}
			// Control statements come out as GroupStatement nodes tagged "if", "while", "for" and
			// so on, not as PDT's own statement classes such as IfStatement.
			if (k.equals("if")) {
				return ifStatement();
			}
			if (k.equals("while")) {
				next();
				final ASTNode condition = parenthesized();
				return new GroupStatement(t.start, lastEnd, "while", list(condition, body("endwhile")));
			}
			if (k.equals("do")) {
				next();
				final ASTNode body = statement();
				expectName("while");
				final ASTNode condition = parenthesized();
				endStatement();
				return new GroupStatement(t.start, lastEnd, "do", list(body, condition));
			}
			if (k.equals("for")) {
				return forStatement();
			}
			if (k.equals("foreach")) {
				return foreachStatement();
			}
			if (k.equals("switch")) {
				return switchStatement();
			}
			if (k.equals("try")) {
				return tryStatement();
			}
			// The declare directive is discarded, so no node records it; only the statement after
			// it, if there is one, is kept.
			if (k.equals("declare")) {
				next();
				parenthesized();
				return isOp(";") ? null : statement();
			}
			if (SIMPLE_STATEMENTS.contains(k) || k.equals("static") && peek(1).kind == PhpLexer.VAR) {
				next();
				final List<ASTNode> parts = new ArrayList<ASTNode>();
				while (!isOp(";") && peek().kind != PhpLexer.EOF) {
					parts.add(expression());
					if (!accept(",")) {
						break;
					}
				}
				endStatement();
				return new GroupStatement(t.start, lastEnd, k, parts);
			}
			// A goto label such as "end:" is consumed and leaves no node, although PHP keeps it as
			// a jump target.
			if (isOp(1, ":") && !isOp(1, "::")) {
				next();
				next();
				return null;
			}
		}
		final Expression expression = expression();
		endStatement();
		return expression;
	}

	private GroupStatement block() {
		final int start = expect("{").start;
		final List<ASTNode> statements = new ArrayList<ASTNode>();
		while (!accept("}")) {
			add(statements, statement());
		}
		return new GroupStatement(start, lastEnd, "block", statements);
	}

	/** The body of a control statement: one statement, or ":" statements "endX;". */
	private ASTNode body(String endKeyword) {
		if (!isOp(":")) {
			return statement();
		}
		final int start = next().start;
		final List<ASTNode> statements = statementsUntil(endKeyword);
		expectName(endKeyword);
		endStatement();
		return new GroupStatement(start, lastEnd, "block", statements);
	}

	private List<ASTNode> statementsUntil(String... keywords) {
		final List<ASTNode> statements = new ArrayList<ASTNode>();
		while (true) {
			for (final String keyword : keywords) {
				if (isName(keyword)) {
					return statements;
				}
			}
			add(statements, statement());
		}
	}

	private Expression parenthesized() {
		expect("(");
		final Expression result = expression();
		expect(")");
		return result;
	}

	private ASTNode ifStatement() {
		final int start = next().start;
		final List<ASTNode> parts = list(parenthesized());
		if (accept(":")) {
			parts.addAll(statementsUntil("elseif", "else", "endif"));
			while (!isName("endif")) {
				if (isName("elseif")) {
					next();
					parts.add(parenthesized());
				} else {
					expectName("else");
				}
				expect(":");
				parts.addAll(statementsUntil("elseif", "else", "endif"));
			}
			next();
			endStatement();
		} else {
			add(parts, statement());
			while (isName("elseif") || isName("else")) {
				if (next().text.equalsIgnoreCase("elseif")) {
					parts.add(parenthesized());
				}
				add(parts, statement());
			}
		}
		return new GroupStatement(start, lastEnd, "if", parts);
	}

	private ASTNode forStatement() {
		final int start = next().start;
		expect("(");
		final List<ASTNode> parts = new ArrayList<ASTNode>();
		for (int section = 0; section < 3; section++) {
			while (!isOp(section < 2 ? ";" : ")")) {
				parts.add(expression());
				if (!accept(",")) {
					break;
				}
			}
			expect(section < 2 ? ";" : ")");
		}
		add(parts, body("endfor"));
		return new GroupStatement(start, lastEnd, "for", parts);
	}

	private ASTNode foreachStatement() {
		final int start = next().start;
		expect("(");
		final List<ASTNode> parts = list(expression());
		expectName("as");
		accept("&");
		parts.add(expression());
		if (accept("=>")) {
			accept("&");
			parts.add(expression());
		}
		expect(")");
		add(parts, body("endforeach"));
		return new GroupStatement(start, lastEnd, "foreach", parts);
	}

	private ASTNode switchStatement() {
		final int start = next().start;
		final List<ASTNode> parts = list(parenthesized());
		final boolean alternative = accept(":");
		if (!alternative) {
			expect("{");
		}
		while (!(alternative ? isName("endswitch") : isOp("}"))) {
			if (isName("case")) {
				next();
				parts.add(expression());
				if (!accept(":")) {
					expect(";");
				}
			} else if (isName("default")) {
				next();
				if (!accept(":")) {
					expect(";");
				}
			} else {
				add(parts, statement());
			}
		}
		next();
		if (alternative) {
			endStatement();
		}
		return new GroupStatement(start, lastEnd, "switch", parts);
	}

	private ASTNode tryStatement() {
		final int start = next().start;
		final List<ASTNode> parts = list(block());
		while (isName("catch")) {
			next();
			expect("(");
			do {
				parts.add(classReference());
			} while (accept("|"));
			if (peek().kind == PhpLexer.VAR) {
				next();
			}
			expect(")");
			parts.add(block());
		}
		if (isName("finally")) {
			next();
			parts.add(block());
		}
		return new GroupStatement(start, lastEnd, "try", parts);
	}

	private ASTNode namespace() {
		final int start = next().start;
		final String name = peek().kind == PhpLexer.NAME ? next().text : "";
		final List<ASTNode> body = new ArrayList<ASTNode>();
		final boolean bracketed = isOp("{");
		if (bracketed) {
			body.addAll(block().getChildren());
		} else {
			endStatement();
		}
		return new NamespaceDeclaration(start, lastEnd, name, bracketed, body);
	}

	// ---------------------------------------------------------------- declarations

	private ClassDeclaration classDeclaration() {
		final Token first = peek();
		final int modifiers = modifiers();
		// A trait is returned as a plain ClassDeclaration with nothing marking it as a trait,
		// whereas PDT has a separate TraitDeclaration.
		if (!isName("trait")) {
			expectName("class");
		} else {
			next();
		}
		final String name = expect(PhpLexer.NAME, "class name").text;
		TypeReference superClass = null;
		if (isName("extends")) {
			next();
			superClass = classReference();
		}
		final List<TypeReference> interfaces = new ArrayList<TypeReference>();
		if (isName("implements")) {
			next();
			do {
				interfaces.add(classReference());
			} while (accept(","));
		}
		final List<ASTNode> body = classBody();
		return new ClassDeclaration(first.start, lastEnd, name, modifiers, superClass, interfaces, body, first.doc);
	}

	private InterfaceDeclaration interfaceDeclaration() {
		final Token first = next();
		final String name = expect(PhpLexer.NAME, "interface name").text;
		final List<TypeReference> superInterfaces = new ArrayList<TypeReference>();
		final int listStart = peek().start;
		if (isName("extends")) {
			next();
			do {
				superInterfaces.add(classReference());
			} while (accept(","));
		}
		final ASTListNode superClasses = new ASTListNode(listStart, lastEnd, superInterfaces);
		final List<ASTNode> body = classBody();
		return new InterfaceDeclaration(first.start, lastEnd, name, superClasses, body, first.doc);
	}

	private int modifiers() {
		int result = 0;
		while (peek().kind == PhpLexer.NAME && MODIFIERS.contains(peek().text.toLowerCase()) && !isOp(1, "(") && !isOp(1, "::")) {
			final String modifier = next().text.toLowerCase();
			// readonly is consumed but sets no flag, so a readonly class or property looks the
			// same as one without it.
			result |= modifier.equals("public") || modifier.equals("var") ? Declaration.AccPublic
					: modifier.equals("protected") ? Declaration.AccProtected
					: modifier.equals("private") ? Declaration.AccPrivate
					: modifier.equals("static") ? Declaration.AccStatic
					: modifier.equals("abstract") ? Declaration.AccAbstract
					: modifier.equals("final") ? Declaration.AccFinal : 0;
		}
		return result;
	}

	private List<ASTNode> classBody() {
		expect("{");
		final List<ASTNode> members = new ArrayList<ASTNode>();
		while (!accept("}")) {
			final Token first = peek();
			final int modifiers = modifiers();
			if (isName("function")) {
				members.add(function(first.start, modifiers, first.doc));
			} else if (isName("const")) {
				add(members, constants(first.doc));
			} else if (isName("use") || isName("case")) {
				while (!accept(";")) {
					if (isOp("{")) {
						block();
						break;
					}
					next();
				}
			} else if (!accept(";")) {
				if (peek().kind != PhpLexer.VAR) {
					type();
				}
				do {
					final Token variable = expect(PhpLexer.VAR, "field name");
					final Expression value = accept("=") ? expression() : null;
					members.add(new PHPFieldDeclaration(variable.start, lastEnd, variable.text, modifiers, value, first.doc));
				} while (accept(","));
				endStatement();
			}
		}
		return members;
	}

	private ASTNode constants(PHPDocBlock doc) {
		final int start = next().start;
		final List<ASTNode> constants = new ArrayList<ASTNode>();
		do {
			if (peek(1).kind == PhpLexer.NAME) {
				next(); // typed constant
			}
			final Token name = expect(PhpLexer.NAME, "constant name");
			expect("=");
			final Expression value = expression();
			constants.add(new ConstantDeclaration(name.start, lastEnd, name.text, value, doc));
		} while (accept(","));
		endStatement();
		return constants.size() == 1 ? constants.get(0) : new GroupStatement(start, lastEnd, "const", constants);
	}

	private PHPMethodDeclaration function(int start, int modifiers, PHPDocBlock doc) {
		expectName("function");
		accept("&");
		final String name = expect(PhpLexer.NAME, "function name").text;
		final List<FormalParameter> parameters = parameters();
		returnType();
		List<ASTNode> body = null;
		if (isOp("{")) {
			body = block().getChildren();
		} else {
			endStatement();
		}
		return new PHPMethodDeclaration(start, lastEnd, name, modifiers, parameters, body, doc);
	}

	private List<FormalParameter> parameters() {
		expect("(");
		final List<FormalParameter> result = new ArrayList<FormalParameter>();
		while (!accept(")")) {
			final int start = peek().start;
			// Promotion modifiers, "&" and "..." are read and then dropped, so nothing on the
			// FormalParameter marks a promoted, by-reference or variadic parameter.
			modifiers();
			final TypeReference type = peek().kind == PhpLexer.VAR || isOp("&") || isOp("...") ? null : type();
			accept("&");
			accept("...");
			final Token variable = expect(PhpLexer.VAR, "parameter name");
			final Expression initialization = accept("=") ? expression() : null;
			result.add(new FormalParameter(start, lastEnd, variable.text, type, initialization));
			if (!isOp(")")) {
				expect(",");
			}
		}
		return result;
	}

	private void returnType() {
		if (accept(":")) {
			type();
		}
	}

	/** A type such as "?A", "A|B" or "(A&B)|null"; the result is its first name. */
	private TypeReference type() {
		// Only the first named type is kept. For "?A" the nullable mark is lost, and for "A|B"
		// only A remains. For "(A&B)|null" the bracketed part is skipped, so the result names
		// null.
		TypeReference result = null;
		do {
			accept("?");
			if (accept("(")) {
				type();
				expect(")");
			} else {
				final FullyQualifiedReference name = classReference();
				result = result == null ? name : result;
			}
		} while (accept("|") || accept("&") && peek().kind != PhpLexer.VAR);
		return result;
	}

	private FullyQualifiedReference classReference() {
		final Token t = expect(PhpLexer.NAME, "class name");
		return reference(t);
	}

	private static FullyQualifiedReference reference(Token t) {
		final int separator = t.text.lastIndexOf('\\');
		return new FullyQualifiedReference(t.start, t.end, t.text.substring(separator + 1), separator < 0 ? null : t.text.substring(0, separator));
	}

	// ---------------------------------------------------------------- expressions

	private Expression expression() {
		Expression left = ternary();
		// and, or and xor share one level here and group left to right, whereas PHP ranks and
		// above xor above or. As a result "$a or $b and $c" becomes ($a or $b) and $c here, unlike
		// PHP's $a or ($b and $c).
		while (isName("and") || isName("or") || isName("xor")) {
			final String op = next().text;
			left = group(op, left, ternary());
		}
		return left;
	}

	private Expression ternary() {
		Expression condition = binary(1);
		while (accept("?")) {
			final Expression then = isOp(":") ? null : ternary();
			expect(":");
			// An unbracketed nested ternary groups to the right here, as a ? b : (c ? d : e), a
			// grouping PHP never gives it.
			condition = group("?:", condition, then, ternary());
		}
		return condition;
	}

	private static int precedence(Token t) {
		if (t.kind == PhpLexer.NAME) {
			// instanceof sits below ** and above * here, but unary applies a prefix "!" first. So
			// "!$a instanceof B" becomes (!$a) instanceof B, whereas PHP reads it as !($a
			// instanceof B).
			return t.text.equalsIgnoreCase("instanceof") ? 12 : -1;
		}
		if (t.kind != PhpLexer.OP) {
			return -1;
		}
		switch (t.text) {
		case "??": return 1;
		case "||": return 2;
		case "&&": return 3;
		case "|": return 4;
		case "^": return 5;
		case "&": return 6;
		case "==": case "!=": case "===": case "!==": case "<>": case "<=>": return 7;
		case "<": case "<=": case ">": case ">=": return 8;
		case "<<": case ">>": return 9;
		case "+": case "-": case ".": return 10;
		case "*": case "/": case "%": return 11;
		case "**": return 13;
		default: return -1;
		}
	}

	private Expression binary(int minPrecedence) {
		Expression left = unary();
		while (true) {
			final Token op = peek();
			final int precedence = precedence(op);
			if (precedence < minPrecedence) {
				return left;
			}
			next();
			if (op.kind == PhpLexer.NAME) {
				final Expression className = peek().kind == PhpLexer.NAME ? classReference() : unary();
				left = new InstanceOfExpression(left.sourceStart(), lastEnd, left, className);
			} else {
				final boolean rightAssociative = op.text.equals("??") || op.text.equals("**");
				left = group(op.text, left, binary(rightAssociative ? precedence : precedence + 1));
			}
		}
	}

	private Expression unary() {
		final Token t = peek();
		if (t.kind == PhpLexer.OP) {
			if (t.text.equals("!") || t.text.equals("-") || t.text.equals("+") || t.text.equals("~") || t.text.equals("@")) {
				next();
				// A prefix "-" binds tighter than "**" here, so "-2 ** 2" is read as (-2) ** 2,
				// whereas PHP computes -(2 ** 2).
				return group(t.start, t.text, unary());
			}
			if (t.text.equals("&")) {
				next();
				return unary();
			}
			if (t.text.equals("++") || t.text.equals("--")) {
				next();
				final Expression variable = unary();
				return new PrefixExpression(t.start, lastEnd, variable);
			}
			if (t.text.equals("(") && peek(1).kind == PhpLexer.NAME && CASTS.contains(peek(1).text.toLowerCase()) && isOp(2, ")")) {
				next();
				next();
				next();
				// The target type of a cast is not kept, so every cast gives the same "cast"
				// group.
				return group(t.start, "cast", unary());
			}
		} else if (t.kind == PhpLexer.NAME) {
			final String k = t.text.toLowerCase();
			if (k.equals("new")) {
				return postfix(instanceCreation());
			}
			if (k.equals("clone")) {
				next();
				final Expression expr = unary();
				return new CloneExpression(t.start, lastEnd, expr);
			}
			if (k.equals("print") || k.equals("yield") || k.equals("throw")) {
				next();
				final boolean empty = isOp(";") || isOp(")") || isOp(",") || isOp("]");
				return empty ? new GroupExpression(t.start, lastEnd, k, list()) : group(t.start, k, ternary());
			}
			if (INCLUDES.contains(k)) {
				next();
				final Expression expr = ternary();
				return new Include(t.start, lastEnd, expr, k);
			}
		}
		return postfix(primary());
	}

	private Expression instanceCreation() {
		final int start = next().start;
		Expression className;
		if (isName("class")) {
			next();
			final CallArgumentsList args = isOp("(") ? arguments() : null;
			while (!isOp("{")) {
				next();
			}
			// The body of an anonymous class is skipped token by token. Only its constructor
			// arguments are kept, so its members leave no nodes.
			skipBlock();
			return new GroupExpression(start, lastEnd, "anonymous class", list(args));
		}
		if (peek().kind == PhpLexer.NAME) {
			className = classReference();
		} else if (accept("(")) {
			className = expression();
			expect(")");
		} else {
			className = new VariableReference(peek().start, peek().end, expect(PhpLexer.VAR, "class name").text);
			while (isOp("->") || isOp("::") || isOp("[")) {
				if (accept("[")) {
					className = group("[]", className, expression());
					expect("]");
				} else if (next().text.equals("->")) {
					final Token field = expect(PhpLexer.NAME, "property name");
					className = new FieldAccess(className.sourceStart(), lastEnd, className, new SimpleReference(field.start, field.end, field.text));
				} else {
					final Token field = expect(PhpLexer.VAR, "static property");
					className = new StaticFieldAccess(className.sourceStart(), lastEnd, className, new VariableReference(field.start, field.end, field.text));
				}
			}
		}
		final CallArgumentsList args = isOp("(") ? arguments() : new CallArgumentsList(lastEnd, lastEnd, Collections.<ASTNode> emptyList());
		return new ClassInstanceCreation(start, lastEnd, className, args);
	}

	private void skipBlock() {
		int depth = 0;
		do {
			final Token t = next();
			depth += t.kind != PhpLexer.OP ? 0 : t.text.equals("{") ? 1 : t.text.equals("}") ? -1 : 0;
		} while (depth > 0);
	}

	private Expression postfix(Expression expression) {
		Expression e = expression;
		while (true) {
			final int start = e.sourceStart();
			if (accept("[")) {
				final Expression index = isOp("]") ? null : expression();
				expect("]");
				e = new GroupExpression(start, lastEnd, "[]", list(e, index));
			} else if (isOp("->") || isOp("?->")) {
				// "?->" gives the same nodes as "->", so nothing marks a nullsafe access.
				next();
				final Token member = next();
				if (member.kind == PhpLexer.NAME) {
					final SimpleReference name = new SimpleReference(member.start, member.end, member.text);
					if (isOp("(")) {
						final CallArgumentsList args = arguments();
						e = new PHPCallExpression(start, lastEnd, e, name, args);
					} else {
						e = new FieldAccess(start, lastEnd, e, name);
					}
				} else {
					final Expression name;
					if (member.kind == PhpLexer.VAR) {
						name = new VariableReference(member.start, member.end, member.text);
					} else if (member.text.equals("{")) {
						name = expression();
						expect("}");
					} else {
						throw error("property name expected after '->'");
					}
					if (isOp("(")) {
						e = new GroupExpression(start, lastEnd, "dynamic call", list(e, name, arguments()));
					} else {
						e = new FieldAccess(start, lastEnd, e, new ReflectionVariableReference(name.sourceStart(), name.sourceEnd(), name));
					}
				}
			} else if (accept("::")) {
				final Token member = next();
				if (member.kind == PhpLexer.NAME && isOp("(")) {
					final CallArgumentsList args = arguments();
					e = new StaticMethodInvocation(start, lastEnd, e, new SimpleReference(member.start, member.end, member.text), args);
				} else if (member.kind == PhpLexer.NAME && member.text.equalsIgnoreCase("class")) {
					e = new GroupExpression(start, lastEnd, "::class", list(e));
				} else if (member.kind == PhpLexer.NAME) {
					e = new StaticConstantAccess(start, lastEnd, e, new ConstantReference(member.start, member.end, member.text));
				} else if (member.kind == PhpLexer.VAR) {
					final VariableReference field = new VariableReference(member.start, member.end, member.text);
					e = isOp("(") ? new GroupExpression(start, lastEnd, "dynamic call", list(e, field, arguments())) : new StaticFieldAccess(start, lastEnd, e, field);
				} else {
					throw error("member expected after '::'");
				}
			} else if (isOp("(")) {
				e = new GroupExpression(start, lastEnd, "call", list(e, arguments()));
			} else if (isOp("++") || isOp("--")) {
				next();
				e = new PostfixExpression(start, lastEnd, e);
			} else if (peek().kind == PhpLexer.OP && ASSIGN_OPS.contains(peek().text)) {
				final String op = next().text;
				// In "$a = &$b" the "&" is dropped, so a by-reference assignment looks like a
				// plain one.
				accept("&");
				final Expression value = ternary();
				return new Assignment(start, lastEnd, e, op, value);
			} else {
				return e;
			}
		}
	}

	private CallArgumentsList arguments() {
		final int start = expect("(").start;
		final List<ASTNode> args = new ArrayList<ASTNode>();
		while (!accept(")")) {
			if (peek().kind == PhpLexer.NAME && isOp(1, ":") && !isOp(1, "::")) {
				next();
				next();
			}
			accept("...");
			if (!isOp(")")) {
				args.add(expression());
			}
			if (!isOp(")")) {
				expect(",");
			}
		}
		return new CallArgumentsList(start, lastEnd, args);
	}

	private Expression arrayLiteral(int start, String close) {
		final List<ASTNode> items = new ArrayList<ASTNode>();
		while (!accept(close)) {
			if (!isOp(",")) {
				accept("&");
				accept("...");
				items.add(expression());
				// A key and its value are added side by side to one flat list. For example, "[1,
				// 'a' => 2]" gives three items, and nothing tells keys from values.
				if (accept("=>")) {
					accept("&");
					items.add(expression());
				}
			}
			if (!isOp(close)) {
				expect(",");
			}
		}
		return new GroupExpression(start, lastEnd, "array", items);
	}

	private Expression primary() {
		final Token t = next();
		switch (t.kind) {
		case PhpLexer.VAR:
			return new VariableReference(t.start, t.end, t.text);
		case PhpLexer.NUMBER:
			return new Scalar(t.start, t.end, t.text, t.text.matches("0[xXbB].*|[0-9_]+") ? Scalar.TYPE_INT : Scalar.TYPE_REAL);
		case PhpLexer.STRING:
			return new Scalar(t.start, t.end, t.text, Scalar.TYPE_STRING);
		case PhpLexer.OP:
			if (t.text.equals("(")) {
				final Expression inner = expression();
				expect(")");
				return inner;
			}
			if (t.text.equals("[")) {
				return arrayLiteral(t.start, "]");
			}
			if (t.text.equals("$")) {
				final Expression inner;
				if (accept("{")) {
					inner = expression();
					expect("}");
				} else {
					inner = primary();
				}
				return new ReflectionVariableReference(t.start, lastEnd, inner);
			}
			break;
		case PhpLexer.NAME:
			final String k = t.text.toLowerCase();
			if ((k.equals("array") || k.equals("list")) && isOp("(")) {
				next();
				return arrayLiteral(t.start, ")");
			}
			if (k.equals("isset") || k.equals("empty") || k.equals("eval") || k.equals("exit") || k.equals("die")) {
				final CallArgumentsList args = isOp("(") ? arguments() : null;
				return new GroupExpression(t.start, lastEnd, k, list(args));
			}
			if (k.equals("function") || k.equals("fn") || k.equals("static") && (isName("function") || isName("fn"))) {
				return closure(t);
			}
			if (isOp("(")) {
				final int separator = t.text.lastIndexOf('\\');
				final SimpleReference name = separator < 0 ? new SimpleReference(t.start, t.end, t.text) : reference(t);
				final CallArgumentsList args = arguments();
				return new PHPCallExpression(t.start, lastEnd, null, name, args);
			}
			if (isOp("::")) {
				return reference(t);
			}
			return new ConstantReference(t.start, t.end, t.text);
		default:
			break;
		}
		index--;
		throw error("expression expected");
	}

	private Expression closure(Token first) {
		final Token keyword = first.text.equalsIgnoreCase("static") ? next() : first;
		accept("&");
		// Parameters, then any use variables, then the body statements all go into one "closure"
		// list, with nothing separating the three groups.
		final List<ASTNode> parts = new ArrayList<ASTNode>(parameters());
		if (keyword.text.equalsIgnoreCase("fn")) {
			returnType();
			expect("=>");
			parts.add(ternary());
		} else {
			if (isName("use")) {
				next();
				expect("(");
				while (!accept(")")) {
					accept("&");
					parts.add(primary());
					if (!isOp(")")) {
						expect(",");
					}
				}
			}
			returnType();
			parts.addAll(block().getChildren());
		}
		return new GroupExpression(first.start, lastEnd, "closure", parts);
	}

	private GroupExpression group(String kind, Expression... parts) {
		return new GroupExpression(parts[0].sourceStart(), lastEnd, kind, list(parts));
	}

	private GroupExpression group(int start, String kind, Expression part) {
		return new GroupExpression(start, lastEnd, kind, list(part));
	}
}
